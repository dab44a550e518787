package com.dorritec.fun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import com.dorritec.AppHost;
import com.dorritec.Help;
import com.dorritec.R;
import com.dorritec.activities.LightPiano;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The light piano (LightPiano, Piano, PianoKey), started from the main menu. */
@RunWith(RobolectricTestRunner.class)
public class PianoTest {

    static final String ALL_OFF = "I-02-02|000000000000|E", LOW_BEAM = "I-02-02|000100000000|E";
    static final int POINTER_1 = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;

    private AppHost host;
    private Piano piano;

    private void openPiano() {
        host = AppHost.start("GA_2.0");
        host.connect();
        host.tap("Fun");
        host.tap("Light piano");
        show();
    }

    /** Draws the screen in front, as Android does when it shows it (the keys come from drawing). */
    private void show() {
        piano = host.top().findViewById(R.id.dorritec_lightpiano);
        View screen = host.top().getWindow().getDecorView();
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** Where a finger touches white key 0..6 (c..h), or the black key on white-key boundary -1..-6. */
    private float[] at(int key) {
        float white = piano.getWidth() / 7f;
        return key >= 0 ? new float[]{(key + 0.5f) * white, piano.getHeight() * 0.9f}
                : new float[]{-key * white, piano.getHeight() / 3f};
    }

    /** A touch event of finger 0 on a key and, with a second key, finger 1 there. */
    private void touch(int action, int key, int... second) {
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[1 + second.length];
        MotionEvent.PointerCoords[] where = new MotionEvent.PointerCoords[ids.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            where[i] = new MotionEvent.PointerCoords();
            float[] xy = at(i == 0 ? key : second[0]);
            where[i].x = xy[0];
            where[i].y = xy[1];
        }
        piano.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, ids.length, ids, where, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private void tap(int key) {
        touch(MotionEvent.ACTION_DOWN, key);
        touch(MotionEvent.ACTION_UP, key);
    }

    private boolean played(int sound) {
        return shadowOf(piano.sounds).wasResourcePlayed(sound);
    }

    /** The latest frame that the module received for the lights of this frame. */
    private String latest(String frame) {
        String last = null;
        for (String received : host.module.received) {
            last = received.startsWith(frame.substring(0, 10)) ? received : last;
        }
        return last;
    }

    /** Runs the app until the module's lights of this frame are as it says (frames come in real time). */
    private void assertLights(String frame) {
        for (int t = 0; t < 5000 && !frame.equals(latest(frame)); t += 100) {
            host.run(100);
        }
        assertEquals(frame, latest(frame));
    }

    private void assertSent(String frame) {
        for (int t = 0; t < 5000 && !host.module.received.contains(frame); t += 100) {
            host.run(100);
        }
        assertTrue(frame, host.module.received.contains(frame));
    }

    @After
    public void forgetKeys() {
        for (int key = 0; key < 12; key++) {
            Help.getPref().edit().remove("piano_key_" + key).commit();
        }
    }

    @Test
    public void aHeldKeyPlaysItsNoteAndLightsItsLightUntilReleased() {
        openPiano();
        touch(MotionEvent.ACTION_DOWN, 0);
        assertLights(LOW_BEAM);
        assertTrue(played(R.raw.c));
        assertLights("I-02-03|01000000|E");
        assertLights("I-02-03|02000000|E");
        assertLights("I-02-03|03000000|E");
        host.run(1000);
        assertEquals(LOW_BEAM, latest(LOW_BEAM));

        touch(MotionEvent.ACTION_UP, 0);
        assertLights(ALL_OFF);
    }

    @Test
    public void theSoundItemMutesTheKeysAndIsKept() {
        openPiano();
        host.menu("sound");
        host.top().onBackPressed();
        host.run(500);
        host.tap("Light piano");
        show();
        assertTrue(host.top().getPreferences(Context.MODE_PRIVATE).getBoolean("sound_off", false));

        tap(1);
        assertSent("I-02-02|001000000000|E");
        assertFalse(played(R.raw.d));

        host.menu("sound");
        tap(2);
        assertTrue(played(R.raw.e));
    }

    @Test
    public void inEditModeAKeyOpensTheChoiceOfItsLightsWhichIsKept() throws Exception {
        openPiano();
        host.menu("piano_settings");
        tap(2);
        host.run(500);
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(choice.isShowing());
        choice.getListView().performItemClick(null, 13, 13); // daytime running light left
        host.run(500);
        assertTrue(new JSONObject(Help.getPref().getString("piano_key_2", null)).getJSONArray("lights").getBoolean(13));
        choice.dismiss();
        host.menu("piano_settings");

        // key e: its own front left turn light and now the left daytime running light
        touch(MotionEvent.ACTION_DOWN, 2);
        assertLights("I-02-02|000001000000|E");
        assertLights("I-02-03|02100000|E");
        touch(MotionEvent.ACTION_UP, 2);
        assertLights("I-02-03|02000000|E");
    }

    @Test
    public void eachKeyLightsItsOwnLightEvenForATapShorterThanATick() {
        openPiano();
        // white h, black cis, black ais: turn light rear right, reverse light, dimmed low beam left
        int[][] keys = {{6, R.raw.h}, {-1, R.raw.cis}, {-6, R.raw.ais}};
        String[] frames = {"I-02-02|000000000001|E", "I-02-02|000000000100|E", "I-02-03|01100000|E"};
        for (int i = 0; i < keys.length; i++) {
            tap(keys[i][0]);
            assertTrue(played(keys[i][1]));
            assertSent(frames[i]);
        }
    }

    @Test
    public void aLightSharedByTwoHeldKeysStaysOnUntilBothAreReleased() {
        openPiano();
        boolean[] lowBeam = new boolean[16];
        lowBeam[0] = true;
        ((LightPiano) host.top()).setLights(3, lowBeam); // key f: the low beam too
        host.top().onBackPressed();
        host.run(500);
        host.tap("Light piano");
        show();

        touch(MotionEvent.ACTION_DOWN, 0);
        touch(MotionEvent.ACTION_POINTER_DOWN | POINTER_1, 0, 3);
        touch(MotionEvent.ACTION_POINTER_UP | POINTER_1, 0, 3);
        assertLights(LOW_BEAM);
        host.run(1000);
        assertEquals(LOW_BEAM, latest(LOW_BEAM));

        touch(MotionEvent.ACTION_UP, 0);
        assertLights(ALL_OFF);
    }
}
