/*
 * Tests the Extras preference screen and the on-board computer screen below it. Each test first
 * has the module hold some settings through `openExtras`, which writes them as
 * `I-03-02|NNN-VVVVV|E` frames. It then waits while the screen reads them back and clears the
 * received frames. Changes made through boxes, lists and dialogs are checked by `sent`, which only
 * asks that each expected write frame is present, in any order. Several values are bit masks or
 * packed bytes, and the tests spell out their sums. The model stored in the car preferences
 * switches some boxes off. Without a connection, changes are only stored locally.
 */
package com.dorritec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorritec.settings.SettingsBordComputer;
import com.dorritec.settings.SettingsHls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Extras (the module's settings, SettingsHls) and the board computer, opened from the main menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2400dp")
public class ExtrasTest {

    /**
     * Set by `openExtras`, or directly in the last test, and shared by the helper methods.
     */
    private AppHost host;

    /** Starts, connects, has the module hold these settings ("NNN-VVVVV"), and opens Extras. */
    private void openExtras(String... moduleSettings) {
        host = AppHost.start("GA_2.0");
        host.connect();
        for (String setting : moduleSettings) {
            // The write goes through the app's service, and the 100 ms wait lets each frame reach
            // the module before the next.
            host.service.write("I-03-02|" + setting + "|E");
            host.run(100);
        }
        host.tap("Extras");
        // Four seconds covers the screen reading every setting back from the module.
        host.run(4000);
        assertTrue(host.top() instanceof SettingsHls);
        // Clearing here means `sent` only sees writes caused by the test itself.
        host.module.received.clear();
    }

    private CheckBoxPreference box(String key) {
        // Throws `ClassCastException` if the key belongs to some other kind of preference, and
        // `NullPointerException` on a missing key once the result is used.
        return (CheckBoxPreference) ((PreferenceActivity) host.top()).findPreference(key);
    }

    private String summary(String key) {
        // `String.valueOf` turns a missing summary into "null" instead of throwing.
        return String.valueOf(((PreferenceActivity) host.top()).findPreference(key).getSummary());
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private void sent(String... settings) {
        for (String setting : settings) {
            // Checks membership only, so order and any extra frames are not tested. The message
            // lists everything received, to help diagnose a failure.
            assertTrue(setting + " not written in " + host.module.received,
                    host.module.received.contains("I-03-02|" + setting + "|E"));
        }
    }

    @Test
    public void openingReadsTheModuleSettingsAndShowsThem() {
        openExtras("007-00001", "033-00001", "274-00001", "005-40960", "028-00002", "008-00001",
                "015-00001", "019-00002", "020-00040");

        assertTrue(box("fog_daytime_light").isChecked());
        assertTrue(box("HappyTire").isChecked());
        assertTrue(box("intelligenceRearWiper").isChecked());
        assertFalse(box("speedlock").isChecked());
        assertEquals("Chirp when locking and unlocking", summary("chirp"));
        assertEquals("Enabled", summary("wttc"));
        assertEquals("Shown in the instrument cluster", summary("parkassistant_display"));
        assertEquals("Enabled", summary("park_mute"));
        // 005 = 32768 + 8192: daytime running and brake light faults ignored
        assertEquals(Arrays.asList(true, false, true, false), Arrays.asList(box("drl_ignore").isChecked(),
                box("rl_ignore").isChecked(), box("bl_ignore").isChecked(), box("license_plate_ignore").isChecked()));

        host.tap("Mute the radio while parking");
        // `020-00040` is shown as volume 10, so the dialog shows the stored value divided by 4.
        assertEquals("Volume: 10", ((TextView) dialog().findViewById(R.id.dialog_radio_mute_textView)).getText().toString());
        // Mode 2 in `019` checks the old-radio box.
        assertTrue(((CheckBox) dialog().findViewById(R.id.old_radio)).isChecked());

        // the mode alone, after the volume, leaves the volume as it is
        dialog().dismiss();
        // A later frame that sets only the mode to 1 clears the old-radio box and leaves the
        // volume unchanged.
        host.module.send("A-03-01|019-00001|E");
        host.run(500);
        host.tap("Mute the radio while parking");
        assertEquals("Volume: 10", ((TextView) dialog().findViewById(R.id.dialog_radio_mute_textView)).getText().toString());
        assertFalse(((CheckBox) dialog().findViewById(R.id.old_radio)).isChecked());
    }

    @Test
    public void eachBoxWritesItsSettingAndKeepsThePreference() {
        // The Cascada model is set before opening. The last test shows that some models switch off
        // the window and top boxes.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("car_modell", "Cascada").commit();
        openExtras();
        String[][] boxes = {{"Fog lights as daytime lights", "007"}, {"Lock the doors when driving off", "014"},
                {"Turn off the seat-belt warning", "017"}, {"Open the trunk with the key", "018"},
                {"Fold the mirrors when locking", "029"}, {"Park assistant stays on longer", "030"},
                {"Open and close the windows with the key", "031"}, {"Traffic sign assistant", "032"},
                {"HappyTire tyre pressure display", "033"}, {"Lock again when no door was opened", "037"},
                {"Extra rear lights when reversing", "038"}, {"Open and close the top with the key", "039"},
                {"Rear wiper when reversing", "274"}};
        for (String[] b : boxes) {
            host.tap(b[0]);
            // Each box starts unchecked, so one tap writes 1 to its own setting number.
            sent(b[1] + "-00001");
        }
        // A second tap on the same box writes 0 and also clears its preference.
        host.tap("Traffic sign assistant");
        sent("032-00000");

        assertTrue(PreferenceManager.getDefaultSharedPreferences(host.top()).getBoolean("HappyTire", false));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(host.top()).getBoolean("traffic_sign_assist", true));
    }

    @Test
    public void theIgnoreBoxesMakeOneMaskIn005() {
        // The four ignore boxes share setting 005, and each tap writes the whole mask. Daytime
        // running is 32768 and brake is 8192, so both together give 40960. License plate plus rear
        // lights adds 20480 to the 8192 still set, giving 28672.
        openExtras();
        host.tap("Daytime running lights");
        sent("005-32768");
        host.tap("Brake lights");
        sent("005-40960");
        host.tap("Daytime running lights");
        sent("005-08192");
        host.tap("License plate light");
        host.tap("Rear lights");
        sent("005-28672");
    }

    @Test
    public void listsAndListDialogsWriteTheChosenEntry() {
        openExtras();
        host.tap("Chirp");
        host.tap("Chirp when locking");
        host.tap("US turn lights");
        host.tap("Front and rear position lights flash");
        host.tap("Park assistant display");
        host.tap("Shown in the instrument cluster");
        host.tap("Flash to pass");
        host.tap("High beam and fog lights");

        // Each chosen entry's index is written to its setting. Chirp is also stored as the string
        // "1" under its preference key.
        sent("028-00001", "273-00002", "015-00001", "016-00001");
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(host.top()).getString("chirp", null));
    }

    @Test
    public void parkMuteWritesModeAndVolume() {
        openExtras();
        host.tap("Mute the radio while parking");
        ((SeekBar) dialog().findViewById(R.id.dialog_radio_mute_seekBar)).setProgress(10);
        ((CheckBox) dialog().findViewById(R.id.old_radio)).setChecked(true);
        host.tap("Enable");
        sent("019-00002", "020-00040");

        host.module.received.clear();
        host.tap("Mute the radio while parking");
        host.tap("Disable");
        // Disable writes mode 0 but still sends the volume it had.
        sent("019-00000", "020-00040");
    }

    @Test
    public void wayToTheCarWritesItsBlockAndReadsItBack() {
        openExtras();
        host.tap("Way-to-the-car lights");
        ListView lights = dialog().findViewById(R.id.wttc_lights_list_view);
        // These are list positions 0, 10, 11 and 14 in a 17-item list.
        for (int light : new int[] {0, 10, 11, 14}) { // low beam, interior, low beam right / fog left dimmed
            lights.setItemChecked(light, true);
        }
        ((SeekBar) dialog().findViewById(R.id.wttc_seconds)).setProgress(5);
        host.tap("Enable");
        // 009: light i is bit 15 - i; 010-012: a whole byte per dimmed side (right high, left low)
        sent("008-00001", "009-32800", "010-65280", "011-00255", "012-00000", "013-00210");

        host.top().onBackPressed();
        host.run(500);
        host.tap("Extras");
        // The screen is reopened and the settings are read back from the module. The dialog then
        // has to rebuild its checks and duration from those values.
        host.run(4000);
        host.module.received.clear();
        host.tap("Way-to-the-car lights");
        lights = dialog().findViewById(R.id.wttc_lights_list_view);
        boolean[] checked = new boolean[17];
        for (int i = 0; i < 17; i++) {
            checked[i] = lights.isItemChecked(i);
        }
        boolean[] expected = new boolean[17];
        expected[0] = expected[10] = expected[11] = expected[14] = true;
        assertTrue(Arrays.toString(checked), Arrays.equals(expected, checked));
        assertEquals("Duration: 30 seconds", ((TextView) dialog().findViewById(R.id.wttc_time_info)).getText().toString());

        host.tap("Disable");
        // Disable writes 0 to `008` but sends the same mask and duration again.
        sent("008-00000", "009-32800", "013-00210");
    }

    @Test
    public void boardComputerSwitchesCountsScreensAndResetsOnBack() {
        openExtras("040-00001", "041-00002");
        host.tap("On-board computer");
        host.run(4000);
        assertTrue(host.top() instanceof SettingsBordComputer);
        assertTrue(box("bc_enabled").isChecked());
        // `041` holds the screen count. With 2 screens, screen 2 is enabled and screen 3 is not.
        assertEquals("2", summary("bc_number"));
        assertTrue(((PreferenceActivity) host.top()).findPreference("bc_screen2").isEnabled());
        assertFalse(((PreferenceActivity) host.top()).findPreference("bc_screen3").isEnabled());

        host.tap("Info");
        assertEquals(host.app.getString(R.string.bc_info),
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        host.tap("OK");

        host.tap("Number of screens");
        ((SeekBar) dialog().findViewById(R.id.dialog_seekBar_seekBar)).setProgress(3);
        host.tap("OK");
        host.run(500);
        assertEquals("4", summary("bc_number"));
        host.tap("On-board computer on");
        // The new count is written together with switching the computer off. While it is off, the
        // count is greyed out.
        sent("041-00004", "040-00000");
        host.run(500);
        assertFalse(((PreferenceActivity) host.top()).findPreference("bc_number").isEnabled());
        host.tap("On-board computer on");
        sent("040-00001");
        host.run(500);
        assertTrue(((PreferenceActivity) host.top()).findPreference("bc_number").isEnabled());
        // Switching it back on enables the count again, and screen 4 as well, to match the count
        // of four.
        assertTrue(((PreferenceActivity) host.top()).findPreference("bc_screen4").isEnabled());

        host.top().onBackPressed();
        host.run(500);
        // Leaving the board computer sends `I-01-02|5|E` and returns to Extras.
        assertTrue(host.module.received.contains("I-01-02|5|E"));
        assertTrue(host.top() instanceof SettingsHls);
    }

    @Test
    public void aScreenPacksItsLabelsValuesAndUnits() {
        // screen 1 shows ids 101 (76/77), 201 (79/80), 212 (82/83)
        openExtras("040-00001", "041-00001", "076-00001", "077-00001", "079-00001", "080-00002",
                "082-00012", "083-00002");
        host.tap("On-board computer");
        host.run(4000);
        host.tap("1. screen");
        EditText first = dialog().findViewById(R.id.bc_item_one);
        assertEquals("Battery v", first.getText().toString());
        first.setText("Volt");
        host.tap("OK");
        // Three seconds lets all the packed writes go out.
        host.run(3000);

        // "Volt\nXXXXV\nLevel 201\nXXX%\nValue 212\nXXXXXXXX", two bytes a setting from 042
        sent("042-22127", "043-27764", "044-02648", "045-22616", "063-22616", "064-00000", "073-00000",
                "074-00044", "075-00005", "076-00001", "077-00001", "078-00021", "079-00001", "080-00002",
                "081-00036", "082-00012", "083-00002", "086-00000");
        assertEquals("Volt", HappyPreferences.getBcString(host.top(), 0, 0));
    }

    @Test
    public void carModelGatesTheWindowAndTopBoxes() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("car_company", "Opel").putString("car_modell", "Corsa E").commit();
        openExtras();
        host.tap("Open and close the windows with the key");
        host.tap("Open and close the top with the key");

        assertFalse(box("window_open_close_with_key").isChecked());
        assertFalse(box("cabrio_open_close_with_key").isChecked());
        assertTrue(host.module.received.isEmpty());
    }

    @Test
    public void notConnectedTheChangeIsKeptAndTheScreenSaysSo() {
        host = AppHost.start("GA_2.0");
        // Opening Extras without a connection shows a toast saying that saving has no effect.
        host.tap("Extras");
        assertEquals(host.app.getString(R.string.saving_useless_when_not_connected), ShadowToast.getTextOfLatestToast());
        host.tap("Fog lights as daytime lights");

        // The preference is stored anyway, but no frame reaches the module.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(host.top()).getBoolean("fog_daytime_light", false));
        assertTrue(host.module.received.isEmpty());
    }
}
