/*
 * Typed accessors over the app's default SharedPreferences, each taking a Context and reading or
 * writing one key. Writes go through commit, so they are synchronous and return whether the write
 * succeeded. The light selection is a 3 by 30 boolean table held in a static array.
 * getLightSelection overlays stored JSON onto that array, and saveLightSelection stores any
 * boolean table as nested JSON arrays.
 */
package com.dorritec;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.soltalio.dorritec.common.util.Unit;

import org.json.JSONArray;
import org.json.JSONException;

public class HappyPreferences {
    public static final String UNIT = "UNIT_AS_STRING";
    private static final String TAG = "HappyPreferences";

    /**
     * The unit is stored as a numeric string, defaulting to "0"; a non-numeric value makes
     * Integer.parseInt throw NumberFormatException.
     */
    public static Unit getUnit(Context c) {
        return Unit.unit(Integer.parseInt(getPref(c).getString(UNIT, "0")));
    }

    public final static String ACCEPT_WINDOW_AGB = "ACCEPT_WINDOW_AGB";
    public final static String PARK_ASSISTANT_ENABLED = "dorritec_parkassitant_enabled";

    /**
     * Defaults used when nothing is stored. getLightSelection overwrites and returns this same
     * array, so callers that change the returned table change this static one for the rest of the
     * process.
     */
    static boolean[][] lightSelection = {
            {true, true, true, true, false, false, false, false, false, false, true, true, true, true, false, false, false, false, false, false, true, true, true, true, false, false, false, false, false, false},
            {false, false, false, false, true, true, true, true, true, false, false, false, false, false, true, true, true, true, true, false, false, false, false, false, true, true, true, true, true, false},
            {false, false, false, false, false, false, false, false, false, true, false, false, false, false, false, false, false, false, false, true, false, false, false, false, false, false, false, false, false, true}};

    public static boolean[][] getLightSelection(Context context) {
        String storedSelection = getPref(context).getString("normalLightSelection", null);
        try {
            if (storedSelection != null) {
                JSONArray normalLightSelection = new JSONArray(storedSelection);
                // Copies stored rows cell by cell over the static table. A stored "[[false]]"
                // changes only lightSelection[0][0] and keeps every other cell at its default or
                // earlier value. Only JSONException is caught, and any cells copied before it stay
                // changed.
                for (int i = 0; i < normalLightSelection.length(); i++) {
                    JSONArray inner = normalLightSelection.getJSONArray(i);
                    for (int k = 0; k < inner.length(); k++) {
                        lightSelection[i][k] = inner.getBoolean(k);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return lightSelection;
    }

    public static void saveLightSelection(Context context, boolean[][] selection) {
        JSONArray normalLightSelection = new JSONArray();
        // Stored row-major as nested arrays; for example {{true,false},{false}} becomes
        // "[[true,false],[false]]".
        for (boolean[] row : selection) {
            JSONArray sub = new JSONArray();
            for (boolean cell : row) {
                sub.put(cell);
            }
            normalLightSelection.put(sub);
        }
        getEditor(context).putString("normalLightSelection", normalLightSelection.toString()).commit();
    }


    public static boolean hasAcceptedWindowAGB(Context c) {
        return getPref(c).getBoolean(ACCEPT_WINDOW_AGB, false);
    }

    /**
     * The return value is commit's result, true when the write reached storage.
     */
    public static boolean acceptWindowAGB(Context c, boolean isAccept) {
        return getEditor(c).putBoolean(ACCEPT_WINDOW_AGB, isAccept).commit();
    }

    public static boolean isParkAssistantEnabled(Context context) {
        // Defaults to enabled when the user has never set it.
        return getPref(context).getBoolean(PARK_ASSISTANT_ENABLED, true);
    }

    public static int getCustomCockpitNumber(Context context) {
        // Stored as a string, defaulting to "1", and parsed on every read.
        return Integer.parseInt(getPref(context).getString("setting_custom_cockpits", "1"));
    }

    public static boolean saveCustomCockpitNumber(Context context, String number) {
        return savePreferencs(getEditor(context).putString("setting_custom_cockpits", number));
    }

    private static boolean savePreferencs(SharedPreferences.Editor editor) {
        return editor.commit();
    }

    private static SharedPreferences.Editor getEditor(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).edit();
    }


    private static SharedPreferences getPref(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void saveBcString(Context context, int bc, int pos, String string) {
        // Example: bc 2 and pos 5 give the key "bc_string2pos5hb"; getBcString builds the same
        // key, so both must stay in step.
        String key = "bc_string" + bc + "pos" + pos + "hb";
        Log.d(TAG, "key: "+key+" saveString: " + string);
        savePreferencs(getEditor(context).putString(key, string));
    }

    public static String getBcString(Context context, int bc, int pos) {
        String key = "bc_string" + bc + "pos" + pos + "hb";
        // Reads the value once for the log and again for the return.
        Log.d(TAG, "key: "+key+" getString: " + getPref(context).getString(key, null));
        return getPref(context).getString(key, null);
    }
}
