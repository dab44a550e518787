/*
 * Tests the Fun screens: dimmable lights, the instrument-cluster message and the acceleration
 * timer in km/h and mph. Tests start through `startAtFun`, use helpers that touch seekbars or pick
 * a range in the action-bar spinner, and feed speed as `O-03-06` frames. The timer flow that
 * `drive` checks is a hold at the start speed, a run through the range and an end state showing
 * "Again". Best times go to the "top_speed" preferences file, under keys named by range, with an
 * `m_` prefix for mph. The tests read that file to check what was stored.
 */
package com.dorritec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorritec.activities.CarPerformance;
import com.dorritec.activities.DimmableLightsActivity;
import com.dorritec.activities.IpcMessageActivity;
import com.dorritec.activities.MuricaCarPerformance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Fun, from the main menu: dimmable lights, cluster message and the acceleration timer. */
@RunWith(RobolectricTestRunner.class)
public class FunTest {

    private static AppHost startAtFun(boolean connect) {
        AppHost host = AppHost.start("GA_2.0");
        if (connect) {
            host.connect();
        }
        host.tap("Fun");
        return host;
    }

    /** The frames the module received from the first occurrence of this one on, firmware requests aside. */
    private static List<String> framesFrom(AppHost host, String first) {
        List<String> received = new ArrayList<>(host.module.received);
        // Firmware requests can arrive at any time, so they are removed before locating the first
        // frame.
        received.removeIf(frame -> frame.startsWith("I-03-05"));
        // If `first` was never received, `indexOf` returns −1 and `subList` throws.
        return received.subList(received.indexOf(first), received.size());
    }

    private static String text(AppHost host, int id) {
        return ((TextView) host.top().findViewById(id)).getText().toString();
    }

    private static boolean shown(AppHost host, int id) {
        return host.top().findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** A finger's touch on the bar at this share of its track. */
    private static void touch(AppHost host, int id, int percent) {
        SeekBar bar = host.top().findViewById(id);
        // Places x inside the track, between the paddings. On a 200 px bar with 10 px padding each
        // side, 45 % gives 10 + 180·0.45 = 91.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * percent / 100f;
        long now = SystemClock.uptimeMillis();
        // Down then up at the same point, like a tap, moves the thumb to that position.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, x, bar.getHeight() / 2f, 0);
            bar.dispatchTouchEvent(event);
            event.recycle();
        }
        host.run(300);
    }

    /** The range list in the timer's action bar. */
    private static Spinner ranges(View view) {
        // A depth-first search that returns the first `Spinner` found, or null. `pickRange` would
        // then throw.
        if (view instanceof Spinner) {
            return (Spinner) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Spinner found = ranges(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void pickRange(AppHost host, int position) {
        ranges(host.top().getWindow().getDecorView()).setSelection(position);
        // The 500 ms wait lets the screen take in the new range before speeds arrive.
        host.run(500);
    }

    private static void speed(AppHost host, int value, long millis) {
        host.module.send("O-03-06|" + value + "|E");
        host.run(millis);
    }

    private static SharedPreferences records() {
        // Best times and dates are stored in this private file, not in the default preferences.
        return RuntimeEnvironment.getApplication().getSharedPreferences("top_speed", Context.MODE_PRIVATE);
    }

    /** Stands still for the hold phase, then drives through the range; returns the time shown. */
    private static String drive(AppHost host, int from, int between, int to) {
        // Held at the start speed for 1.5 s, the screen tells the driver the timer is ready.
        speed(host, from, 1500);
        assertEquals(host.app.getString(R.string.performance_set), text(host, R.id.performance_infoText));
        // Once speed leaves the start, the run is timed and can be cancelled.
        speed(host, between, 1000);
        assertTrue(shown(host, R.id.performance_button));
        assertEquals("Cancel", text(host, R.id.performance_button));
        // Reaching the end speed stops the timer and offers a new run.
        speed(host, to, 500);
        assertEquals("Again", text(host, R.id.performance_button));
        return text(host, R.id.performance_actTime);
    }

    @Test
    public void dimmableLightsSendEachLightsLevelWhileTheTesterIsPresent() {
        AppHost host = startAtFun(true);
        host.tap("Dimmable lights");
        assertTrue(host.top() instanceof DimmableLightsActivity);
        touch(host, R.id.dimmable_lights_daylight_seekBar, 7);
        touch(host, R.id.dimmable_lights_low_beam_seekBar, 100);
        touch(host, R.id.dimmable_lights_backlight_seekBar, 45);
        touch(host, R.id.dimmable_lights_cornering_lights_seekBar, 60);
        host.top().onBackPressed();
        host.run(500);

        // Each level is sent twice in a frame, so 7 % gives `02007007`. Frames go out in touch
        // order: daylight 02, low beam 01, back light 03, cornering 04. They are bracketed by the
        // tester session starting (3) and ending (0).
        assertEquals(Arrays.asList("I-02-00|3|E", "I-02-03|02007007|E", "I-02-03|01100100|E",
                "I-02-03|03045045|E", "I-02-03|04060060|E", "I-02-00|0|E"), framesFrom(host, "I-02-00|3|E"));
    }

    @Test
    public void clusterMessageShowsTheTextAndDeletesIt() {
        AppHost host = startAtFun(true);
        host.tap("Cockpit message");
        assertTrue(host.top() instanceof IpcMessageActivity);
        int before = host.module.received.size();
        ((EditText) host.top().findViewById(R.id.ipc_editText)).setText("  ");
        host.tap("Show message");
        assertEquals(host.app.getString(R.string.no_message), ShadowToast.getTextOfLatestToast());
        // A message of only spaces is refused with a toast, and no frame is sent.
        assertEquals(before, host.module.received.size());

        ((EditText) host.top().findViewById(R.id.ipc_editText)).setText("Hallo Welt");
        host.tap("Show message");
        host.tap("Delete message");

        // Showing sends a switch-on frame and then the text, and deleting sends `1-0`.
        assertEquals(Arrays.asList("I-02-12|1-1|E", "I-02-12|2-Hallo Welt|E", "I-02-12|1-0|E"),
                framesFrom(host, "I-02-12|1-1|E"));
    }

    @Test
    public void metricTimerTimesTheRangeAndStoresTheFirstRecord() {
        AppHost host = startAtFun(true);
        host.tap("Acceleration timer");
        assertTrue(host.top() instanceof CarPerformance);
        // Position 1 is the 0–100 km/h range, which matches the stored key `top_speed_0_100`.
        pickRange(host, 1);
        host.module.send("O-02-00|2500|E");
        host.module.send("O-02-10|200|E");
        String time = drive(host, 0, 60, 100);

        assertTrue(Float.parseFloat(time) > 0);
        assertEquals(time + " sec", text(host, R.id.performance_bestTime));
        // With no earlier record, the first run counts as a new best. Its time and date are both
        // stored.
        assertEquals("Neue Bestzeit !!!\n" + time + " sec", ShadowToast.getTextOfLatestToast());
        assertEquals(Float.parseFloat(time), records().getFloat("top_speed_0_100_time", 0), 0);
        assertEquals(records().getString("top_speed_0_100_date", null), text(host, R.id.performance_bestDate));
        assertEquals("100.0", text(host, R.id.performance_kmh));
        assertEquals("2500", text(host, R.id.performance_rpm));
        assertEquals("71", text(host, R.id.performance_ps));
        // engine speed and power that are not whole numbers leave the last ones shown
        host.module.send("O-02-00|2600.5|E");
        host.module.send("O-02-60|72.5|E");
        host.run(500);
        // Values that are not whole numbers are skipped, so the last rpm and power shown stay.
        assertEquals("2500", text(host, R.id.performance_rpm));
        assertEquals("71", text(host, R.id.performance_ps));
    }

    @Test
    public void mphTimerShowsAndTimesTheMphRanges() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(HappyPreferences.UNIT, "1").commit();
        AppHost host = startAtFun(true);
        host.tap("Acceleration timer");
        // Unit "1" opens the mph screen instead of the km/h one.
        assertTrue(host.top() instanceof MuricaCarPerformance);
        Spinner ranges = ranges(host.top().getWindow().getDecorView());
        assertEquals("0 - 30 mph", ranges.getItemAtPosition(0));
        assertEquals("30 - 60 mph", ranges.getItemAtPosition(3));

        host.module.send("O-02-00|2600.5|E"); // not a whole number: passed over
        speed(host, 40, 500);
        pickRange(host, 3);
        // Starting above the range's start speed asks the driver to slow down and hides the
        // button.
        assertEquals("Please slow down to 30 mph", text(host, R.id.performance_infoText));
        assertFalse(shown(host, R.id.performance_button));
        String time = drive(host, 25, 45, 60);

        assertEquals(time + " sec", text(host, R.id.performance_bestTime));
        assertEquals(Float.parseFloat(time), records().getFloat("m_top_speed_30_60_time", 0), 0);
    }

    @Test
    public void aSlowerRunKeepsTheRecordAndAgainOrCancelStartsOver() {
        // A stored best of 0.001 s is beaten by no real run, so the record and its date must stay.
        records().edit().putFloat("top_speed_0_50_time", 0.001f).putString("top_speed_0_50_date", "January 1, 2020").commit();
        AppHost host = startAtFun(true);
        host.tap("Acceleration timer");
        assertEquals("0.001 sec", text(host, R.id.performance_bestTime));
        drive(host, 0, 20, 50);

        assertEquals("0.001 sec", text(host, R.id.performance_bestTime));
        assertEquals("January 1, 2020", text(host, R.id.performance_bestDate));
        assertEquals(0.001f, records().getFloat("top_speed_0_50_time", 0), 0);
        assertFalse(String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Neue Bestzeit"));

        host.tap("Again");
        // "Again" clears the time and asks for a stop at the range's start speed.
        assertEquals("-.-", text(host, R.id.performance_actTime));
        assertEquals("Please come to a stop at 0 km/h", text(host, R.id.performance_infoText));
        speed(host, 0, 1500);
        speed(host, 20, 1000);
        // "Cancel" during a run also clears the time and hides the button.
        host.tap("Cancel");
        assertEquals("-.-", text(host, R.id.performance_actTime));
        assertFalse(shown(host, R.id.performance_button));
    }

    @Test
    public void anEarlyStartWarnsAndStartsTheRunOver() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(HappyPreferences.UNIT, "1").commit();
        AppHost host = startAtFun(true);
        host.tap("Acceleration timer");
        speed(host, 0, 300);
        // Moving before the 1.5 s hold is over shows the "To fast." toast and starts over.
        speed(host, 10, 500);

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("To fast."));
        assertEquals("Please come to a stop at 0 mph", text(host, R.id.performance_infoText));
        assertFalse(shown(host, R.id.performance_button));
        // After the early start, a normal run still completes.
        drive(host, 0, 10, 30);
    }

    @Test
    public void theTimerRunsAfterConnectingFromItsOwnScreen() {
        AppHost host = startAtFun(false);
        host.tap("Acceleration timer");
        // Connecting after the timer screen is already open is enough for it to take speeds.
        host.connect();
        assertTrue(host.top() instanceof CarPerformance);

        assertTrue(Float.parseFloat(drive(host, 0, 20, 50)) > 0);
    }
}
