/*
 * Checks the Control screen by driving the app through AppHost and reading the frames the
 * simulated module receives. Every test opens Control through `control()` or by tapping the tile.
 * It then clears `host.module.received`, acts through taps or synthetic touches, and compares the
 * group 02 frames that `controlFrames` filters out, in the order they arrived. The window and
 * washer tests depend on `host.run` for timing. Some tests change car settings in the shared
 * preferences and then reopen Control, because the screen only picks up those values when it
 * opens.
 */
package com.dorritec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.Preference;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.dorritec.activities.Control;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** MainMenu's Control tile: locks, trunk, power windows, washers, tester session. */
@RunWith(RobolectricTestRunner.class)
public class ControlTest {

    /** Starts the app, connects, sets the car settings given as key, value pairs, taps Control. */
    static AppHost control(String... carSettings) {
        AppHost host = AppHost.start("GA_2.0");
        host.connect();
        // Arguments are read in pairs, so an odd count throws `ArrayIndexOutOfBoundsException` on
        // the last key. No arguments means no settings are changed.
        for (int i = 0; i < carSettings.length; i += 2) {
            // `commit` writes synchronously, so the values are stored before Control is opened and
            // reads them.
            Help.getPref().edit().putString(carSettings[i], carSettings[i + 1]).commit();
        }
        host.tap("Control");
        // Gives the screen time to open, so that `top()` returns the new activity and not
        // MainMenu.
        host.run(500);
        assertTrue(host.top() instanceof Control);
        return host;
    }

    static void touch(View view, int action, float y) {
        // Both times are 0 and x is the horizontal centre of the view. Only y comes from the
        // caller, so every touch runs down the view's middle.
        MotionEvent event = MotionEvent.obtain(0, 0, action, view.getWidth() / 2f, y, 0);
        view.dispatchTouchEvent(event);
        // The event comes from the `MotionEvent` pool and goes back to it once dispatched. It must
        // not be used after this line.
        event.recycle();
    }

    /** Drags the view by dy pixels (negative: up), holds it for a second, releases it. */
    static void drag(AppHost host, int viewId, int dy) {
        View view = host.top().findViewById(viewId);
        // The drag starts at the vertical centre. For a 100 px view with dy = 200, the moves go to
        // 50 + 50, 100, 150 and 200, so they reach 250 in four equal steps.
        float y = view.getHeight() / 2f;
        touch(view, MotionEvent.ACTION_DOWN, y);
        for (int step = 1; step <= 4; step++) {
            touch(view, MotionEvent.ACTION_MOVE, y + dy * step / 4f);
        }
        // The finger stays down for a second before release. The window tests expect a move frame
        // from the drag and, separately, a stop frame from the release.
        host.run(1000);
        // Releases at the last move position, so the up event does not itself add any movement.
        touch(view, MotionEvent.ACTION_UP, y + dy);
        host.run(500);
    }

    /** The control frames (group 02) that the module received. */
    static List<String> controlFrames(AppHost host) {
        List<String> frames = new ArrayList<>();
        // `received` collects every frame of the run, handshake frames included. The filter keeps
        // only `I-02-` frames and leaves them in arrival order.
        for (String frame : host.module.received) {
            if (frame.startsWith("I-02-")) {
                frames.add(frame);
            }
        }
        return frames;
    }

    @Test
    public void lockThenUnlockSendTheirCodesEachFollowedByCancelDeviceControl() {
        AppHost host = control();
        // Clears the list after Control has opened, which drops the tester-session frame
        // `I-02-00|3` that opening sends. Only the taps' frames remain.
        host.module.received.clear();
        host.tap("Lock");
        host.tap("Unlock");

        // Each command goes out as `04|code` and is followed at once by `05|0-1`. Lock uses code
        // 01 and unlock uses 09.
        assertEquals(Arrays.asList("I-02-04|01|E", "I-02-05|0-1|E", "I-02-04|09|E", "I-02-05|0-1|E"),
                controlFrames(host));
    }

    @Test
    public void trunkSendsOpenCloseAndItsIconFollowsTheModule() {
        AppHost host = control();
        host.module.received.clear();
        host.tap("control_trunk_open");
        assertEquals(Arrays.asList("I-02-04|04|E"), controlFrames(host));

        ImageView trunk = (ImageView) host.top().findViewById(R.id.control_trunk_open);
        // The trunk icon follows the module's status frame, not the tap. Last field 1 shows the
        // open icon and 2 shows the closed one.
        host.module.send("O-00-51|0-0-0-0-1|E");
        host.run(500);
        assertEquals(R.drawable.ic_trunk_open, shadowOf(trunk.getDrawable()).getCreatedFromResId());
        host.module.send("O-00-51|0-0-0-0-2|E");
        host.run(500);
        assertEquals(R.drawable.ic_trunk_close, shadowOf(trunk.getDrawable()).getCreatedFromResId());

        // the third trunk type of the car settings opens with its own code
        host.top().onBackPressed();
        host.run(500);
        // Index 2 is the third entry of the `car_trunk` array. It is stored before Control is
        // reopened, so the new screen reads it.
        Help.getPref().edit().putString("car_trunk", host.app.getResources().getStringArray(R.array.car_trunk)[2]).commit();
        host.tap("Control");
        // Cleared after reopening, so the new session's `I-02-00|3` frame is left out.
        host.module.received.clear();
        host.tap("control_trunk_open");
        assertEquals(Arrays.asList("I-02-04|07|E"), controlFrames(host));
    }

    @Test
    public void draggingAWindowDownOpensItUpClosesItAndReleasingStopsIt() {
        AppHost host = control();
        // With the default car settings the back-door window block is hidden.
        assertEquals(View.GONE, host.top().findViewById(R.id.control_back_door_windows).getVisibility());
        host.module.received.clear();
        drag(host, R.id.control_window_front_left, 200);
        drag(host, R.id.control_window_front_right, -200);

        // Every drag gives a move frame followed by the stop frame `000005555` on release. Down
        // (+200) and up (−200) produce different move frames.
        assertEquals(Arrays.asList("I-02-06|010001555|E", "I-02-06|000005555|E",
                "I-02-06|001005455|E", "I-02-06|000005555|E"), controlFrames(host));
    }

    @Test
    public void windowFramesFollowTheNumberOfWindowsTheAcceptedTermsAndTheModel() {
        AppHost host = control("number_electrical_windows", "4");
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.control_back_door_windows).getVisibility());
        host.module.received.clear();
        // A 10 px drag produces no move frame. The first expected frame is just its stop frame.
        drag(host, R.id.control_window_front_left, 10);
        drag(host, R.id.control_window_back_right, -200);
        // four windows: a quick flick moves the window on and stops it three seconds later
        View backLeft = host.top().findViewById(R.id.control_window_back_left);
        // A flick: 100 px down and released at once, with no hold between move and up.
        touch(backLeft, MotionEvent.ACTION_DOWN, 60);
        touch(backLeft, MotionEvent.ACTION_MOVE, 160);
        touch(backLeft, MotionEvent.ACTION_UP, 160);
        // At 2.5 s the flick's move frame has arrived but its stop has not. That is four frames in
        // all.
        host.run(2500);
        assertEquals(Arrays.asList("I-02-06|000005555|E", "I-02-06|000015554|E", "I-02-06|000005555|E",
                "I-02-06|000105515|E"), controlFrames(host));
        // By 3.5 s the delayed stop has arrived as the fifth frame.
        host.run(1000);
        assertEquals("I-02-06|000005555|E", controlFrames(host).get(4));

        // two windows with the terms accepted in the car settings close with their own value
        host.top().onBackPressed();
        host.run(500);
        host.menu("action_carsettings");
        ListView settings = (ListView) host.top().findViewById(android.R.id.list);
        // Scrolls the settings list to the window-count row so that row is laid out before its
        // title is tapped. If the key is missing, nothing is selected.
        for (int i = 0; i < settings.getCount(); i++) {
            if ("number_electrical_windows".equals(((Preference) settings.getItemAtPosition(i)).getKey())) {
                settings.setSelection(i);
            }
        }
        host.run(500);
        host.tap(host.app.getString(R.string.G1_settings_car_windows));
        // Picks two windows and confirms. The accept step is what the test title calls the
        // accepted terms.
        host.tap("2");
        host.tap(host.app.getString(R.string.accept));
        host.top().onBackPressed();
        host.run(500);
        host.tap("Control");
        assertEquals(View.GONE, host.top().findViewById(R.id.control_back_door_windows).getVisibility());
        host.module.received.clear();
        drag(host, R.id.control_window_front_right, -200);
        // The same upward drag as in the first window test now sends `001005255` instead of
        // `001005455`. The window count chosen in the dialog changes the frame.
        assertEquals(Arrays.asList("I-02-06|001005255|E", "I-02-06|000005555|E"), controlFrames(host));

        // an Opel Corsa E has no window block
        host.top().onBackPressed();
        host.run(500);
        // For this make and model the whole window layout is hidden, not only the back-door block.
        Help.getPref().edit().putString("car_company", "Opel").putString("car_modell", "Corsa E").commit();
        host.tap("Control");
        assertEquals(View.GONE, host.top().findViewById(R.id.control_window_layout).getVisibility());
    }

    @Test
    public void washerButtonsSendTheirSlotOnPressAndZerosOnRelease() {
        AppHost host = control();
        host.module.received.clear();
        int[] ids = {R.id.fun_wipe_water_lights, R.id.fun_wipe_water_front, R.id.fun_wipe_water_back};
        for (int id : ids) {
            View button = host.top().findViewById(id);
            // y = 1 keeps the touch just inside the top edge of the button.
            touch(button, MotionEvent.ACTION_DOWN, 1);
            // the app times presses with System.currentTimeMillis, a real clock here: run(1000)
            // lasts at least half a second
            host.run(1000);
            touch(button, MotionEvent.ACTION_UP, 1);
            host.run(500);
        }

        // Each button sends its own slot on press: lights `0100`, front `0010`, back `0001`. Every
        // release sends `0000`.
        assertEquals(Arrays.asList("I-02-07|0100|E", "I-02-07|0000|E", "I-02-07|0010|E", "I-02-07|0000|E",
                "I-02-07|0001|E", "I-02-07|0000|E"), controlFrames(host));

        // a tap shorter than 300 ms still washes: the release follows 600 ms later
        View front = host.top().findViewById(R.id.fun_wipe_water_front);
        touch(front, MotionEvent.ACTION_DOWN, 1);
        touch(front, MotionEvent.ACTION_UP, 1);
        // The press frame arrives within 400 ms, but the release frame does not yet. That gives
        // seven frames.
        host.run(400);
        assertEquals("I-02-07|0010|E", controlFrames(host).get(6));
        assertEquals(7, controlFrames(host).size());
        host.run(400);
        // By 800 ms the release frame has arrived, which is within the 600 ms delay plus margin.
        assertEquals("I-02-07|0000|E", controlFrames(host).get(7));
    }

    @Test
    public void controlHoldsATesterSessionWhileItIsShown() {
        AppHost host = AppHost.start("GA_2.0");
        host.connect();
        host.module.received.clear();
        host.tap("Control");
        // Opening Control is enough to send `I-02-00|3`. Going back sends `I-02-00|0`, so the
        // session lasts exactly as long as the screen is shown.
        assertEquals(Arrays.asList("I-02-00|3|E"), controlFrames(host));
        host.top().onBackPressed();
        host.run(500);

        assertTrue(host.top() instanceof com.dorritec.activities.MainMenu);
        assertEquals(Arrays.asList("I-02-00|3|E", "I-02-00|0|E"), controlFrames(host));
    }
}
