/*
 * Static helpers for per-view display settings and other values kept in the default
 * SharedPreferences, plus a string-resource lookup and the app's external storage folder. Per-view
 * values use the view id as key prefix and a suffix per setting, so view 300's fixed maximum lives
 * under "300_max_fix". Fixed bounds and view identifiers fall back to built-in tables when nothing
 * is stored, with NaN marking unset floats and -1 unset identifiers. getValueLength gives a
 * display width per frame code, which getValueAsxString turns into a placeholder.
 */
package com.dorritec;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;

/**
 * Static helpers over the default SharedPreferences. context must be assigned (DorriTec.onCreate
 * does this) before any method here is used.
 */
public class Help {
	/**
	 * True on API levels above ICE_CREAM_SANDWICH.
	 */
	public final static boolean multiThreading = Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	public static Context context;
	/**
	 * Cached by the first getPref call made while context is set; it is not rebuilt when context
	 * is later reassigned, for example by DorriTec.setService.
	 */
	private static SharedPreferences preferences;
	
	public static String getResourceString(String name) {
		// getIdentifier returns 0 when no string resource of that name exists in the app package,
		// which yields "-".
		int id = context.getResources().getIdentifier(name, "string", context.getApplicationInfo().packageName);
		if (id == 0) return "-";
		else return context.getString(id);
	}

	public static void saveString(String key, String value) {
		getPref().edit().putString(key, value).commit();
	}
	
	/**
	 * The context parameter is not used; the value comes through getPref and therefore from
	 * Help.context.
	 */
	public static String loadString(Context context, String key, String defaultValue) {
		return getPref().getString(key, defaultValue);
	}

	public static String loadString(Context context, String key) {
		return loadString(context, key, null);
	}
	
	public static SharedPreferences getPref() {
		// Returns null while context is unassigned; the getters that check for null fall back to
		// defaults, while the rest, such as saveString, would throw NullPointerException.
		if (preferences==null && context!=null) preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences;
	}

	public static boolean getScaleType(int viewId) {
		return getPref().getBoolean(String.valueOf(viewId)+"_scale_type", false);
	}

	public static void saveScaleType(int viewId, boolean type) {
		getPref().edit().putBoolean(String.valueOf(viewId)+"_scale_type", type).commit();
	}

	public static float getMinValue(int viewId) {
		// NaN, the default, signals that nothing is stored; unlike the fix variants there is no
		// fallback table here.
		return getPref().getFloat(String.valueOf(viewId)+"_min", Float.NaN);
	}

	public static float getMaxValue(int viewId) {
		return getPref().getFloat(String.valueOf(viewId)+"_max", Float.NaN);
	}

	public static void saveMinValue(int viewId, float min) {
		getPref().edit().putFloat(String.valueOf(viewId)+"_min", min).commit();
	}

	public static void saveMaxValue(int viewId, float max) {
		getPref().edit().putFloat(String.valueOf(viewId)+"_max", max).commit();
	}

	public static float getFixMinValue(int viewId) {
		// Returns 0 when preferences are unavailable; otherwise the stored value, or
		// checkMinValue's default when it is NaN.
		float min = 0;
		if (getPref()!=null) {
			min = getPref().getFloat(String.valueOf(viewId)+"_min_fix", Float.NaN);
			min = checkMinValue(viewId, min);
		}
		return min;
	}

	public static void saveFixMinValue(int viewId, float min) {
		getPref().edit().putFloat(String.valueOf(viewId)+"_min_fix", min).commit();
	}

	public static void saveFixMaxValue(int viewId, float max) {
		getPref().edit().putFloat(String.valueOf(viewId)+"_max_fix", max).commit();
	}

	public static void saveViewSmoothFactor(int viewId, int smoothFactor) {
		if (getPref()!=null) {
			getPref().edit().putInt(String.valueOf(viewId)+"_SmoothFactor", smoothFactor).commit();
		}
	}

	public static int getViewSmoothFactor(int viewId) {
		if (getPref()!=null) {
			return getPref().getInt(String.valueOf(viewId)+"_SmoothFactor", 0);
		} else {
			return 0;
		}
	}

	public static int getViewIdentifier(int viewId) {
		// 306 is used when preferences are unavailable; a stored -1 means unset and is resolved by
		// checkIdentifier.
		int identifier = 306;
		if (getPref()!=null) {
			identifier = getPref().getInt(String.valueOf(viewId)+"_identifier", -1);
			identifier = checkIdentifier(viewId, identifier);
		}
		return identifier;
	}

    public static int getCustomViewIdentifier(String customName, int viewId) {
        int identifier;
        if (getPref() != null) {
            identifier = getPref().getInt(customName + String.valueOf(viewId) + "_identifier", -1);
            // Here any value of 0 or below counts as unset, whereas getViewIdentifier only treats
            // -1 that way and would return a stored 0.
            if (identifier <= 0) {
                identifier = 306;
            }
        } else {
            identifier = 306;
        }
        return identifier;
    }

    public static void saveCustomViewIdentifier(String customName, int viewId, int identifier) {
        getPref().edit().putInt(customName + String.valueOf(viewId) + "_identifier", identifier).commit();
    }

	/**
	 * Keyed by layout view ids. With nothing stored, trackinfo_tacho gives 200,
	 * cockpit_page_4_clip_1 gives 101, and any unlisted view gives 306; any stored value other
	 * than -1 passes through unchanged.
	 */
	private static int checkIdentifier(int viewId, int identifier) {
		if (identifier==-1) {
			switch (viewId) {
			case R.id.trackinfo_tacho:
				identifier = 200;
				break;
			case R.id.trackinfo_tacho2:
				identifier = 260;
				break;
			case R.id.cockpit_page_3_tacho:
				identifier = 260;
				break;
			case R.id.cockpit_page_3_clip_1:
				identifier =  218;
				break;
			case R.id.cockpit_page_3_clip_2:
				identifier =  210;
				break;
			case R.id.cockpit_page_3_clip_3:
				identifier = 202; 
				break;
			case R.id.cockpit_page_4_clip_1:
				identifier = 101; 
				break;
			case R.id.cockpit_page_4_clip_2:
				identifier = 107; 
				break;
			case R.id.cockpit_page_4_clip_3:
				identifier = 103; 
				break;
			case R.id.cockpit_page_4_clip_4:
				identifier = 201; 
				break;
			case R.id.cockpit_page_4_clip_5:
				identifier = 204; 
				break;
			case R.id.cockpit_page_4_clip_6:
				identifier = 110; 
				break;
			default:
				identifier = 306;
			}
		}
		return identifier;
	}

	public static void saveViewIdentifier(int viewId, int identifier) {
		getPref().edit().putInt(String.valueOf(viewId)+"_identifier", identifier).commit();
	}

	public static float getFixMaxValue(int viewId) {
		// Returns 1 when preferences are unavailable.
		float max = 1;
		if (getPref()!=null) {
			max = getPref().getFloat(String.valueOf(viewId)+"_max_fix", Float.NaN);
			max = checkMaxValue(viewId, max);
		}
		return max;
	}

	private static float checkMaxValue(int viewId, float max) {
		// max != max holds only for NaN, so any stored value, including 0, is returned as is. The
		// switch compares the given number directly: 300 gives 20.48, 203 gives 32766, and an
		// unlisted number gives 250, the same as 306.
		if (max != max) {
			switch (viewId) {
			case 102:
				max = 100;
				break;
			case 303:
				max = 128;
				break;
			case 300:
				max = 20.48f;
				break;
			case 213:
				max = 2048;
				break;
			case 108:
				max = 100;
				break;
			case 204:
				max = 100;
				break;
			case 201:
				max = 100;
				break;
			case 106:
				max = 256;
				break;
			case 110:
				max = 128;
				break;
			case 223:
				max = 100;
				break;
			case 250:
				max = 100;
				break;
			case 207:
				max = 100;
				break;
			case 208:
				max = 100;
				break;
			case 203:
				max = 32766;
				break;
			case 36:
				max = 100000;
				break;
			case 210:
				max = 220;
				break;
			case 260:
				max = 140;
				break;
			case 37:
				max = 215;
				break;
			case 305:
				max = 32;
				break;
			case 302:
				max = 32;
				break;
			case 211:
				max = 100;
				break;
			case 214:
				max = 655;
				break;
			case 215:
				max = 100;
				break;
			case 304:
				max = 256;
				break;
			case 227:
				max = 215;
				break;
			case 200:
				max = 6100;
				break;
			case 206:
				max = 16400;
				break;
			case 109:
				max = 3570;
				break;
			case 212:
				max = 2048;
				break;
			case 209:
				max = 8;
				break;
			case 38:
				max = 512;
				break;
			case 301:
				max = 15.36f;
				break;
			case 225:
				max = 1024;
				break;
			case 34:
				max = 100;
				break;
			case 107:
				max = 100;
				break;
			case 222:
				max = 5100;
				break;
			case 224:
				max = 1020;
				break;
			case 35:
				max = 88;
				break;
			case 33:
				max = 100;
				break;
			case 122:
				max = 1020;
				break;
			case 220:
				max = 100;
				break;
			case 218:
				max = 128;
				break;
			case 153:
				max = 88;
				break;
			case 105:
				max = 102;
				break;
			case 217:
				max = 16400;
				break;
			case 216:
				max = 19125;
				break;
			case 221:
				max = 19125;
				break;
			case 202:
				max = 128;
				break;
			case 113:
				max = 100;
				break;
			case 152:
				max = 100;
				break;
			case 120:
				max = 1020;
				break;
			case 112:
				max = 215;
				break;
			case 101:
				max = 15;
				break;
			case 154:
				max = 88;
				break;
			case 121:
				max = 1020;
				break;
			case 103:
				max = 26;
				break;
			case 151:
				max = 100;
				break;
			case 111:
				max = 215;
				break;
			case 205:
				max = 5080;
				break;
			case 219:
				max = 980;
				break;
			case 119:
				max = 1020;
				break;
			case 306:
				max = 250;
				break;
			default:
				max = 250;
			}
		}
		return max;
	}

	private static float checkMinValue(int viewId, float min) {
		// NaN test as in checkMaxValue: 300 gives -20.48, 205 gives -5120, and any unlisted number
		// gives 0.
		if (min != min) {
			switch (viewId) {
			case 300:
				min = -20.48f;
				break;
			case 205:
				min = -5120;
				break;
			case 304:
				min = -256;
				break;
			case 227:
				min = -40;
				break;
			case 302:
				min = -32;
				break;
			case 219:
				min = -40;
				break;
			case 112:
				min = -40;
				break;
			case 37:
				min = -40;
				break;
			case 210:
				min = -50;
				break;
			case 154:
				min = -40;
				break;
			case 301:
				min = -15.36f;
				break;
			case 212:
				min = -2048;
				break;
			case 202:
				min = -128;
				break;
			case 303:
				min = -128;
				break;
			case 153:
				min = -40;
				break;
			case 111:
				min = -40;
				break;
			case 213:
				min = -2048;
				break;
			case 35:
				min = -40;
				break;
			default:
				min = 0;
			}
		}
		return min;
	}

	public static File getDir() {
		// A "DorriTec" folder directly under the external storage root; mkdirs also creates any
		// missing parents.
		File f = new File(Environment.getExternalStorageDirectory()+ "/DorriTec/");
		if (!f.exists()) {
			f.mkdirs();
		}
		return f;
	}

	public static int getThreshold(int frequency) {
		// Defaults to 40 per frequency; the key prefix must match saveThreshold's exactly,
		// spelling included.
		return getPref().getInt("threshold_frequnce_"+frequency, 40);
	}
	
	public static void saveThreshold(int frequency, int threshold) {
		getPref().edit().putInt("threshold_frequnce_"+frequency, threshold).commit();
 	}

	public static String getValueAsxString(int frame) {
		String placeholder = "";
		// Frame 212 has width 8 and gives "XXXXXXXX"; an unlisted frame returns -1, so the loop
		// does not run and the result is "".
		for (int k=0; k < getValueLength(frame); k++) placeholder+="X";
		return placeholder;
	}

	public static int getValueLength(int frame) {
		// Cases are grouped by width, and width 3 appears in three separate groups (102…, 34… and
		// 260), so a code's width must be looked up across all of them.
		switch (frame) {
			case 102:
			case 107:
			case 108:
			case 113:
			case 152:
			case 151:
			case 250:
			case 201:
			case 204:
			case 223:
				return 3;
	
			case 111:
			case 112:
			case 101:
			case 114:
			case 103:
			case 227:
			case 115:
			case 37:
			case 200:
			case 202:
			case 109:
			case 224:
			case 225:
			case 209:
			case 119:
			case 122:
			case 219:
			case 38:
			case 121:
			case 120:
			case 222:
			case 262:
				return 4;
	
			case 300:
			case 302:
			case 301:
			case 304:
			case 214:
			case 218:
			case 36:
			case 305:
				return 6;
	
			case 35:
			case 110:
			case 205:
			case 153:
			case 154:
			case 203:
			case 116:
			case 105:
			case 206:
			case 213:
			case 217:
			case 216:
			case 221:
			case 106:
			case 226:
			case 306:
				return 5;
	
			case 212:
				return 8;
	
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
			case 29:
			case 30:
			case 31:
			case 32:
			case 39:
				return 1;
	
			case 104:
				return 2;
	
			case 34:
			case 33:
			case 40:
			case 117:
			case 118:
			case 207:
			case 208:
			case 211:
			case 215:
			case 220:
				return 3;
	
			case 210:
			case 303:
				return 7;
	
			case 100:
				return 10;
				
			case 260:
				return 3;
		}
		// -1 for any frame code not listed above.
		return -1;
	}
}
