/*
 * Shows a block of numbered vehicle settings as an Android preference screen, reads their current
 * values from the connected device and writes user changes back. onCreate binds every preference
 * to this activity as its click or change listener. init calls readConfiguration, which requests
 * each setting number. Replies come through receiveRequested, which updates the widgets and the
 * shared state: settingsObject for the wttc lights and timing, the four override flags,
 * hasOldRadio and mute_volume_park. Clicks and dialogs reuse that state to build "NNN-VVVVV"
 * strings for updateConfiguration, so a dialog opened before the replies arrive starts from
 * default values.
 */
package com.dorritec.settings;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.soltalio.dorritec.common.activities.HappyPreferenceActivity;
import com.soltalio.dorritec.common.data.DorriTecSendMessage;
import com.soltalio.dorritec.common.data.DorriTecSettingsMessage;
import com.dorritec.Help;
import com.dorritec.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * One activity is both the click listener and the change listener for all of its preferences, and
 * it tells them apart by preference key. Every String.format call below passes Locale.US, so the
 * digits do not depend on the device locale.
 */
@SuppressLint("DefaultLocale")
public class SettingsHls extends HappyPreferenceActivity
        implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

    public static final String TAG = "SettingsHls";
    /**
     * These plain preferences either open a dialog that builds the outgoing values or, for
     * flash_to_pass_add and parkassistant_display, show the reply value as their summary.
     */
    private Preference park_mute, wttc, parkassistant_display, flash_to_pass_add;
    /**
     * Each checkbox stands for an on/off setting. A click sends 1 or 0 for its setting number, and
     * the matching reply case in receiveRequested sets the checked state.
     */
    private CheckBoxPreference fog_daytime_light, speedlock, happytire;
    private CheckBoxPreference park_stay_longer, safety_belt_warning, intelligenceRearWiper;
    private CheckBoxPreference traffic_sign_assist, cabrio_open_close_with_key;
    private CheckBoxPreference drl_ignore, rl_ignore, bl_ignore, mirror, open_trunk_with_key;
    private CheckBoxPreference license_plate_ignore;
    private CheckBoxPreference look_doors_when_not_opened, window_open_close_with_key, additional_backlights_reverse_driving;
    /**
     * List preferences report through onPreferenceChange rather than onPreferenceClick. Their
     * summaries change only when the device replies.
     */
    private ListPreference chirp, us_turn_lights;

    /**
     * stores the last message state for wttc, so if another option (e. g.
     * lights) is changed the old settings are still available
     */
    private SettingsHlsObject settingsObject;

    /**
     * The four flags are sent together as one bitmask by sendOverrideFaultsSetting, so each one
     * must hold the last known state even when only one checkbox changes. They are filled from the
     * reply to setting 5. Until that reply arrives they are all false, and toggling any one of
     * them sends the other three as off.
     */
    public boolean drl_override, rl_override, bl_override, license_plate_override;
    /**
     * Holds the park mute volume in slider units. The reply value for setting 20 is divided by 4
     * to get it, and the dialog caps it at 20 for display.
     */
    int mute_volume_park;
    /**
     * Set from reply 19 (value 2 gives true, value 1 gives false) and from the dialog's enable
     * button. It chooses whether enabling sends 2 or 1.
     */
    private boolean hasOldRadio;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every key looked up below must exist in this XML. findPreference returns null for an
        // unknown key, and the casts and listener calls that follow would then fail.
        addPreferencesFromResource(R.xml.settings_hls);

        if (Build.VERSION.SDK_INT > 11)
            mToolBar.setNavigationIcon(R.drawable.ic_toggle_star_outline);

        // Not kept in a field: its only job is to open the board computer screen from
        // onPreferenceClick.
        findPreference("bc_settings").setOnPreferenceClickListener(this);

        wttc = findPreference("wttc");

        // The lookup always runs so the field is non-null for reply 39, but the click listener is
        // attached only inside the model check below.
        cabrio_open_close_with_key = (CheckBoxPreference) findPreference("cabrio_open_close_with_key");

        // Cabrio Funktion nur für Cascada
        if (Help.getPref().getString("car_modell", "").equals("Cascada")) {
            cabrio_open_close_with_key.setEnabled(true);
            cabrio_open_close_with_key.setOnPreferenceClickListener(this);
        }

        intelligenceRearWiper = (CheckBoxPreference) findPreference("intelligenceRearWiper");
        intelligenceRearWiper.setOnPreferenceClickListener(this);

        us_turn_lights = (ListPreference) findPreference("us_turn_lights");
        us_turn_lights.setOnPreferenceChangeListener(this);

        // The key comes from a string resource, but onPreferenceClick matches the literal
        // "look_doors_when_not_opened". The resource text must equal that literal, or clicks fall
        // to the default branch and send nothing.
        look_doors_when_not_opened = (CheckBoxPreference) findPreference(getString(R.string.look_doors_when_not_opened));
        look_doors_when_not_opened.setOnPreferenceClickListener(this);

        // The key, including its trailing "e", must match the case label in onPreferenceClick
        // character for character.
        additional_backlights_reverse_driving = (CheckBoxPreference) findPreference("additional_backlights_reverse_drivinge");
        additional_backlights_reverse_driving.setOnPreferenceClickListener(this);

        window_open_close_with_key = (CheckBoxPreference) findPreference("window_open_close_with_key");
        window_open_close_with_key.setOnPreferenceClickListener(this);

        park_mute = findPreference("park_mute");

        fog_daytime_light = (CheckBoxPreference) findPreference("fog_daytime_light");
        fog_daytime_light.setOnPreferenceClickListener(this);

        park_stay_longer = (CheckBoxPreference) findPreference("park_stay_longer");
        park_stay_longer.setOnPreferenceClickListener(this);

        traffic_sign_assist = (CheckBoxPreference) findPreference("traffic_sign_assist");
        traffic_sign_assist.setOnPreferenceClickListener(this);

        park_mute.setOnPreferenceClickListener(this);

        parkassistant_display = findPreference("parkassistant_display");
        parkassistant_display.setOnPreferenceClickListener(this);

        drl_ignore = (CheckBoxPreference) findPreference("drl_ignore");
        drl_ignore.setOnPreferenceClickListener(this);

        rl_ignore = (CheckBoxPreference) findPreference("rl_ignore");
        rl_ignore.setOnPreferenceClickListener(this);

        bl_ignore = (CheckBoxPreference) findPreference("bl_ignore");
        bl_ignore.setOnPreferenceClickListener(this);

        license_plate_ignore = (CheckBoxPreference) findPreference("license_plate_ignore");
        license_plate_ignore.setOnPreferenceClickListener(this);

        speedlock = (CheckBoxPreference) findPreference("speedlock");
        speedlock.setOnPreferenceClickListener(this);

        // Keys are case-sensitive, so "HappyTire" must match the XML and the switch label exactly.
        happytire = (CheckBoxPreference) findPreference("HappyTire");
        happytire.setOnPreferenceClickListener(this);

        flash_to_pass_add = findPreference("flash_to_pass_add");
        flash_to_pass_add.setOnPreferenceClickListener(this);

        wttc.setOnPreferenceClickListener(this);
        safety_belt_warning = (CheckBoxPreference) findPreference("safety_belt_warning");
        mirror = (CheckBoxPreference) findPreference("mirror_control");
        mirror.setOnPreferenceClickListener(this);
        chirp = (ListPreference) findPreference("chirp");
        chirp.setOnPreferenceChangeListener(this);
        safety_belt_warning.setOnPreferenceClickListener(this);

        open_trunk_with_key = (CheckBoxPreference) findPreference("open_trunk_with_key");
        open_trunk_with_key.setOnPreferenceClickListener(this);

        // load saved instance
        if (savedInstanceState != null)
            settingsObject = (SettingsHlsObject) savedInstanceState.getSerializable("settingsObject");

        // Covers a first start, and a saved bundle without the entry, so settingsObject is never
        // null when the dialogs or replies use it.
        if (settingsObject == null) {
            settingsObject = new SettingsHlsObject();
        }
    }

    /**
     * Builds the park mute dialog from hasOldRadio and mute_volume_park, which the replies to
     * settings 19 and 20 fill. Either button sends two messages in one updateConfiguration call:
     * setting 19 for the mode and setting 20 for the volume.
     */
    private void startParkMuteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        final View view = inflater.inflate(R.layout.dialog_radio_mute_park, null);

        final TextView textView = (TextView) view.findViewById(R.id.dialog_radio_mute_textView);
        final SeekBar volumeSeekBar = (SeekBar) view.findViewById(R.id.dialog_radio_mute_seekBar);
        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.old_radio);
        // Pre-fills the checkbox from the last reply, so a user who only presses enable keeps the
        // current radio choice.
        checkBox.setChecked(hasOldRadio);

        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // ignore progress
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // ignore progress
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Keeps the label in step while dragging. Both the drag and the programmatic
                // setProgress call below go through this method.
                textView.setText(getString(R.string.volume) + ": " + progress);
            }
        });

        // Shows at most 20. For example, a stored volume of 25 (reply value 100) appears as 20,
        // and pressing a button then sends 20 × 4 = 80.
        volumeSeekBar.setProgress(mute_volume_park > 20 ? 20 : mute_volume_park);
        textView.setText(getString(R.string.volume) + ": " + (mute_volume_park > 20 ? 20 : mute_volume_park));

        builder.setTitle(R.string.park_mute).setView(view)
                .setPositiveButton(R.string.enable, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        hasOldRadio = checkBox.isChecked();
                        // Chooses 2 with the old-radio box checked and 1 without it, for example
                        // "019-00002". Reply 19 maps these same two values back onto hasOldRadio.
                        String value = String.format(Locale.US, "019-%05d", hasOldRadio ? 2 : 1);
                        ArrayList<DorriTecSendMessage> messages = new ArrayList<DorriTecSendMessage>();
                        messages.add(new DorriTecSendMessage(3, 2, value));
                        // The slider value is multiplied by 4 before sending. Slider 10 gives
                        // "020-00040", and reply 20 divides by 4 to get 10 back.
                        value = String.format(Locale.US, "020-%05d", volumeSeekBar.getProgress() * 4);
                        messages.add(new DorriTecSendMessage(3, 2, value));
                        updateConfiguration(messages, false);
                    }
                })
                .setNegativeButton(R.string.disable, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Disabling sends mode 0 but still sends the slider volume, so the stored
                        // volume is rewritten rather than left out.
                        String value = String.format(Locale.US, "019-%05d", 0);
                        ArrayList<DorriTecSendMessage> messages = new ArrayList<DorriTecSendMessage>();
                        messages.add(new DorriTecSendMessage(3, 2, value));
                        value = String.format(Locale.US, "020-%05d", volumeSeekBar.getProgress() * 4);
                        messages.add(new DorriTecSendMessage(3, 2, value));
                        updateConfiguration(messages, false);
                    }
                }).create().show();
    }

    /**
     * The requests are issued before the connection check. When ok() is false the toast only warns
     * the user and does not stop the screen from being used.
     */
    @Override
    public void init() {
        // fills all option field
        readConfiguration();

        if (!ok()) {
            Toast.makeText(this, R.string.saving_useless_when_not_connected, Toast.LENGTH_LONG).show();
        }

        // Opel Corsa E: window open/close with key is not available
        if (Help.getPref().getString("car_company", "").equals("Opel") && Help.getPref().getString("car_modell", "").equals("Corsa E")) {
            window_open_close_with_key.setEnabled(false);
            window_open_close_with_key.setShouldDisableView(true);
            window_open_close_with_key.setSelectable(false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the wttc state for onCreate to restore. SettingsHlsObject must therefore be
        // Serializable.
        outState.putSerializable("settingsObject", settingsObject);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Sends this message after the superclass teardown every time onDestroy runs. Nothing
        // checks isFinishing, so this includes recreation on a configuration change.
        send(1, 0, "1");
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        ArrayList<DorriTecSendMessage> messages;

        switch (preference.getKey()) {
            case "bc_settings":
                Intent intent = new Intent(SettingsHls.this, SettingsBordComputer.class);
                startActivity(intent);
                return true;

            // Each toggle below follows one pattern: it sends "NNN-00001" when checked and
            // "NNN-00000" when unchecked, where NNN is the same setting number that
            // receiveRequested uses to set the box. For example, traffic_sign_assist uses 032 and
            // reply case 32.
            case "traffic_sign_assist":
                if (((CheckBoxPreference) preference).isChecked()) {
                    messages = new ArrayList<DorriTecSendMessage>();
                    messages.add(new DorriTecSendMessage(3, 2, "032-00001"));
                    updateConfiguration(messages, false);
                } else {
                    messages = new ArrayList<DorriTecSendMessage>();
                    messages.add(new DorriTecSendMessage(3, 2, "032-00000"));
                    updateConfiguration(messages, false);
                }
                return true;

            case "fog_daytime_light":
                if (((CheckBoxPreference) preference).isChecked()) {
                    messages = new ArrayList<DorriTecSendMessage>();
                    messages.add(new DorriTecSendMessage(3, 2, "007-00001"));
                    updateConfiguration(messages, false);
                } else {
                    messages = new ArrayList<DorriTecSendMessage>();
                    messages.add(new DorriTecSendMessage(3, 2, "007-00000"));
                    updateConfiguration(messages, false);
                }
                return true;

            case "window_open_close_with_key":
                if (((CheckBoxPreference) preference).isChecked()) {
                    messages = new ArrayList<DorriTecSendMessage>();
                    messages.add(new DorriTecSendMessage(3, 2, "031-00001"));
                    updateConfiguration(messages, false);
                } else {
                    messages = new ArrayList<DorriTecSendMessage>();
                    messages.add(new DorriTecSendMessage(3, 2, "031-00000"));
                    updateConfiguration(messages, false);
                }
                return true;

            case "cabrio_open_close_with_key":
                if (((CheckBoxPreference) preference).isChecked()) {
                    messages = new ArrayList<DorriTecSendMessage>();
                    messages.add(new DorriTecSendMessage(3, 2, "039-00001"));
                    updateConfiguration(messages, false);
                } else {
                    messages = new ArrayList<DorriTecSendMessage>();
                    messages.add(new DorriTecSendMessage(3, 2, "039-00000"));
                    updateConfiguration(messages, false);
                }
                return true;

            case "intelligenceRearWiper":
                if (((CheckBoxPreference) preference).isChecked()) {
                    messages = new ArrayList<DorriTecSendMessage>();
                    messages.add(new DorriTecSendMessage(3, 2, "274-00001"));
                    updateConfiguration(messages, false);
                } else {
                    messages = new ArrayList<DorriTecSendMessage>();
                    messages.add(new DorriTecSendMessage(3, 2, "274-00000"));
                    updateConfiguration(messages, false);
                }
                return true;

            case "HappyTire":
                if (((CheckBoxPreference) preference).isChecked()) {
                    messages = new ArrayList<DorriTecSendMessage>();
                    messages.add(new DorriTecSendMessage(3, 2, "033-00001"));
                    updateConfiguration(messages, false);
                } else {
                    messages = new ArrayList<DorriTecSendMessage>();
                    messages.add(new DorriTecSendMessage(3, 2, "033-00000"));
                    updateConfiguration(messages, false);
                }
                return true;

            case "additional_backlights_reverse_drivinge":
                if (((CheckBoxPreference) preference).isChecked()) {
                    messages = new ArrayList<DorriTecSendMessage>();
                    messages.add(new DorriTecSendMessage(3, 2, "038-00001"));
                    updateConfiguration(messages, false);
                } else {
                    messages = new ArrayList<DorriTecSendMessage>();
                    messages.add(new DorriTecSendMessage(3, 2, "038-00000"));
                    updateConfiguration(messages, false);
                }
                return true;

            case "look_doors_when_not_opened":
                if (((CheckBoxPreference) preference).isChecked()) {
                    messages = new ArrayList<DorriTecSendMessage>();
                    messages.add(new DorriTecSendMessage(3, 2, "037-00001"));
                    updateConfiguration(messages, false);
                } else {
                    messages = new ArrayList<DorriTecSendMessage>();
                    messages.add(new DorriTecSendMessage(3, 2, "037-00000"));
                    updateConfiguration(messages, false);
                }
                return true;

            case "park_stay_longer":
                if (((CheckBoxPreference) preference).isChecked()) {
                    messages = new ArrayList<DorriTecSendMessage>();
                    messages.add(new DorriTecSendMessage(3, 2, "030-00001"));
                    updateConfiguration(messages, false);
                } else {
                    messages = new ArrayList<DorriTecSendMessage>();
                    messages.add(new DorriTecSendMessage(3, 2, "030-00000"));
                    updateConfiguration(messages, false);
                }
                return true;

            case "speedlock":
                if (((CheckBoxPreference) preference).isChecked()) {
                    messages = new ArrayList<DorriTecSendMessage>();
                    messages.add(new DorriTecSendMessage(3, 2, "014-00001"));
                    updateConfiguration(messages, false);
                } else {
                    messages = new ArrayList<DorriTecSendMessage>();
                    messages.add(new DorriTecSendMessage(3, 2, "014-00000"));
                    updateConfiguration(messages, false);
                }
                return true;

            case "flash_to_pass_add":
                startFlashToPassAddDialog();
                return true;

            case "parkassistant_display":
                startParkAssistantDialog();
                return true;

            case "park_mute":
                startParkMuteDialog();
                return true;

            case "wttc":
                startWttcDialog();
                return true;

            case "open_trunk_with_key":
                sendOpenTrunkWithKey(((CheckBoxPreference) preference).isChecked());
                return true;

            case "mirror_control":
                sendMirrorControlChange(((CheckBoxPreference) preference).isChecked());
                return true;

            // The safety belt, lights and licence plate cases end with break instead of return,
            // and reach the shared return true after the switch.
            case "safety_belt_warning":
                if (((CheckBoxPreference) preference).isChecked()) {
                    sendEnableIgnoreSafetyBeltWarning(true);
                } else {
                    sendEnableIgnoreSafetyBeltWarning(false);
                }

                break;

            // The four override cases each update one flag, then resend the whole mask built from
            // all four flags.
            case "bl_ignore":
                if (((CheckBoxPreference) preference).isChecked()) {
                    bl_override = true;
                } else {
                    bl_override = false;
                }

                sendOverrideFaultsSetting();
                break;

            case "license_plate_ignore":
                if (((CheckBoxPreference) preference).isChecked()) {
                    license_plate_override = true;
                } else {
                    license_plate_override = false;
                }

                sendOverrideFaultsSetting();
                break;

            case "rl_ignore":
                if (((CheckBoxPreference) preference).isChecked()) {
                    rl_override = true;
                } else {
                    rl_override = false;
                }

                sendOverrideFaultsSetting();
                break;

            case "drl_ignore":
                if (((CheckBoxPreference) preference).isChecked()) {
                    drl_override = true;
                } else {
                    drl_override = false;
                }

                sendOverrideFaultsSetting();
                break;

            // Unknown keys return false so the framework's own click handling still runs.
            default:
                return false;
        }

        return true;
    }

    /**
     * "%05d" pads to five digits, so true gives "018-00001". The same number is read back in reply
     * case 18.
     */
    private void sendOpenTrunkWithKey(boolean enable) {
        int set = enable ? 1 : 0;
        String value = String.format(Locale.US, "018-%05d", set);
        ArrayList<DorriTecSendMessage> messages = new ArrayList<DorriTecSendMessage>();
        messages.add(new DorriTecSendMessage(3, 2, value));
        updateConfiguration(messages, false);

    }

    private void sendMirrorControlChange(boolean enable) {
        int set = enable ? 1 : 0;
        String value = String.format(Locale.US, "029-%05d", set);
        ArrayList<DorriTecSendMessage> messages = new ArrayList<DorriTecSendMessage>();
        messages.add(new DorriTecSendMessage(3, 2, value));
        updateConfiguration(messages, false);
    }

    /**
     * The value is the list entry value parsed in onPreferenceChange, for example 2 gives
     * "028-00002".
     */
    private void sendChirpChange(int value) {
        String setting = String.format(Locale.US, "028-%05d", value);
        ArrayList<DorriTecSendMessage> messages = new ArrayList<DorriTecSendMessage>();
        messages.add(new DorriTecSendMessage(3, 2, setting));
        updateConfiguration(messages, false);
    }

    /**
     * Same layout under setting 273, for example 1 gives "273-00001". The reply is clamped to 0..2
     * before it is shown.
     */
    private void sendUsTurnLightsChange(int value) {
        String setting = String.format(Locale.US, "273-%05d", value);
        ArrayList<DorriTecSendMessage> messages = new ArrayList<DorriTecSendMessage>();
        messages.add(new DorriTecSendMessage(3, 2, setting));
        updateConfiguration(messages, false);
    }

    /**
     * Each flag adds its own power of two, and the sum is sent under setting 5. For example,
     * daytime and brake overrides give 32768 + 8192 = 40960, sent as "005-40960". All four flags
     * together give 61440, which still fits in five digits.
     */
    private void sendOverrideFaultsSetting() {
        int sum = 0;
        // override drl
        sum += drl_override ? 32768 : 0;

        // override rl
        sum += rl_override ? 16384 : 0;

        // override bl
        sum += bl_override ? 8192 : 0;

        // override license plate light
        sum += license_plate_override ? 4096 : 0;

        String value = String.format(Locale.US, "005-%05d", sum);
        ArrayList<DorriTecSendMessage> messages = new ArrayList<DorriTecSendMessage>();
        messages.add(new DorriTecSendMessage(3, 2, value));
        updateConfiguration(messages, false);
    }

    private void sendEnableIgnoreSafetyBeltWarning(boolean enable) {
        int set = enable ? 1 : 0;
        String value = String.format(Locale.US, "017-%05d", set);
        ArrayList<DorriTecSendMessage> messages = new ArrayList<DorriTecSendMessage>();
        messages.add(new DorriTecSendMessage(3, 2, value));
        updateConfiguration(messages, false);
    }

    /**
     * Lists the flash_to_pass_add array entries. A tap sends the tapped position under setting 16
     * and closes the dialog, and Cancel only closes it. The summary changes only when reply 16
     * arrives.
     */
    private void startFlashToPassAddDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater
                .inflate(R.layout.dialog_settings_info_listview, null);
        final ListView items = (ListView) view.findViewById(R.id.dialog_settings_listView);

        final TextView info = (TextView) view.findViewById(R.id.dialog_settings_info);
        info.setText(R.string.flash_to_pass_add_info);

        final String[] posible_flash_to_pass_settings = this.getResources()
                .getStringArray(R.array.flash_to_pass_add);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, posible_flash_to_pass_settings);

        // No choice mode is set because a tap sends its value at once instead of marking a
        // selection.
        items.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
        items.setAdapter(adapter);

        builder.setView(view)
                .setTitle(R.string.flash_to_pass_add_title)
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {

                            }
                        });

        // The dialog is created before the item listener is set so the listener can capture d and
        // cancel it.
        final Dialog d = builder.create();
        d.show();

        items.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                ArrayList<DorriTecSendMessage> messages = new ArrayList<DorriTecSendMessage>();
                // The position is appended after "0000", so position 2 gives "016-00002".
                messages.add(new DorriTecSendMessage(3, 2, "016-0000"
                        + String.valueOf(position)));
                updateConfiguration(messages, false);
                d.cancel();
            }
        });
    }

    /**
     * Sends six messages in one batch: the on/off flag under 008, the light selection under 009,
     * three dimmable-light values under 010 to 012, and the duration under 013. The index pairs
     * 11/12, 13/14 and 15/16 are the same ones receiveRequested passes for replies 10, 11 and 12,
     * so the two sides must stay in step.
     */
    private void sendNewWttcSettings(boolean enabled, boolean[] array, int seconds) {
        ArrayList<DorriTecSendMessage> messages = new ArrayList<DorriTecSendMessage>();
        messages.add(new DorriTecSendMessage(3, 2, "008-0000"
                + (enabled ? "1" : "0")));
        messages.add(new DorriTecSendMessage(3, 2, "009-"
                + settingsObject.getChosenLights(array)));
        messages.add(new DorriTecSendMessage(3, 2, "010-"
                + settingsObject.getDimmableLight(array, 11, 12)));
        messages.add(new DorriTecSendMessage(3, 2, "011-"
                + settingsObject.getDimmableLight(array, 13, 14)));
        messages.add(new DorriTecSendMessage(3, 2, "012-"
                + settingsObject.getDimmableLight(array, 15, 16)));
        // The seconds are multiplied by 7 and padded. For example, 20 seconds gives 140, sent as
        // "013-00140".
        String time = String.format(Locale.US, "%05d", seconds * 7);
        messages.add(new DorriTecSendMessage(3, 2, "013-" + time));

        updateConfiguration(messages, false);
    }

    /**
     * Works like startFlashToPassAddDialog, but for setting 15: position 1 sends "015-00001". The
     * summary is set from reply 15.
     */
    private void startParkAssistantDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater
                .inflate(R.layout.dialog_settings_info_listview, null);
        final ListView items = (ListView) view.findViewById(R.id.dialog_settings_listView);

        final TextView info = (TextView) view.findViewById(R.id.dialog_settings_info);
        info.setText(R.string.ipc_parkassistent_info);

        final String[] possible_ipc_settings = this.getResources()
                .getStringArray(R.array.parkassistent_config);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, possible_ipc_settings);

        items.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
        items.setAdapter(adapter);

        builder.setView(view)
                .setTitle(R.string.ipc_parkassistent)
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {

                            }
                        });

        final Dialog d = builder.create();
        d.show();

        items.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                ArrayList<DorriTecSendMessage> messages = new ArrayList<DorriTecSendMessage>();
                messages.add(new DorriTecSendMessage(3, 2, "015-0000"
                        + String.valueOf(position)));
                updateConfiguration(messages, false);
                d.cancel();
            }
        });
    }

    /**
     * Fills the dialog from settingsObject, which replies 8 to 13 fill or onCreate restores. Both
     * buttons send the current lights and duration; enable sends the flag as 1 and disable sends
     * it as 0.
     */
    private void startWttcDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View v = inflater.inflate(R.layout.settings_wttc, null);

        // this is the time interval
        final TextView timeText = (TextView) v.findViewById(R.id.wttc_time_info);
        // The label uses the stored seconds directly, while the slider position below is derived
        // from them.
        String text = getResources().getString(R.string.duration) + " "
                + String.valueOf(settingsObject.wttcSeconds) + " "
                + (settingsObject.wttcSeconds == 1 ? getString(R.string.second) : getString(R.string.seconds));
        timeText.setText(text);

        final SeekBar time = (SeekBar) v.findViewById(R.id.wttc_seconds);
        // Reverses the rule seconds = (progress + 1) × 5. For example, 15 stored seconds gives
        // progress 2.
        time.setProgress(settingsObject.wttcSeconds / 5 - 1);

        final ListView lights = (ListView) v.findViewById(R.id.wttc_lights_list_view);

        time.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // ignore progress
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // ignore progress
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The shift by one makes the lowest slider position mean 5 seconds instead of 0.
                // Progress 3 gives 20 seconds.
                progress++;
                int seconds = progress * 5;
                String text = getResources().getString(R.string.duration)
                        + " " + String.valueOf(seconds) + " "
                        + (seconds == 1 ? getString(R.string.second) : getString(R.string.seconds));
                timeText.setText(text);
            }
        });

        final String[] possible_lights = this.getResources().getStringArray(
                R.array.possible_lights);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_multiple_choice, possible_lights);

        lights.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        lights.setAdapter(adapter);
        // Restores the checked lights from wttcArray. Its length, not the length of the string
        // array, sets how many rows are touched.
        for (int i = 0; i < settingsObject.wttcArray.length; i++) {
            lights.setItemChecked(i, settingsObject.wttcArray[i]);
        }

        builder.setView(v)
                .setTitle(R.string.wttc_title)
                .setPositiveButton(R.string.enable,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {

                                // Reads each row's checked state at click time, so the array
                                // matches possible_lights in length and order.
                                boolean[] array = new boolean[possible_lights.length];
                                for (int i = 0; i < possible_lights.length; i++) {
                                    array[i] = lights.isItemChecked(i);
                                }

                                int seconds = (time.getProgress() + 1) * 5;
                                sendNewWttcSettings(true, array, seconds);
                            }
                        })
                .setNegativeButton(R.string.disable,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                boolean[] array = new boolean[possible_lights.length];
                                for (int i = 0; i < possible_lights.length; i++) {
                                    array[i] = lights.isItemChecked(i);
                                }

                                // Disabling still sends the chosen lights and duration, so the
                                // device keeps them while the feature is off.
                                sendNewWttcSettings(false, array,
                                        (time.getProgress() + 1) * 5);
                            }
                        });
        final Dialog d = builder.create();
        d.show();
    }

    @Override
    public void receiveRequested(final int identifier, final String value) {
        super.receiveRequested(identifier, value);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Only this identifier is handled; replies with any other identifier are ignored
                // here.
                if (identifier == 301) {
                    DorriTecSettingsMessage settingsMessage = new DorriTecSettingsMessage(value);

                    // getStelle selects the setting number, which matches the NNN part of the
                    // requests and writes, and getWert holds its value.
                    switch (settingsMessage.getStelle()) {
                        case 7:
                            fog_daytime_light
                                    .setChecked(settingsMessage.getWert() != 0);
                            break;
                        // Any positive value counts as enabled and updates both the summary and
                        // settingsObject, which the wttc dialog and saved state use.
                        case 8:
                            if (settingsMessage.getWert() > 0) {
                                settingsObject.wttcEnabled = true;
                                wttc.setSummary(R.string.enabled);
                            } else {
                                settingsObject.wttcEnabled = false;
                                wttc.setSummary(R.string.disabled);
                            }
                            break;
                        // Cases 9 to 13 only fill settingsObject and do not touch the screen.
                        // Their results are used the next time startWttcDialog runs.
                        case 9:
                            settingsObject
                                    .addChosenLights(settingsMessage.getWert());
                            break;
                        case 10:
                            settingsObject
                                    .addDimmableLights(settingsMessage.getWert(),
                                            11, 12);
                            break;
                        case 11:
                            settingsObject
                                    .addDimmableLights(settingsMessage.getWert(),
                                            13, 14);
                            break;
                        case 12:
                            settingsObject
                                    .addDimmableLights(settingsMessage.getWert(),
                                            15, 16);
                            break;
                        case 13:
                            settingsObject.addWttcSeconds(settingsMessage
                                    .getWert());
                            break;

                        case 14:
                            speedlock
                                    .setChecked(settingsMessage.getWert() != 0);
                            break;
                        // Values outside 0..2 are shown as entry 2. For example, a reply of 5
                        // shows the third string in flash_to_pass_add.
                        case 16:
                            String[] posible_flash_to_pass_settings = getResources()
                                    .getStringArray(R.array.flash_to_pass_add);
                            // clamp unknown values so the array lookup cannot fail
                            int wert = settingsMessage.getWert();
                            if (wert < 0 || wert > 2)
                                wert = 2;
                            flash_to_pass_add
                                    .setSummary(posible_flash_to_pass_settings[wert]);
                            break;
                        // Uses the same clamp as case 16, here on the parkassistent_config array.
                        case 15:
                            final String[] possible_ipc_settings = getResources()
                                    .getStringArray(R.array.parkassistent_config);
                            // clamp unknown values so the array lookup cannot fail
                            int parkassistant_wert = settingsMessage.getWert();
                            if (parkassistant_wert < 0 || parkassistant_wert > 2)
                                parkassistant_wert = 2;

                            parkassistant_display.setSummary(possible_ipc_settings[parkassistant_wert]);
                            break;
                        // 1 and 2 both show enabled and differ only in hasOldRadio. Any other
                        // value shows disabled and leaves hasOldRadio as it was.
                        case 19:
                            switch (settingsMessage.getWert()) {
                                case 1:
                                    park_mute.setSummary(R.string.enabled);
                                    hasOldRadio = false;
                                    break;
                                case 2:
                                    park_mute.setSummary(R.string.enabled);
                                    hasOldRadio = true;
                                    break;
                                default:
                                    park_mute.setSummary(R.string.disabled);
                                    break;
                            }
                            break;

                        case 20:
                            // Integer division rounds down, so 40 gives 10 and 42 also gives 10.
                            mute_volume_park = settingsMessage.getWert() / 4;
                            break;
                        // Cases 17, 18, 29, 31 and those after them check only for == 1, while
                        // cases 7, 14 and 30 check != 0. A reply of 2 therefore unchecks the first
                        // group but checks the second.
                        case 17:
                            safety_belt_warning
                                    .setChecked(settingsMessage.getWert() == 1);
                            break;
                        case 18:
                            open_trunk_with_key
                                    .setChecked(settingsMessage.getWert() == 1);
                            break;
                        case 29:
                            mirror.setChecked(settingsMessage.getWert() == 1);
                            break;
                        case 30:
                            park_stay_longer
                                    .setChecked(settingsMessage.getWert() != 0);
                            break;
                        case 31:
                            window_open_close_with_key.setChecked(settingsMessage.getWert() == 1);
                            break;
                        case 32:
                            traffic_sign_assist.setChecked(settingsMessage.getWert() == 1);
                            break;
                        case 33:
                            happytire.setChecked(settingsMessage.getWert() == 1);
                            break;
                        case 37:
                            look_doors_when_not_opened.setChecked(settingsMessage.getWert() == 1);
                            break;
                        case 38:
                            additional_backlights_reverse_driving.setChecked(settingsMessage.getWert() == 1);
                            break;
                        case 39:
                            cabrio_open_close_with_key.setChecked(settingsMessage.getWert() == 1);
                            break;
                        // Values outside 0..2 fall back to 0 here, unlike the fallback to 2 in
                        // cases 15 and 16. The index is then used both as the default value string
                        // and as the summary's index into us_turn_lights.
                        case 273:
                            // workaround, use only range 0-2
                            int us_turn_lights_value = settingsMessage.getWert();
                            if (us_turn_lights_value < 0 || us_turn_lights_value > 2)
                                us_turn_lights_value = 0;
                            us_turn_lights.setDefaultValue(String.valueOf(us_turn_lights_value));
                            us_turn_lights.setSummary(getResources().getStringArray(R.array.us_turn_lights)[us_turn_lights_value]);
                            break;
                        case 274:
                            intelligenceRearWiper.setChecked(settingsMessage.getWert() == 1);
                            break;
                        // Same fallback to 0 as case 273, using the chirp_entries array for the
                        // summary.
                        case 28:
                            // workaround, use only range 0-2
                            int chirp_value = settingsMessage.getWert();
                            if (chirp_value < 0 || chirp_value > 2)
                                chirp_value = 0;
                            chirp.setDefaultValue(String.valueOf(chirp_value));
                            chirp.setSummary(getResources().getStringArray(R.array.chirp_entries)[chirp_value]);
                            break;
                        case 5:
                            // Turns the mask into bits so that character 0 is the 32768 bit,
                            // character 1 the 16384 bit, and so on, matching
                            // sendOverrideFaultsSetting. For example, 40960 becomes
                            // "1010000000000000", which sets drl and bl. A value wider than 16
                            // bits is not trimmed, so these checks would then read its highest
                            // bits instead.
                            String binary = Integer.toBinaryString(settingsMessage.getWert());

                            // Adds leading zeros, because toBinaryString drops them. 4096 becomes
                            // "0001000000000000", so character 3 sets the licence plate flag.
                            while (binary.length() < 16) {
                                binary = "0" + binary;
                            }

                            // override day time running lights
                            if (binary.charAt(0) == '1') {
                                drl_override = true;
                                drl_ignore.setChecked(true);
                            } else {
                                drl_override = false;
                                drl_ignore.setChecked(false);
                            }

                            // override rear lights
                            if (binary.charAt(1) == '1') {
                                rl_override = true;
                                rl_ignore.setChecked(true);
                            } else {
                                rl_override = false;
                                rl_ignore.setChecked(false);
                            }

                            // override brake lights
                            if (binary.charAt(2) == '1') {
                                bl_override = true;
                                bl_ignore.setChecked(true);
                            } else {
                                bl_override = false;
                                bl_ignore.setChecked(false);
                            }

                            // override license plate lighting
                            if (binary.charAt(3) == '1') {
                                license_plate_override = true;
                                license_plate_ignore.setChecked(true);
                            } else {
                                license_plate_override = false;
                                license_plate_ignore.setChecked(false);
                            }

                            break;
                        default:
                            break;
                    }
                }
            }
        });
    }

    @Override
    public void receive(int identifier, String value) {

    }

    @Override
    public void readConfiguration() {
        ArrayList<DorriTecSendMessage> messages = new ArrayList<DorriTecSendMessage>();

        // request all settings shown on this screen
        for (int i = 7; i < 21; i++) {
            // "%03d" pads to three digits, so 7 becomes "007". 273 and 274 already have three
            // digits and pass unchanged.
            messages.add(new DorriTecSendMessage(3, 1, String
                    .format(Locale.US, "%03d", i)));
        }

        for (int i = 28; i < 34; i++) {
            messages.add(new DorriTecSendMessage(3, 1, String
                    .format(Locale.US, "%03d", i)));
        }

        messages.add(new DorriTecSendMessage(3, 1, String.format(
                Locale.US, "%03d", 37)));

        messages.add(new DorriTecSendMessage(3, 1, String.format(
                Locale.US, "%03d", 38)));

        messages.add(new DorriTecSendMessage(3, 1, String.format(
                Locale.US, "%03d", 39)));

        messages.add(new DorriTecSendMessage(3, 1, String.format(
                Locale.US, "%03d", 273)));

        messages.add(new DorriTecSendMessage(3, 1, String.format(
                Locale.US, "%03d", 274)));

        messages.add(new DorriTecSendMessage(3, 1, String.format(
                Locale.US, "%03d", 5)));

        updateConfiguration(messages, true);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, final Object newValue) {
        int value;
        switch (preference.getKey()) {
            case "chirp":
                value = Integer.parseInt((String) newValue);
                sendChirpChange(value);
                break;
            case "us_turn_lights":
                value = Integer.parseInt((String) newValue);
                sendUsTurnLightsChange(value);
                break;
            default:
                return false;
        }
        return true;
    }
}
