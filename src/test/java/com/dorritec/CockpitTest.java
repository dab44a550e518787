/*
 * Robolectric tests that drive the cockpit screen through the AppHost harness. Each test starts
 * the app, optionally connects the simulated module, opens the cockpit, feeds
 * "O-group-index|value|E" frames with module.send, and then checks text views, layout params,
 * needle angles or stored settings. The helpers build on each other: page switches the ViewPager,
 * texts collects the shown strings, touch and drag send synthetic gestures, and addWidget,
 * longPress, settings, choose and range work the custom-page widgets and their settings dialog.
 * Almost every helper ends with host.run, so posted work is finished before an assertion reads the
 * views.
 */
package com.dorritec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ClipDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorritec.activities.Cockpit;
import com.dorritec.bluetooth.HappyService;
import com.dorritec.views.BaseView;
import com.dorritec.views.HappyImageView;
import com.dorritec.views.HappyTachoLayout;
import com.dorritec.views.HappyTachoPointerView;
import com.dorritec.views.ParentRelativLayout;
import com.soltalio.dorritec.common.data.DorriTecMessage;
import com.soltalio.dorritec.common.util.Design;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The cockpit, opened from the main menu: live pages, all values, custom pages, widget settings. */
@RunWith(RobolectricTestRunner.class)
public class CockpitTest {

    /**
     * module.received is cleared after connecting, so later assertions see only what opening the
     * cockpit sends, such as "I-01-00|1|E". The final check fails the test right away if the tap
     * did not land on the Cockpit screen.
     */
    private static AppHost openCockpit(boolean connect) {
        AppHost host = AppHost.start("GA_2.0");
        if (connect) {
            host.connect();
            // Lets the host handle the connection before the cockpit is opened.
            host.run(1000);
        }
        host.module.received.clear();
        host.tap("Cockpit");
        host.run(1000);
        assertTrue(host.top() instanceof Cockpit);
        return host;
    }

    /**
     * All frames are sent first and then run once, so every value has been handled before the
     * caller asserts.
     */
    private static void send(AppHost host, String... frames) {
        for (String frame : frames) {
            host.module.send(frame);
        }
        host.run(1000);
    }

    /** Swipes to a page of the cockpit (0: the custom page, 1-5 the fixed pages). */
    private static void page(AppHost host, int position) {
        ((ViewPager) host.top().findViewById(R.id.pager)).setCurrentItem(position, false);
        // The false argument jumps straight to the page without a smooth scroll, and the run lets
        // the new page lay out and fill in.
        host.run(1000);
    }

    /** The texts of the text views under root, in order. */
    private static List<String> texts(View root) {
        // Walks the tree depth-first in child order; any TextView subclass adds its text and is
        // not descended into. Other views add nothing, and a null root (an id not found) gives an
        // empty list rather than throwing.
        List<String> texts = new ArrayList<>();
        if (root instanceof TextView) {
            texts.add(((TextView) root).getText().toString());
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The texts of the views with these id names, one after the other. */
    private static List<String> texts(AppHost host, String... idNames) {
        List<String> texts = new ArrayList<>();
        for (String idName : idNames) {
            // Resolves each id name at runtime, so the pages' layout ids can be given as strings
            // and their texts joined in argument order.
            texts.addAll(texts(host.top().findViewById(host.app.getResources().getIdentifier(idName, "id", host.app.getPackageName()))));
        }
        return texts;
    }

    private static void touch(AppHost host, View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same and the meta state is 0. Since the event goes
        // straight to the view, x and y are in that view's own coordinates.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // The event goes back to the pool once it is dispatched; the short run lets any handlers
        // the view posted take effect.
        event.recycle();
        host.run(100);
    }

    /** A finger put down at from, moved to to, lifted there. */
    private static void drag(AppHost host, View view, float fromX, float fromY, float toX, float toY) {
        touch(host, view, MotionEvent.ACTION_DOWN, fromX, fromY);
        touch(host, view, MotionEvent.ACTION_MOVE, toX, toY);
        touch(host, view, MotionEvent.ACTION_UP, toX, toY);
    }

    /**
     * Only pages the pager currently holds as children are searched, so the wanted page must be
     * the current one or close to it. The key has the form "custom_cockpit_<n>_"; if no page
     * matches, the test fails with an AssertionError.
     */
    private static ParentRelativLayout customPage(AppHost host, int number) {
        ViewPager pager = (ViewPager) host.top().findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page instanceof ParentRelativLayout && ((ParentRelativLayout) page).key.equals("custom_cockpit_" + number + "_")) {
                return (ParentRelativLayout) page;
            }
        }
        throw new AssertionError("no custom page " + number);
    }

    /** Taps an empty spot of the custom page and picks a widget kind; returns the widget placed. */
    private static BaseView addWidget(AppHost host, int x, int y, String kind) {
        // The pager position doubles as the custom page number: position 0 looks up the key
        // "custom_cockpit_0_", and position 1 looks up "custom_cockpit_1_".
        ParentRelativLayout page = customPage(host, ((ViewPager) host.top().findViewById(R.id.pager)).getCurrentItem());
        host.run(600);
        touch(host, page, MotionEvent.ACTION_DOWN, x, y);
        touch(host, page, MotionEvent.ACTION_UP, x, y);
        host.tap(kind);
        // The widget just placed is taken to be the page's last child.
        BaseView widget = (BaseView) page.getChildAt(page.getChildCount() - 1);
        touch(host, page, MotionEvent.ACTION_DOWN, 5, 5); // ends its edit mode
        touch(host, page, MotionEvent.ACTION_UP, 5, 5);
        return widget;
    }

    /**
     * Calls performLongClick directly, so no touch timing is needed. It returns whatever dialog
     * was shown most recently.
     */
    private static Dialog longPress(AppHost host, View widget) {
        widget.performLongClick();
        host.run(500);
        return ShadowDialog.getLatestDialog();
    }

    /** The settings of a widget on a custom page: long press, then Settings. */
    private static Dialog settings(AppHost host, BaseView widget) {
        longPress(host, widget);
        host.tap("Settings");
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Compares the name with each spinner item using equals on the item object. When nothing
     * matches, the selection stays as it was; when several items match, the last one is selected.
     */
    private static void choose(AppHost host, Dialog dialog, String name) {
        Spinner spinner = (Spinner) dialog.findViewById(R.id.dialog_tacho_spinner);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (name.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
            }
        }
        host.run(500);
    }

    /**
     * Fills the dialog's min and max fields as text; the dialog only checks them once OK is
     * tapped.
     */
    private static void range(Dialog dialog, String min, String max) {
        ((EditText) dialog.findViewById(R.id.dialog_tacho_min_value)).setText(min);
        ((EditText) dialog.findViewById(R.id.dialog_tacho_max_value)).setText(max);
    }

    /**
     * Returns the dialog's fields as [min, max], for example ["0.0", "6100.0"] for engine speed.
     */
    private static List<String> range(Dialog dialog) {
        return Arrays.asList(((EditText) dialog.findViewById(R.id.dialog_tacho_min_value)).getText().toString(),
                ((EditText) dialog.findViewById(R.id.dialog_tacho_max_value)).getText().toString());
    }

    /**
     * Formats the placement as "left,top WxH" from the RelativeLayout margins and size, for
     * example "210,360 80x80".
     */
    private static String placement(View widget) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) widget.getLayoutParams();
        return params.leftMargin + "," + params.topMargin + " " + params.width + "x" + params.height;
    }

    /** The angle of a dial's needle at the end of its last turn, 0 at the scale start, 320 at its end. */
    private static float needle(View dial) {
        // Child 3 of the dial layout is read as its pointer view.
        return angle(((ViewGroup) dial).getChildAt(3));
    }

    /**
     * Evaluates the pointer's animation at the end of its duration after starting it at time 0,
     * then reads the rotation from the matrix as atan2(skewY, scaleX). Adding 360 and taking the
     * remainder maps the range -180..180 onto 0..360; for example, -40° becomes 320.
     */
    private static float angle(View pointer) {
        Animation turn = pointer.getAnimation();
        turn.initialize(100, 100, 100, 100);
        turn.setStartTime(0);
        Transformation end = new Transformation();
        turn.getTransformation(turn.getDuration(), end);
        float[] m = new float[9];
        end.getMatrix().getValues(m);
        return (float) ((Math.toDegrees(Math.atan2(m[Matrix.MSKEW_Y], m[Matrix.MSCALE_X])) + 360) % 360);
    }

    @Test
    public void livePagesShowTheServicesValues() {
        AppHost host = openCockpit(true);
        // Opening the cockpit sends this request to the module.
        assertTrue(host.module.received.contains("I-01-00|1|E"));

        // Each frame's group and index form a value id, group×100+index, so "O-02-18" is id 218
        // and "O-03-06" is id 306, the speed.
        send(host, "O-02-00|3000|E", "O-02-10|200|E", "O-01-05|6|E", "O-01-04|14|E", "O-01-11|90|E",
                "O-02-02|120|E", "O-01-13|55|E", "O-01-01|14.2|E", "O-02-18|40|E", "O-01-07|30|E",
                "O-01-03|12|E", "O-02-01|50|E", "O-02-04|60|E", "O-01-10|70|E", "O-03-06|50|E");
        page(host, 1);
        assertEquals(Arrays.asList("50", "km/h"), texts(host, "cockpit_tacho"));
        // The expected 12.0 l/100km matches 6 l/h at 50 km/h: 6/50×100 = 12.0. With the frames
        // sent here, the distance item still shows 0 km.
        assertEquals(Arrays.asList("3000", "rpm", "200", "Nm", "85", "PS", "90", "°C", "120", "kPa",
                "12.0", "l/100km", "55", "%", "14.2", "V", "0", "km"), texts(host, "cockpit_item_1", "cockpit_item_2",
                "cockpit_item_3", "cockpit_item_4", "cockpit_item_5", "cockpit_item_6", "cockpit_item_7", "cockpit_item_8", "cockpit_item_9"));
        // At a speed of 2 km/h the consumption item switches to l/h and shows the raw 6.0.
        send(host, "O-03-06|2|E");
        assertEquals(Arrays.asList("6.0", "l/h"), texts(host, "cockpit_item_6"));
        // With the unit preference set to "1", the same item shows g/h after the run. The
        // preference is set back to "0" so the PS and km/h checks on the later pages still hold.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString(HappyPreferences.UNIT, "1").commit();
        host.run(500);
        assertEquals("g/h", texts(host, "cockpit_item_6").get(1));
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString(HappyPreferences.UNIT, "0").commit();

        page(host, 2);
        // Value 104 of 14 is shown as gear "R", and in the next step 13 is shown as "N".
        assertEquals(Arrays.asList("3000", "rpm", "85", "PS", "R"), texts(host, "trackinfo_tacho", "trackinfo_tacho2", "cockpit_page_2_gear"));
        send(host, "O-01-04|13|E");
        assertEquals(Arrays.asList("N"), texts(host, "cockpit_page_2_gear"));

        page(host, 3);
        assertEquals(Arrays.asList("85", "PS"), texts(host, "cockpit_page_3_tacho"));
        // A value without a known name is shown as "Value <id>" with an empty unit, for example id
        // 218 here, fed by O-02-18 with 40.
        assertEquals(Arrays.asList("Value 218", "", "40", "Engine torque", "Nm", "200", "Intake air boost pressure", "kPa", "120"),
                texts(host, "cockpit_page_3_clip_1", "cockpit_page_3_clip_2", "cockpit_page_3_clip_3"));

        page(host, 4);
        assertEquals(Arrays.asList("Battery voltage", "V", "14.2", "Level 107", "%", "30", "Value 103", "", "12.0",
                "Level 201", "%", "50", "Level 204", "%", "60", "Value 110", "", "70"),
                texts(host, "cockpit_page_4_clip_1", "cockpit_page_4_clip_2", "cockpit_page_4_clip_3",
                        "cockpit_page_4_clip_4", "cockpit_page_4_clip_5", "cockpit_page_4_clip_6"));
    }

    @Test
    public void allValuesPageListsEveryValueByNameValueAndUnit() {
        AppHost host = openCockpit(true);
        send(host, "O-03-06|50|E", "O-01-01|14.2|E", "O-02-00|3000|E");
        page(host, 5);

        assertEquals(Arrays.asList("Battery voltage", "14.2", "V", "Engine speed", "3000", "rpm", "Power", "0", "PS",
                "Fuel consumption", "0.0", "l/100km", "Speed", "50", "km/h"), texts(host, "all_Values_list_view"));
    }

    @Test
    public void customPageWidgetsArePlacedMovedResizedDeletedAndKept() {
        // Starts without the cockpit so that the number of custom cockpits can be set first in the
        // app settings.
        AppHost host = AppHost.start("GA_2.0");
        host.connect();
        host.menu("action_app_settings");
        host.tap("Number of custom cockpits");
        ((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_seekBar_seekBar)).setProgress(2);
        host.tap("OK");
        host.top().finish();
        host.run(500);
        host.tap("Cockpit");
        // Seven pages follow from progress 2: two custom pages plus the five fixed pages.
        assertEquals(7, ((ViewPager) host.top().findViewById(R.id.pager)).getAdapter().getCount());
        send(host, "O-03-06|50|E");
        page(host, 1);
        BaseView value = addWidget(host, 250, 400, "Value");
        BaseView dial = addWidget(host, 100, 150, "Dial");
        // Each new widget is 80×80 and centred on the tap point: (250,400) gives (250-40, 400-40)
        // = 210,360, and (100,150) gives 60,110.
        assertEquals("210,360 80x80", placement(value));
        assertEquals("60,110 80x80", placement(dial));

        longPress(host, dial);
        host.tap("Move and resize");
        // A drag that starts near the top-left corner moves the widget by the finger's offset:
        // (50,20) added to 60,110 gives 110,130.
        drag(host, dial, 10, 10, 60, 30);
        assertEquals("110,130 80x80", placement(dial));
        // A drag that starts near the bottom-right corner resizes the widget instead: 40 added to
        // each side turns 80 into 120, and the position stays the same.
        drag(host, dial, 70, 70, 110, 110);
        assertEquals("110,130 120x120", placement(dial));
        // Touching an empty spot ends the edit mode before the next long press.
        touch(host, customPage(host, 1), MotionEvent.ACTION_DOWN, 5, 5);
        longPress(host, value);
        host.tap("Delete");
        assertEquals(1, customPage(host, 1).getChildCount());

        // Leaving and reopening the cockpit checks that the widget kind, its placement and its
        // live value are kept.
        host.top().finish();
        host.run(500);
        host.tap("Cockpit");
        page(host, 1);
        ParentRelativLayout page = customPage(host, 1);
        assertEquals(1, page.getChildCount());
        assertTrue(page.getChildAt(0) instanceof HappyTachoLayout);
        assertEquals("110,130 120x120", placement(page.getChildAt(0)));
        assertEquals(Arrays.asList("50", "km/h"), texts(page.getChildAt(0)));
    }

    @Test
    public void dialSettingsChooseTheValueItsRangeAndSmoothing() {
        AppHost host = openCockpit(true);
        page(host, 2);
        View dial = host.top().findViewById(R.id.trackinfo_tacho2);
        Dialog settings = longPress(host, dial);
        choose(host, settings, "Engine speed");
        // Choosing Engine speed fills in its default range of 0 to 6100.
        assertEquals(Arrays.asList("0.0", "6100.0"), range(settings));
        range(settings, "2000", "4000");
        ((SeekBar) settings.findViewById(R.id.dialog_tacho_seekBar)).setProgress(10);
        host.tap("OK");
        send(host, "O-02-00|4100|E");
        // The long run gives the smoothed needle time to reach its final position.
        host.run(6000);

        assertEquals(Arrays.asList("4100", "rpm"), texts(dial));
        // the scale runs from 2100 to 4100 (bounds rounded up as on the dial's labels)
        assertEquals(320, needle(dial), 2);
        // Both the smoothing and the range are stored under the dial's identifier, which is 200
        // for trackinfo_tacho2, as the next assertion confirms.
        assertEquals(10, Help.getViewSmoothFactor(200));
        assertEquals(200, Help.getViewIdentifier(R.id.trackinfo_tacho2));

        for (String min : new String[] {"5000", ""}) { // inverted, or a cleared bound
            ShadowToast.reset();
            settings = longPress(host, dial);
            range(settings, min, "4000");
            host.tap("OK");
            // A rejected range shows the min_max_error toast and keeps the stored minimum of 2000
            // from before.
            assertEquals(host.app.getString(R.string.min_max_error), ShadowToast.getTextOfLatestToast());
            assertEquals(2000, Help.getFixMinValue(200), 0);
        }

        settings = longPress(host, dial);
        host.tap("Reset range");
        // Reset range brings back the default range in the fields and sets the stored smoothing
        // back to 0.
        assertEquals(Arrays.asList("0.0", "6100.0"), range(settings));
        assertEquals(0, Help.getViewSmoothFactor(200));
    }

    @Test
    public void barAndValueSettingsChooseTheValueAndTheBarsRange() {
        AppHost host = openCockpit(true);
        // No page is selected here, so the widgets go onto the custom page at position 0.
        BaseView bar = addWidget(host, 160, 100, "Bar");
        BaseView value = addWidget(host, 160, 300, "Value");
        Dialog settings = settings(host, bar);
        choose(host, settings, "Battery voltage");
        range(settings, "0", "20");
        host.tap("OK");
        settings = settings(host, value);
        choose(host, settings, "Engine temperature");
        host.tap("OK");
        send(host, "O-01-01|15|E", "O-01-11|90|E");

        assertEquals(Arrays.asList("Battery voltage", "V", "15.0"), texts(bar));
        ImageView clip = (ImageView) bar.findViewById(R.id.happy_clip_layout_clipImage);
        // The level is the value's share of the range on ClipDrawable's 0..10000 scale: 15/20 ×
        // 10000 = 7500.
        assertEquals(7500, ((ClipDrawable) clip.getDrawable()).getLevel());
        assertEquals(Arrays.asList("90", "°C"), texts(value));

        for (String max : new String[] {"20", ""}) { // equal, or a cleared bound
            ShadowToast.reset();
            settings = settings(host, bar);
            range(settings, "20", max);
            host.tap("OK");
            assertEquals(host.app.getString(R.string.min_max_error), ShadowToast.getTextOfLatestToast());
            // Giving a max equal to the min, or an empty max, is rejected in the same way, and the
            // stored max stays 20.
            assertEquals(20, Help.getFixMaxValue(101), 0);
        }
    }

    @Test
    public void aDialsTicksSitAtTheirValuesOnTheScale() {
        AppHost host = openCockpit(true);
        page(host, 2);
        View dial = host.top().findViewById(R.id.trackinfo_tacho2);
        // bounds rounded up as on the labels: 5..250 -> 5.1..260 (first tick 6), 10..250 -> 11..260
        // (first tick 12); a tick every 2
        String[][] ranges = {{"5", "0.45"}, {"10", "0.5"}};
        // Each pass sets a new min with max 250, then draws the dial's scale child onto a
        // recording Canvas.
        for (String[] r : ranges) {
            range(longPress(host, dial), r[0], "250");
            host.tap("OK");
            host.run(500);
            List<Float> ticks = new ArrayList<>();
            ((ViewGroup) dial).getChildAt(0).draw(new Canvas() {
                @Override
                public void drawTextOnPath(String text, Path path, float hOffset, float vOffset, Paint paint) {
                    if (text.equals("|")) {
                        ticks.add(hOffset);
                    }
                }
            });
            // The ratio of the first tick's offset to the spacing between ticks places the first
            // tick on the scale: (6-5.1)/2 = 0.45 and (12-11)/2 = 0.5.
            assertEquals(Float.parseFloat(r[1]), ticks.get(0) / (ticks.get(1) - ticks.get(0)), 0.01);
        }
    }

    @Test
    public void aPressedImageLosesItsTintWhenThePressIsTakenOver() {
        AppHost host = AppHost.start("GA_2.0");
        HappyImageView image = new HappyImageView(host.top());
        // Adding the image to a FrameLayout gives it a parent before the touches reach it.
        new FrameLayout(host.top()).addView(image);
        touch(host, image, MotionEvent.ACTION_DOWN, 1, 1);
        // Pressing tints the image with the design colour, and a cancel sets the tint back to
        // white.
        assertEquals(new PorterDuffColorFilter(Design.getColor(host.top()), PorterDuff.Mode.SRC_ATOP), image.getColorFilter());
        touch(host, image, MotionEvent.ACTION_CANCEL, 1, 1); // a scrolling parent took the gesture
        assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP), image.getColorFilter());
    }

    @Test
    public void notConnectedThePagesStayAndNothingIsSent() {
        AppHost host = openCockpit(false);
        page(host, 1);
        page(host, 2);

        // Without a connection, opening the cockpit and changing pages sends nothing, and the
        // values show "-".
        assertTrue(host.module.received.isEmpty());
        assertEquals(Arrays.asList("-", "km"), texts(host, "cockpit_item_9"));
        assertEquals("-", texts(host, "trackinfo_tacho").get(0));
    }

    @Test
    public void serviceComputesPowerAndConsumptionInBothUnits() {
        // The service is created directly, without a connection, so values can be fed to it
        // through add.
        HappyService service = Robolectric.buildService(HappyService.class).create().get();
        String[][] runs = {
                // unit, speed, expected power, expected consumption
                {"0", "50", "85", "12.0"},                  // PS; l/100km
                {"0", "2", "85", "6.0"},                    // l/h at 2 km/h and below
                {"1", "2", "114", "1.585032312"},           // hp; gal/h
                {"1", "50", "114", "31.509583333"},         // mpg
        };
        for (String[] run : runs) {
            PreferenceManager.getDefaultSharedPreferences(service).edit().putString(HappyPreferences.UNIT, run[0]).commit();
            for (String frame : new String[] {"200|3000", "210|200", "105|6", "306|" + run[1]}) {
                // Each frame's first three characters are the value id and the text after the '|'
                // is the value, for example "306|50" gives id 306 with value 50.
                service.add(new DorriTecMessage(Integer.parseInt(frame.substring(0, 3)), frame.substring(4), false));
            }
            // Value 260 is the power and value 262 the consumption, both worked out by the service
            // from the values added before.
            assertEquals(run[2], service.getValue(260));
            assertEquals(Double.parseDouble(run[3]), Double.parseDouble(service.getValue(262)), 1e-6);
        }
        PreferenceManager.getDefaultSharedPreferences(service).edit().putString(HappyPreferences.UNIT, "0").commit();
        service.add(new DorriTecMessage(105, "10", false));
        service.add(new DorriTecMessage(306, "3", false));
        // With unit "0", a 105 of 10 at a speed of 3 gives the infinity text for the consumption.
        assertEquals(service.getString(R.string.track_info_infinity), service.getValue(262));
    }

    @Test
    public void theNeedleOfANegativeRangeSpansTheDialsScale() {
        // bounds are rounded up as on the dial's labels: -50..220 -> -51..230
        assertEquals(320, needle(-50, 220, 230), 0.01);
        // On the rounded range -51..230, the value 89.5 sits halfway, since (89.5+51)/281 = 0.5,
        // so the needle points at 160, half of the 320° scale.
        assertEquals(160, needle(-50, 220, 89.5), 0.01);
    }

    private static float needle(float min, float max, double value) {
        HappyTachoPointerView pointer = new HappyTachoPointerView(RuntimeEnvironment.getApplication(), min, max, 0);
        pointer.update(value);
        // Runs the work the update posted, so that the pointer has its animation before the angle
        // is read.
        ShadowLooper.idleMainLooper();
        return angle(pointer);
    }
}
