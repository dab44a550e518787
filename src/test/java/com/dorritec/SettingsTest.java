/*
 * Robolectric tests for the app, Bluetooth and car settings screens, each opened through the main
 * menu's overflow menu. Helpers start the app with a chosen firmware, optionally connected, and
 * clear the list of received frames before opening a screen. They then tap preferences, press
 * dialog buttons or click the toolbar's Up button. The tests check the read frames (I-03-01,
 * I-03-03, I-03-05) and write frames (I-03-02, I-03-04, I-01-xx) the app sent, the values kept in
 * the shared preferences behind Help.getPref, and the summaries shown when a screen is reopened.
 * The not-connected cases check that values are still stored while a toast reports that writing
 * had no effect.
 */
package com.dorritec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorritec.activities.Control;
import com.dorritec.activities.DialogActivity;
import com.dorritec.activities.MainMenu;
import com.dorritec.settings.SettingsAPP;
import com.dorritec.settings.SettingsBluetooth;
import com.dorritec.settings.SettingsCar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import carmodule.CarModule;

/** The app, Bluetooth and car settings, opened from the main menu's overflow menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * When connecting, the 2000 of run lets the connection finish before any menu is opened.
     */
    private static AppHost start(String firmware, boolean connect) {
        AppHost host = AppHost.start(firmware);
        if (connect) {
            host.connect();
            host.run(2000);
        }
        return host;
    }

    /**
     * Clearing first means later assertions see only frames sent after this screen was opened. The
     * 3000 of run gives its reads time to go out.
     */
    private static AppHost open(AppHost host, String menu) {
        host.module.received.clear();
        host.menu(menu);
        host.run(3000);
        return host;
    }

    /**
     * The cast throws if the activity in front is not a PreferenceActivity.
     */
    private static Preference pref(AppHost host, String key) {
        return ((PreferenceActivity) host.top()).findPreference(key);
    }

    /**
     * String.valueOf turns a null summary into the text "null" instead of throwing.
     */
    private static String summary(AppHost host, String key) {
        return String.valueOf(pref(host, key).getSummary());
    }

    /** Scrolls the screen's list to the preference with this key and taps it. */
    private static void item(AppHost host, String key) {
        ListView list = ((PreferenceActivity) host.top()).getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // Matching is by identity with the Preference object. setSelection scrolls first so
            // the row has a child view, and that child is found at its position minus the first
            // visible one, e.g. position 12 with row 8 first is child 4.
            if (list.getItemAtPosition(i) == pref(host, key)) {
                list.setSelection(i);
                host.run(100);
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
            }
        }
        host.run(500);
    }

    /** Presses a button of the dialog in front (by which, as DialogInterface names them). */
    private static void press(AppHost host, int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog may come from the platform or the support library; any other dialog type
        // makes the cast throw.
        Button button = dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getButton(which)
                : ((android.support.v7.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        host.run(1500);
    }

    /** Up in the screen's toolbar. */
    private static void up(AppHost host) {
        Toolbar toolbar = host.top().findViewById(R.id.include);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // Every ImageButton child of the toolbar is clicked, not only the first.
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        host.run(500);
    }

    /**
     * Matches by prefix, so "I-01-01" catches a PIN frame whatever its digits.
     */
    private static boolean sent(AppHost host, String start) {
        return host.module.received.stream().anyMatch(frame -> frame.startsWith(start));
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void appSettingsUnitIsWrittenAndItsSummaryReadBack() {
        AppHost host = open(start("GA_2.0", true), "action_app_settings");
        // Opening app settings reads 005-group value 000 and setting 006, which the summary shows
        // as Metric.
        assertTrue(host.module.received.containsAll(Arrays.asList("I-03-05|000|E", "I-03-01|006|E")));
        assertEquals("Metric (km, °C)", summary(host, "UNIT_AS_STRING"));

        host.tap("Units");
        host.tap("Imperial (mi, °F)");
        host.run(1500);
        // Choosing Imperial writes 006 = 1, stores "1" under UNIT_AS_STRING and closes the list
        // dialog.
        assertTrue(host.module.received.contains("I-03-02|006-00001|E"));
        assertEquals("1", Help.getPref().getString("UNIT_AS_STRING", null));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Imperial (mi, °F)", summary(host, "UNIT_AS_STRING"));

        up(host);
        assertTrue(host.top() instanceof MainMenu);
        // After leaving and reopening, the summary still shows the stored choice.
        open(host, "action_app_settings");
        assertEquals("Imperial (mi, °F)", summary(host, "UNIT_AS_STRING"));
    }

    @Test
    public void languageIsStoredAndAppliedAndLockedWhileConnected() {
        // Not connected, so the language preference can still be changed.
        AppHost host = open(start("GA_2.0", false), "action_app_settings");
        SettingsAPP before = (SettingsAPP) host.top();
        host.tap("Language");
        host.tap("Deutsch");

        assertEquals("de", Help.getPref().getString(host.app.getString(R.string.pref_locale), null));
        assertEquals("de", host.app.getResources().getConfiguration().locale.getLanguage());
        // Choosing Deutsch stores "de", applies it to the app's configuration and recreates the
        // screen as a new instance.
        assertTrue(host.top() instanceof SettingsAPP && host.top() != before);

        // started anew, the app shows its main menu in German
        host = start("GA_2.0", false);
        GridView tiles = host.top().findViewById(R.id.gridView);
        // The first six tiles of the main menu's grid, in order.
        String[] german = {"Cockpit", "Steuerung", "Fahrten", "Spaß", "Wartung", "Extras"};
        for (int i = 0; i < german.length; i++) {
            assertEquals(german[i], ((TextView) tiles.getChildAt(i).findViewById(R.id.grid_item_textView)).getText().toString());
        }
        host.connect();
        open(host, "action_app_settings");
        // Once connected, the language preference is disabled.
        assertFalse(pref(host, host.app.getString(R.string.pref_locale)).isEnabled());
    }

    @Test
    public void aChosenThemeColoursTheNextScreens() {
        AppHost host = open(start("GA_2.0", false), "action_app_settings");
        host.tap("Colour theme");
        host.tap("Red");
        up(host);
        host.tap("Control");

        assertTrue(host.top() instanceof Control);
        // The Red theme gives the toolbar of a screen opened afterwards the colour 0xFFF44336.
        assertEquals(0xFFF44336, ((ColorDrawable) host.top().findViewById(R.id.include).getBackground()).getColor());
    }

    @Test
    public void customCockpitCountComesFromTheSeekBarDialog() {
        AppHost host = open(start("GA_2.0", false), "action_app_settings");
        host.tap("Number of custom cockpits");
        ((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_seekBar_seekBar)).setProgress(4);
        press(host, DialogInterface.BUTTON_POSITIVE);

        assertEquals(4, HappyPreferences.getCustomCockpitNumber(host.app));
        up(host);
        host.tap("Cockpit");
        assertEquals(4 + 5, ((ViewPager) host.top().findViewById(R.id.pager)).getAdapter().getCount());
    }

    @Test
    public void anOtherFirmwareShowsTheUpdateNoticeUntilSwitchedOff() {
        // With firmware GA_1.9, opening app settings first shows a DialogActivity notice. Ticking
        // "Do not show again" stores a flag, so the next opening goes straight to the settings.
        AppHost host = open(start("GA_1.9", true), "action_app_settings");
        assertTrue(host.top() instanceof DialogActivity);
        host.tap("Do not show again");
        host.tap("OK");

        assertTrue(host.top() instanceof SettingsAPP);
        assertEquals("GA_1.9", summary(host, host.app.getString(R.string.firmware_version)));
        assertTrue(Help.getPref().getBoolean(host.app.getString(R.string.dont_show_update_info_again), false));
        up(host);
        open(host, "action_app_settings");
        assertTrue(host.top() instanceof SettingsAPP);
    }

    @Test
    public void resetDongleAfterItsConfirmationSendsTheResetAndDisconnects() {
        AppHost host = open(start("GA_2.0", true), "action_app_settings");
        item(host, "reset_dongle");
        // The negative button of the confirmation is the one that sends the reset I-01-02|6 and
        // drops the connection.
        press(host, DialogInterface.BUTTON_NEGATIVE);

        assertTrue(host.module.received.contains("I-01-02|6|E"));
        assertFalse(host.service.isConnected());
    }

    @Test
    public void autoConnectWritesThePhonesMacThenIsSwitchedOff() {
        // Each two characters of the phone's address are sent as one number, first character in
        // the high byte: "A1" → 65 × 256 + 49 = 16689.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("A1:B2:C3:D4:E5:F6");
        AppHost host = open(start("GA_2.0", true), "action_bluetooth");
        assertTrue(host.module.received.contains("I-03-01|021|E"));
        assertEquals("Disabled", summary(host, "auto_connect"));

        host.tap("Auto connect");
        host.tap("Enable");
        host.run(3000);
        // Settings 022 to 027 take the six character pairs in turn, then 021 = 1 switches auto
        // connect on.
        assertTrue(host.module.received.containsAll(Arrays.asList("I-03-02|022-16689|E", "I-03-02|023-16946|E",
                "I-03-02|024-17203|E", "I-03-02|025-17460|E", "I-03-02|026-17717|E", "I-03-02|027-17974|E",
                "I-03-02|021-00001|E")));
        // The address kept under settings_mac_adress is CarModule.MAC, not the phone's own
        // address.
        assertEquals(CarModule.MAC, Help.getPref().getString("settings_mac_adress", null));
        up(host);
        open(host, "action_bluetooth");
        assertEquals("Enabled", summary(host, "auto_connect"));

        host.tap("Auto connect");
        // Disable writes 021 = 0 and removes the stored address.
        host.tap("Disable");
        assertTrue(host.module.received.contains("I-03-02|021-00000|E"));
        assertFalse(Help.getPref().contains("settings_mac_adress"));
    }

    @Test
    public void aNewPairingPinIsSentAndTheModuleUnpaired() {
        AppHost host = open(start("GA_2.0", true), "action_bluetooth");
        host.tap("Pairing PIN");
        ((EditTextPreference) pref(host, "bt_pairing_pin")).getEditText().setText("4711");
        host.tap("OK");

        assertTrue(host.module.received.contains("I-01-01|4711|E"));
        assertEquals("4711", Help.getPref().getString("bt_pairing_pin", null));
        assertFalse(host.service.isConnected());

        // Tapping Remember PIN afterwards leaves an empty string stored as the PIN.
        host.tap("Remember PIN");
        assertEquals("", Help.getPref().getString("bt_pairing_pin", null));
    }

    @Test
    public void carSettingsReadTheModuleAndAChangeIsWrittenAndReadBack() {
        AppHost host = open(start("GA_2.0", true), "action_carsettings");
        // Opening car settings reads all 16 values, 000 to 015.
        for (int i = 0; i < 16; i++) {
            assertTrue(host.module.received.contains(String.format("I-03-03|%03d|E", i)));
        }
        assertEquals("Opel", summary(host, "car_company"));
        assertEquals("Not fitted", summary(host, "car_roof"));

        host.tap("Make");
        host.tap("Cadillac");
        host.run(500);
        assertEquals("Cadillac", summary(host, "car_company"));
        // Changing the make reloads the model list, whose first entry is then ATS.
        assertEquals("ATS", String.valueOf(((ListPreference) pref(host, "car_modell")).getEntries()[0]));
        host.tap("Year");
        host.tap("2015");
        // Tapping the roof item toggles it to fitted, which is written as 011 = 1.
        item(host, "car_roof");
        item(host, "number_electrical_windows");
        // Choosing 2 windows asks for an acceptance. After Accept, 008 = 1 is written and the
        // acceptance is recorded.
        host.tap("2");
        host.tap("Accept");
        // The make is written as 000 = 3 and the year 2015 as 002 = 02015.
        assertTrue(host.module.received.containsAll(Arrays.asList("I-03-04|000-00003|E", "I-03-04|002-02015|E",
                "I-03-04|011-00001|E", "I-03-04|008-00001|E")));
        assertTrue(HappyPreferences.hasAcceptedWindowAGB(host.app));
        assertEquals("Cadillac", Help.getPref().getString("car_company", null));

        up(host);
        open(host, "action_carsettings");
        assertEquals("Cadillac", summary(host, "car_company"));
        assertEquals("2015", summary(host, "car_year"));
        assertEquals("Fitted", summary(host, "car_roof"));
        assertEquals("ATS", String.valueOf(((ListPreference) pref(host, "car_modell")).getEntries()[0]));
    }

    @Test
    public void notConnectedWritingSaysSoAndKeepsThePreference() {
        // Not connected: each write only gives a toast, while the value is still stored.
        AppHost host = open(start("GA_2.0", false), "action_app_settings");
        host.tap("Units");
        host.tap("Imperial (mi, °F)");
        assertEquals(host.app.getString(R.string.saving_useless_when_not_connected), toast());
        assertEquals("1", Help.getPref().getString("UNIT_AS_STRING", null));
        item(host, "reset_dongle");
        // Resetting the dongle without a connection only shows "Not connected".
        assertEquals("Not connected", toast());

        up(host);
        open(host, "action_carsettings");
        // Just opening car settings while not connected shows the toast.
        assertEquals(host.app.getString(R.string.saving_useless_when_not_connected), toast());
        item(host, "car_roof");
        assertTrue(Help.getPref().getBoolean("car_roof", false));

        up(host);
        open(host, "action_bluetooth");
        host.tap("Pairing PIN");
        ((EditTextPreference) pref(host, "bt_pairing_pin")).getEditText().setText("4711");
        host.tap("OK");
        assertEquals("Not connected", toast());
        // A PIN entered while not connected is never sent.
        assertFalse(sent(host, "I-01-01"));
    }

    @Test
    public void aMacTheUserTypesIsSentByItsCharacterCodesAndABadOneSwitchesAutoConnectOff() {
        // With this phone address, Enable opens a dialog where the user types the MAC.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("02:00:00:00:00:00");
        AppHost host = open(start("GA_2.0", true), "action_bluetooth");
        host.tap("Auto connect");
        host.tap("Enable");
        // Case is kept and ':' and '-' are skipped, e.g. "a1" → 97 × 256 + 49 = 24881, while "B2"
        // gives the same 16946 as before.
        macInput().setText("a1:B2-c3:d4:e5:f6");
        press(host, DialogInterface.BUTTON_POSITIVE);
        host.run(3000);
        assertTrue(host.module.received.containsAll(Arrays.asList("I-03-02|022-24881|E", "I-03-02|023-16946|E",
                "I-03-02|024-25395|E", "I-03-02|027-26166|E", "I-03-02|021-00001|E")));

        host.module.received.clear();
        host.tap("Auto connect");
        host.tap("Enable");
        // The dialog opens prefilled with the text typed last time.
        assertEquals("a1:B2-c3:d4:e5:f6", macInput().getText().toString());
        // Without separators the input is rejected: an error toast is shown, 021 = 0 is written
        // and no address pair is sent.
        macInput().setText("A1B2C3D4E5F6");
        press(host, DialogInterface.BUTTON_POSITIVE);
        assertEquals(host.app.getString(R.string.get_bt_mac_error_info), toast());
        assertTrue(host.module.received.contains("I-03-02|021-00000|E"));
        assertFalse(sent(host, "I-03-02|022"));
    }

    private static EditText macInput() {
        // The text field is the first child of the dialog's custom view area.
        return (EditText) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.custom)).getChildAt(0);
    }

    @Test
    public void aPinNeedsFourToTwelveDigits() {
        AppHost host = open(start("GA_2.0", true), "action_bluetooth");
        SettingsBluetooth screen = (SettingsBluetooth) host.top();
        Preference pin = pref(host, "bt_pairing_pin");
        // Calling onPreferenceChange directly checks validation alone. Three digits give the short
        // toast and 13 digits the long toast.
        screen.onPreferenceChange(pin, "123");
        assertEquals(host.app.getString(R.string.app_settings_bt_pin_short), toast());
        screen.onPreferenceChange(pin, "1234567890123");
        assertEquals(host.app.getString(R.string.app_settings_bt_pin_long), toast());
        // "12a4" has a letter in it, so nothing is sent and the connection stays up.
        screen.onPreferenceChange(pin, "12a4");
        host.run(500);
        assertFalse(sent(host, "I-01-01"));
        assertTrue(host.service.isConnected());

        host.tap("Pairing PIN");
        ((EditTextPreference) pin).getEditText().setText("123456789012");
        host.tap("OK");
        assertTrue(host.module.received.contains("I-01-01|123456789012|E"));
    }

    @Test
    public void theModelSummaryAndListFollowTheMakeTheModuleReports() {
        AppHost host = open(start("GA_2.0", false), "action_carsettings");
        SettingsCar screen = (SettingsCar) host.top();
        // Each row holds a make, a model value and the expected model summary, fed in as answers
        // to request 303 for values 000 and 001.
        String[][] reads = {{"00002", "00002", "Regal"}, {"00003", "00003", "XTS"}, {"00001", "00005", "Cruze"},
                {"00000", "00009", "Zafira C"}};
        for (String[] read : reads) {
            screen.receiveRequested(303, "000-" + read[0]);
            screen.receiveRequested(303, "001-" + read[1]);
            host.run(100);
            assertEquals(read[2], summary(host, "car_modell"));
        }
        // A new make without a model value still changes the list, whose first entry becomes
        // Encore.
        screen.receiveRequested(303, "000-00002");
        host.run(100);
        assertEquals("Encore", String.valueOf(((ListPreference) pref(host, "car_modell")).getEntries()[0]));
    }
}
