/*
 * Drives the whole app through AppHost. Each test starts it with a module firmware and connects.
 * It then opens a hidden screen by tapping an app settings entry a fixed number of times and
 * clears the frames the module has received. After tapping controls, it checks the exact sequence
 * of frames the module got. The tall screen qualifier gives lists enough room to create rows for
 * their entries, so tap can find them by their text.
 */
package com.dorritec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.speech.RecognizerIntent;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.dorritec.activities.DebuggerActivity;
import com.soltalio.dorritec.common.activities.HappyPreferenceActivity;
import com.soltalio.dorritec.common.data.DorriTecSendMessage;
import com.dorritec.settings.PersonalCarSettings;
import com.dorritec.settings.carconfig.CarConfigActivity;
import com.dorritec.settings.carconfig.SpeechSignalConfigActivity;
import com.dorritec.settings.carconfig.SportModusConfigActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;

/** The hidden car configuration (six taps on the firmware in app settings) and the debugger. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2400dp")
public class CarConfigTest {

    /**
     * Set by openHidden in each test; AppHost.start ends the previous test's host before making a
     * new one.
     */
    private AppHost host;

    /** Starts, connects, opens app settings and taps its entry this many times. */
    private void openHidden(String entry, int taps) {
        host = AppHost.start("GA_2.0");
        host.connect();
        host.menu("action_app_settings");
        host.run(1500);
        for (int i = 0; i < taps; i++) {
            host.tap(entry);
        }
        // Removes the frames sent while connecting and opening screens, so later checks see only
        // the frames the test itself causes.
        host.module.received.clear();
    }

    private void openCarConfig(String screen) {
        openHidden("Module firmware", 6);
        // Six taps on the firmware entry must have opened the car configuration.
        assertTrue(host.top() instanceof CarConfigActivity);
        host.tap(screen);
    }

    /** Taps (and picks an entry of a list), waits for the frames to go out and checks them. */
    private void sends(String[] taps, String... frames) {
        host.module.received.clear();
        for (String tap : taps) {
            host.tap(tap);
        }
        expect(frames);
    }

    /** Waits for these frames (600 ms apart) and checks that the module received just them. */
    private void expect(String... frames) {
        // The wait is 600 ms per frame plus 600 ms; for example the five factory frames get 3600
        // ms.
        host.run(600L * frames.length + 600);
        // This is list equality, so order and count must match; a repeated or extra frame fails
        // the test.
        assertEquals(Arrays.asList(frames), host.module.received);
    }

    /** A configuration frame of eight bytes, sent twice. */
    private void sendsTwice(String[] taps, String bytes) {
        // Configuration frames go to group 05, service 01, with the eight bytes as decimals.
        String frame = "I-05-01|" + bytes + "|E";
        sends(taps, frame, frame);
    }

    /**
     * Wraps the taps in an array so they can go before the frames varargs.
     */
    private static String[] taps(String... taps) {
        return taps;
    }

    @Test
    public void carSettingsSendTheirConfigurationFrames() {
        openCarConfig("Vehicle settings");
        // Each row gives the screen, the preference, the entry to pick and the eight bytes
        // expected.
        String[][] screens = {
                {"Climate and air", "Climate zones at start", "Two zones", "003-042-006-002-000-000-000-002"},
                {"Comfort settings", "Rear wiper in reverse gear", "On", "003-040-003-002-000-000-000-001"},
                {"Park assistant", "Park assistant", "Off", "003-048-002-002-000-000-000-000"},
                {"Way-to-the-car lights", "Lights on duration", "60 seconds", "003-040-005-002-000-000-000-002"},
                {"Electric locking and unlocking", "Unlock automatically", "Driver door only", "003-044-003-002-000-000-000-001"},
                {"Locking and remote control", "Personal settings per key", "On", "003-041-006-002-000-000-000-001"}};
        for (String[] s : screens) {
            host.tap(s[0]);
            sendsTwice(taps(s[1], s[2]), s[3]);
            // Back leaves the sub screen; the following run lets AppHost close it and resume the
            // vehicle settings.
            host.top().onBackPressed();
            host.run(500);
        }
        // Confirming factory settings sends five frames, each only once, with second byte 043 to
        // 047.
        sends(taps("Factory settings", "Yes"), "I-05-01|000-043-001-002-000-000-000-000|E",
                "I-05-01|000-044-001-002-000-000-000-000|E", "I-05-01|000-045-001-002-000-000-000-000|E",
                "I-05-01|000-046-001-002-000-000-000-000|E", "I-05-01|000-047-001-002-000-000-000-000|E");
    }

    @Test
    public void sportModeSendsEngineLightsAndTheWheelSteeringDampingFrame() {
        openCarConfig("Sport mode");
        assertTrue(host.top() instanceof SportModusConfigActivity);
        // Damping and steering send a single value to service 03, twice, instead of eight bytes.
        sends(taps("Sport damping"), "I-05-03|112|E", "I-05-03|112|E");
        sends(taps("Sport steering wheel"), "I-05-03|212|E", "I-05-03|212|E");
        sendsTwice(taps("Sport engine response"), "003-040-009-002-000-000-000-001");
        sendsTwice(taps("Red instrument lights"), "003-043-003-002-000-000-000-001");
    }

    @Test
    public void speechSignalSendsLanguageWithTheOtherListsEntry() {
        openCarConfig("Language and signal volume");
        assertTrue(host.top() instanceof SpeechSignalConfigActivity);
        // the volume list is untouched: its shown entry (the first) goes with the language
        sends(taps("Language", "German"), "I-05-02|01-0|E", "I-05-02|01-0|E");
        // After the language was set to German (01), picking High sends volume 2 together with it.
        sends(taps("Signal volume", "High"), "I-05-02|01-2|E", "I-05-02|01-2|E");
    }

    @Test
    public void personalCarSettingsWriteEightHexBytesAndShowTheAnswer() {
        openCarConfig("Personal car settings");
        assertTrue(host.top() instanceof PersonalCarSettings);
        // Opening the screen requests the settings with I-01-00; contains is used because other
        // frames may go out too.
        assertTrue(host.module.received.contains("I-01-00|0|E"));
        int[] fields = {R.id.editText1, R.id.editText2, R.id.editText3, R.id.editText4};
        String[] bytes = {"3", "2a", "FF", "10"};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) host.top().findViewById(fields[i])).setText(bytes[i]);
        }
        // The four fields fill the first four bytes and the rest show 00; "3" is shown as 03,
        // while "2a" keeps its case.
        assertEquals("03-2a-FF-10-00-00-00-00", ((TextView) host.top().findViewById(R.id.sendText)).getText().toString());
        // Sent once as decimals: 3 becomes 003, 2a becomes 042, FF becomes 255, 10 becomes 016.
        sends(taps("Send"), "I-05-01|003-042-255-016-000-000-000-000|E");

        // A frame starting with O must not replace the answer; only the A-05-01 answer's text, OK,
        // is expected.
        host.module.send("O-05-01|not asked|E");
        host.module.send("A-05-01|OK|E");
        host.run(500);
        assertEquals("OK",
                ((TextView) host.top().findViewById(R.id.car_personal__settings_answer)).getText().toString());
    }

    @Test
    public void debuggerSendsFromItsPickersTesterAndShowsTheAnswer() {
        // Thirteen taps on the app version open the debugger instead.
        openHidden("App version", 13);
        assertTrue(host.top() instanceof DebuggerActivity);

        ((NumberPicker) host.top().findViewById(R.id.debugger_group_selector)).setValue(2);
        ((NumberPicker) host.top().findViewById(R.id.debugger_service_selector)).setValue(12);
        ((EditText) host.top().findViewById(R.id.debugger_editText)).setText(" 2-Hello ");
        // Group 2 and service 12 from the pickers, with the spaces around the text dropped; tester
        // present sends 3 and tester away sends 0.
        sends(taps("Send", "Tester present", "Tester away"),
                "I-02-12|2-Hello|E", "I-02-00|3|E", "I-02-00|0|E");

        host.module.send("A-03-01|006-00001|E");
        host.run(500);
        // The answer is expected to be shown as "OA-3-1", with the leading zeros of group and
        // service removed.
        assertEquals("OA-3-1|006-00001|E", ((TextView) host.top().findViewById(R.id.debugger_Text)).getText().toString());

        host.tap("Start voice control");
        ShadowSpeechRecognizer listening = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, listening.getLastRecognizerIntent().getAction());
        // nothing understood: the service's listener tells the car
        host.module.received.clear();
        // 7 is SpeechRecognizer.ERROR_NO_MATCH.
        listening.triggerOnError(7);
        expect("I-02-16|15-050-001-128-010|E");

        // the car's call button starts listening, and again once the listening has ended
        for (int press = 0; press < 2; press++) {
            host.module.received.clear();
            host.module.send("O-00-50|00-06|E");
            host.run(1000);
            // Listening start is reported as 1-1 and its end as 1-0; the loop checks that a second
            // press works after the first listening has ended.
            assertTrue(host.module.received.contains("I-02-12|1-1|E"));
            listening.triggerOnError(7);
            host.run(500);
            assertTrue(host.module.received.contains("I-02-12|1-0|E"));
        }
    }

    /** updateConfigurationWithoutResponse: eight hex bytes become eight decimals; anything else goes as it is. */
    @Test
    public void hexBytesToTheFrame() {
        openCarConfig("Vehicle settings");
        HappyPreferenceActivity screen = (HappyPreferenceActivity) host.top();
        host.module.received.clear();
        // Hex pairs become three-digit decimals in either case: 0A gives 010, 7F gives 127, 80
        // gives 128, ab gives 171.
        screen.updateConfigurationWithoutResponse(new ArrayList<>(Arrays.asList(
                new DorriTecSendMessage(5, 1, "0A-FF-00-01-10-20-7F-80"), new DorriTecSendMessage(5, 1, "ab-cd-ef-00-00-00-00-09"))));
        expect("I-05-01|010-255-000-001-016-032-127-128|E", "I-05-01|171-205-239-000-000-000-000-009|E");
        // one value of another length: the whole list goes unconverted
        host.module.received.clear();
        screen.updateConfigurationWithoutResponse(new ArrayList<>(Arrays.asList(
                new DorriTecSendMessage(5, 1, "0A-FF-00-01-10-20-7F-80"), new DorriTecSendMessage(5, 3, "211"))));
        expect("I-05-01|0A-FF-00-01-10-20-7F-80|E", "I-05-03|211|E");

        // Once disconnected, confirming factory settings must send nothing and show no progress
        // dialog.
        host.service.disconnect();
        host.run(500);
        sends(taps("Factory settings", "Yes"));
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }
}
