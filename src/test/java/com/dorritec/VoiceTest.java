/*
 * Tests voice control by writing the speech preferences, starting the app connected, and then
 * listening through the main menu's microphone item, through enableSpeechRecognition or through a
 * call-button frame from the module. Robolectric's recognizer shadow receives transcriptions
 * through host.hear, and the tests compare the I-02 frames the module received, the toasts shown
 * and the screen in front. The preferences are committed before AppHost.start, and start() then
 * clears the received frames so only those caused by the test remain.
 */
package com.dorritec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.widget.Toast;

import com.dorritec.activities.Cockpit;
import com.dorritec.activities.ErrorCodes;
import com.dorritec.activities.FFTActivity;
import com.dorritec.activities.LightPiano;
import com.dorritec.activities.MainMenu;
import com.dorritec.settings.SettingsSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Voice control: its settings, listening from the main menu's microphone and from the car's call
 * button, and the words heard turned into frames and screens. The recognizer is Robolectric's.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {

    /**
     * The frame sent when the words match no command or the recognizer reports an error, as the
     * last test checks.
     */
    private static final String NOT_UNDERSTOOD = "I-02-16|15-050-001-128-010|E";

    private AppHost host;

    /** Starts with a speech recognizer installed, connects, and optionally sets the voice settings. */
    private void start(boolean recognition, boolean callButton) {
        // commit() writes synchronously, so the settings are stored before the app starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("setting_speech_recognition", recognition)
                .putBoolean("setting_speech_recognition_accept_call_button", callButton).commit();
        host = AppHost.start("GA_2.0");
        host.connect();
        assertTrue(host.service.isConnected());
        // Drops the frames sent while connecting so each test sees only its own.
        host.module.received.clear();
    }

    private boolean microphoneShown() {
        return shadowOf(host.top()).getOptionsMenu().findItem(R.id.action_speech_regocnition).isVisible();
    }

    private static SpeechRecognizer recognizer() {
        // The recognizer most recently created, so after it is recreated the tests see the new
        // one.
        return ShadowSpeechRecognizer.getLatestSpeechRecognizer();
    }

    /** The recognizer hears these candidate transcriptions. */
    private void hear(String... words) {
        // host.hear delivers the words as recognition results; 500 ms then lets the app send its
        // answering frames.
        host.hear(words);
        host.run(500);
    }

    /** Listens as the microphone item does, hears the words, and gives the frames the module received. */
    private List<String> say(String... words) {
        // Clears earlier frames, starts listening as the microphone item does, and gives it 300 ms
        // before the words arrive.
        host.module.received.clear();
        host.service.enableSpeechRecognition();
        host.run(300);
        hear(words);
        return frames();
    }

    /** The frames of group 02 that the module received. */
    private List<String> frames() {
        List<String> frames = new ArrayList<>(host.module.received);
        // Only frames beginning with I-02- are kept; all others are removed from the copy.
        frames.removeIf(frame -> !frame.startsWith("I-02-"));
        return frames;
    }

    private static List<String> twice(String frame) {
        // Several commands are expected to reach the module twice in a row.
        return Arrays.asList(frame, frame);
    }

    @Test
    public void settingsTurnRecognitionOnAndOffWithTheMicrophoneItem() {
        start(false, false);
        // With recognition off the microphone item is hidden.
        assertFalse(microphoneShown());

        host.menu("action_speech");
        assertTrue(host.top() instanceof SettingsSpeech);
        host.tap("Voice control");
        // Each tap switches its preference on, as the next two asserts read back.
        host.tap("Start with the call button");
        assertTrue(Help.getPref().getBoolean("setting_speech_recognition", false));
        assertTrue(Help.getPref().getBoolean("setting_speech_recognition_accept_call_button", false));
        // Turning voice control on creates a recognizer; it is kept to check that switching off
        // destroys it.
        SpeechRecognizer prepared = recognizer();
        assertNotNull(prepared);
        host.top().onBackPressed();
        host.run(500);
        assertTrue(host.top() instanceof MainMenu);
        assertTrue(microphoneShown());

        host.menu("action_speech");
        host.tap("Voice control");
        assertFalse(Help.getPref().getBoolean("setting_speech_recognition", true));
        assertTrue(shadowOf(prepared).isDestroyed());
        host.top().onBackPressed();
        host.run(500);
        // Back on the main menu, the microphone item is hidden again.
        assertFalse(microphoneShown());
        // off: the call button is not heard any more
        host.module.send("O-00-50|00-06|E");
        host.run(1000);
        assertEquals(Arrays.asList(), frames());
    }

    @Test
    public void microphoneItemListensAndTheWordsOpenTheWindows() {
        start(true, false);
        assertTrue(microphoneShown());
        host.menu("action_speech_regocnition");

        Intent listening = shadowOf(recognizer()).getLastRecognizerIntent();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, listening.getAction());
        // The listening intent asks for free-form recognition.
        assertEquals(RecognizerIntent.LANGUAGE_MODEL_FREE_FORM, listening.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL));
        hear("Open the window");
        assertEquals(twice("I-02-06|011113333|E"), frames());
        // The window command is sent twice, and the toast lists the candidates heard.
        assertEquals("[Open the window]", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void callButtonAsksTheCarListensAndAnswers() {
        start(true, true);
        host.module.send("O-00-50|00-06|E");
        host.run(1500);
        // The call button sends one 1-1 frame, then "Speak now" twice, and starts the recognizer.
        assertEquals(Arrays.asList("I-02-12|1-1|E", "I-02-12|2-Speak now|E", "I-02-12|2-Speak now|E"), frames());
        assertNotNull(shadowOf(recognizer()).getLastRecognizerIntent());

        // pressed again while listening: nothing new
        host.module.received.clear();
        host.module.send("O-00-50|00-06|E");
        host.run(1000);
        assertEquals(Arrays.asList(), frames());

        hear("radio on");
        // After "radio on" the app sends 1-0, the radio frame, then 1-0 again.
        assertEquals(Arrays.asList("I-02-12|1-0|E", "I-02-14|0-1|E", "I-02-12|1-0|E"), frames());
    }

    @Test
    public void callButtonIsHeardOnlyWithItsValueAndItsSetting() {
        start(true, true);
        host.module.send("O-00-50|00-05|E");
        host.run(1000);
        // Only 00-06 starts listening; 00-05 sends nothing.
        assertEquals(Arrays.asList(), frames());

        host.menu("action_speech");
        // Turning the call-button setting off makes 00-06 send nothing too.
        host.tap("Start with the call button");
        host.top().onBackPressed();
        host.run(500);
        host.module.send("O-00-50|00-06|E");
        host.run(1000);
        assertEquals(Arrays.asList(), frames());
    }

    @Test
    public void toastShowsTheMicrophoneWhileListening() {
        start(true, false);
        host.menu("action_speech_regocnition");
        // Counts the toasts so the next check sees exactly one new one.
        int shown = ShadowToast.shownToastCount();

        // Ready-for-speech shows a short toast whose view holds the microphone icon.
        shadowOf(recognizer()).triggerOnReadyForSpeech(new Bundle());
        assertEquals(shown + 1, ShadowToast.shownToastCount());
        Toast toast = ShadowToast.getLatestToast();
        assertNotNull(toast.getView().findViewById(R.id.ic_microphone));
        assertEquals(Toast.LENGTH_SHORT, toast.getDuration());
    }

    @Test
    public void windowWordsPickTheWindows() {
        start(true, false);
        // Side and direction words pick which windows move, giving a different frame per phrase,
        // each sent twice.
        assertEquals(twice("I-02-06|011114444|E"), say("close the window"));
        assertEquals(twice("I-02-06|011113535|E"), say("open the left window"));
        assertEquals(twice("I-02-06|011115353|E"), say("window right down"));
        assertEquals(twice("I-02-06|011113355|E"), say("open front windows"));
        assertEquals(twice("I-02-06|011115355|E"), say("open front window right"));
        assertEquals(twice("I-02-06|011115553|E"), say("open back right window"));
        // open and close: nothing
        assertEquals(Arrays.asList(), say("open window", "close window"));
    }

    @Test
    public void wordsSendTheirFrames() {
        start(true, false);
        // One phrase can give several frames in order, while contradicting candidates such as
        // "radio on" and "radio off" give none.
        assertEquals(Arrays.asList("I-02-11|0-1|E", "I-02-05|0-4|E"), say("parking"));
        assertEquals(Arrays.asList("I-02-14|0-0|E"), say("music off"));
        assertEquals(Arrays.asList(), say("radio on", "radio off"));
        assertEquals(Arrays.asList("I-02-15|0-001-001-000-000|E", "I-02-15|0-000-000-000-000|E", "I-02-05|0-2|E"),
                say("air condition"));
        assertEquals(Arrays.asList("I-02-04|09|E"), say("open the car"));
        assertEquals(Arrays.asList("I-02-04|01|E"), say("close the car"));
        assertEquals(Arrays.asList("I-02-04|04|E"), say("open the trunk"));
    }

    @Test
    public void wordsOpenTheirScreens() {
        start(true, false);
        List<Class<? extends Activity>> screens = new ArrayList<>();
        // Each phrase opens its screen; the class in front after each say() is recorded.
        for (String words : new String[] {"cockpit", "maintenance", "happy sound", "piano"}) {
            say(words);
            screens.add(host.top().getClass());
        }
        assertEquals(Arrays.asList(Cockpit.class, ErrorCodes.class, FFTActivity.class, LightPiano.class), screens);
    }

    @Test
    public void unknownWordsAndErrorsAreNotUnderstood() {
        start(true, true);
        assertEquals(Arrays.asList(NOT_UNDERSTOOD), say("hello"));
        // "window" and "happy" on their own are not understood.
        assertEquals(Arrays.asList(NOT_UNDERSTOOD), say("window"));
        assertEquals(Arrays.asList(NOT_UNDERSTOOD), say("happy"));

        host.module.send("O-00-50|00-06|E");
        host.run(1500);
        host.module.received.clear();
        // A recognizer error while listening from the call button sends 1-0, the not-understood
        // frame, then 1-0.
        shadowOf(recognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        host.run(1000);
        assertEquals(Arrays.asList("I-02-12|1-0|E", NOT_UNDERSTOOD, "I-02-12|1-0|E"), frames());
    }
}
