package com.dorritec.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioRecord;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dorritec.AppHost;
import com.dorritec.HappyPreferences;
import com.dorritec.R;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

/** The light show from sound (FFTActivity) and its settings, started from the main menu. */
@RunWith(RobolectricTestRunner.class)
public class LightShowTest {

    /** FFT bins (256 points at 44.1 kHz) in the bands that the show listens to. */
    static final int BASS = 0, MID = 2, HIGH = 10;
    /** The frames of the default selection: bass, mid and high lights. */
    static final String BASS_LIGHTS = "I-02-02|001101100000|E", MID_LIGHTS = "I-02-02|000010001111|E",
            HIGH_LIGHTS = "I-02-02|000000010000|E", ALL_OFF = "I-02-02|000000000000|E";

    /**
     * The microphone: it hears the 256-sample blocks queued by hear(), then silence, one block
     * each 6 ms of the app's clock (44.1 kHz). A failing one answers each read with an error.
     */
    static final class Microphone implements ShadowAudioRecord.AudioRecordSource {
        private final Deque<double[]> blocks = new ArrayDeque<>();
        private long due;
        /** The recorder that read last, and the number of reads. */
        volatile AudioRecord record;
        volatile int reads;
        boolean failing;

        Microphone() {
            ShadowAudioRecord.setSourceProvider(record -> {
                this.record = record;
                return this;
            });
        }

        /** n blocks of a cosine at an FFT bin (0: a constant level) with an amplitude of 0..1. */
        synchronized void hear(int n, int bin, double amplitude) {
            for (int i = 0; i < n; i++) {
                blocks.add(new double[]{bin, amplitude});
            }
        }

        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
            try {
                while (SystemClock.uptimeMillis() < due) {
                    Thread.sleep(1);
                }
            } catch (InterruptedException e) {
                // the recording was ended
            }
            double[] block;
            synchronized (this) {
                due = SystemClock.uptimeMillis() + 6;
                block = blocks.isEmpty() ? new double[]{0, 0} : blocks.poll();
            }
            reads++;
            if (failing) {
                return AudioRecord.ERROR_INVALID_OPERATION;
            }
            for (int i = 0; i < size; i++) {
                data[offset + i] = (short) (block[1] * 32767 * Math.cos(2 * Math.PI * block[0] * i / 256));
            }
            return size;
        }
    }

    private AppHost host;
    private FFTActivity show;

    private void openLightShow() {
        host = AppHost.start("GA_2.0");
        host.connect();
        host.tap("Fun");
        host.tap("Light show");
        show = (FFTActivity) host.top();
    }

    private List<String> framesFrom(int mark) {
        return host.module.received.subList(mark, host.module.received.size());
    }

    /** Runs the app until the module received this frame (frames come in real time). */
    private void assertSent(String frame) {
        for (int t = 0; t < 5000 && !host.module.received.contains(frame); t += 100) {
            host.run(100);
        }
        assertTrue(frame, host.module.received.contains(frame));
    }

    /** Runs the app until the latest light frame is this one. */
    private void assertLights(String frame) {
        for (int t = 0; t < 5000 && !frame.equals(latestLights()); t += 100) {
            host.run(100);
        }
        assertEquals(frame, latestLights());
    }

    private String latestLights() {
        String last = null;
        for (String frame : host.module.received) {
            last = frame.startsWith("I-02-02|") ? frame : last;
        }
        return last;
    }

    private final boolean[][] selection = new boolean[3][];

    /** The selection is kept in one array for the app's life (here: all tests); each test leaves it as found. */
    @Before
    public void keepSelection() {
        for (int i = 0; i < 3; i++) {
            selection[i] = HappyPreferences.getLightSelection(RuntimeEnvironment.getApplication())[i].clone();
        }
    }

    @After
    public void restoreSelectionAndUnplugMicrophone() {
        for (int i = 0; i < 3; i++) {
            System.arraycopy(selection[i], 0, HappyPreferences.getLightSelection(RuntimeEnvironment.getApplication())[i], 0, selection[i].length);
        }
        ShadowAudioRecord.clearSource();
        if (show != null && show.recordTask != null) {
            show.started = false; // ends the recording loop, which would hold up the next test's
            show.recordTask.cancel(true); // and its wait for the clock
        }
    }

    @Test
    public void aTapListensAndTheHighBandSwitchesItsLightsAndDrawsItsBar() {
        openLightShow();
        assertTrue(host.module.received.contains("I-01-00|0|E"));

        new Microphone().hear(500, HIGH, 0.5);
        host.tap("fft_view");

        // the latest picture: bar i and its threshold line are its rectangles 2i and 2i+1 of 18
        ShadowCanvas bars = shadowOf(show.canvasDisplaySpectrum);
        for (int t = 0; t < 5000 && bars.getRectPaintHistoryCount() < 18; t += 100) {
            host.run(100);
        }
        int last = bars.getRectPaintHistoryCount() - 18;
        assertTrue(last >= 0);
        assertTrue(bars.getDrawnRect(last + 10).top < bars.getDrawnRect(last + 10).bottom - 1);
        assertEquals(bars.getDrawnRect(last + 14).bottom, bars.getDrawnRect(last + 14).top, 1.5);
        assertSent(HIGH_LIGHTS);

        host.tap("fft_view");
        assertEquals(View.VISIBLE, show.findViewById(R.id.play_view).getVisibility());
        host.top().onBackPressed();
        assertSent("I-02-00|0|E");
        List<String> frames = host.module.received;
        assertTrue(frames.lastIndexOf("I-01-00|1|E") > frames.lastIndexOf("I-01-00|0|E"));
    }

    @Test
    public void theSettingsMoveALightToAnotherBandAndTheShowFollows() throws Exception {
        openLightShow();
        host.menu("fft_setting_threshold");
        RecyclerView list = host.top().findViewById(R.id.light_list_view);
        View highBeam = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            if ("High beam".equals(((TextView) list.getChildAt(i).findViewById(R.id.light_title)).getText().toString())) {
                highBeam = list.getChildAt(i);
            }
        }
        assertTrue(((CheckBox) highBeam.findViewById(R.id.mid)).isChecked());
        highBeam.findViewById(R.id.high).performClick();
        host.run(500);
        assertFalse(((CheckBox) highBeam.findViewById(R.id.mid)).isChecked());
        JSONArray kept = new JSONArray(PreferenceManager.getDefaultSharedPreferences(host.app)
                .getString("normalLightSelection", null));
        assertFalse(kept.getJSONArray(1).getBoolean(4));
        assertTrue(kept.getJSONArray(2).getBoolean(4));
        host.top().onBackPressed();
        host.run(500);

        new Microphone().hear(20, HIGH, 0.5);
        host.tap("fft_view");
        // the high band: the centre brake light and now the high beam
        assertSent("I-02-02|000010010000|E");
    }

    @Test
    public void eachBandSwitchesItsOwnLightsOnlyOnChange() {
        openLightShow();
        Microphone microphone = new Microphone();
        host.tap("fft_view");
        microphone.hear(40, HIGH, 0.5);
        microphone.hear(20, BASS, 0.25);
        microphone.hear(20, MID, 0.5);
        assertSent(MID_LIGHTS);
        assertLights(ALL_OFF);

        List<String> frames = host.module.received;
        assertEquals(1, frames.stream().filter(HIGH_LIGHTS::equals).count());
        assertTrue(frames.contains(BASS_LIGHTS));
    }

    @Test
    public void aBandLightsAboveHalfItsThresholdWhichRisesWithItsPeaks() {
        openLightShow();
        Microphone microphone = new Microphone();
        host.tap("fft_view");
        microphone.hear(20, MID, 0.03);
        assertLights(ALL_OFF);
        host.run(500);
        assertEquals(ALL_OFF, latestLights());

        microphone.hear(20, MID, 0.5);
        assertSent(MID_LIGHTS);
        assertLights(ALL_OFF);

        int mark = host.module.received.size();
        microphone.hear(20, MID, 0.15);
        host.run(1000);
        assertFalse(framesFrom(mark).contains(MID_LIGHTS));

        microphone.hear(20, HIGH, 0.5);
        assertSent(HIGH_LIGHTS);
        assertLights(ALL_OFF);
        mark = host.module.received.size();
        microphone.hear(20, HIGH, 0.15);
        host.run(1000);
        assertFalse(framesFrom(mark).contains(HIGH_LIGHTS));
    }

    @Test
    public void stoppingReleasesTheMicrophoneAndAQuickRestartListens() throws InterruptedException {
        openLightShow();
        Microphone microphone = new Microphone();
        host.tap("fft_view");
        AudioRecord first = microphone.record;
        View view = show.findViewById(R.id.fft_view);
        view.performClick();
        // the loop ends at its next read, and the user taps again well within half a second
        for (int t = 0; t < 100 && first.getState() != AudioRecord.STATE_UNINITIALIZED; t++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(1));
            Thread.sleep(10);
        }
        assertEquals(AudioRecord.STATE_UNINITIALIZED, first.getState());
        view.performClick();
        host.run(1000);
        microphone.hear(20, HIGH, 0.5);
        assertSent(HIGH_LIGHTS);
    }

    @Test
    public void aMicrophoneThatCannotRecordEndsTheListening() {
        openLightShow();
        Microphone microphone = new Microphone();
        microphone.failing = true;
        host.tap("fft_view");
        host.run(500);
        assertEquals(1, microphone.reads);
        assertEquals(AudioRecord.STATE_UNINITIALIZED, microphone.record.getState());
    }
}
