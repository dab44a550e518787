/*
 * Robolectric tests for the park assistant screen, which opens and closes in reaction to park
 * frames from the simulated module: O-02-51 for the front and O-02-52 for the back. Each frame
 * carries an active flag, a distance and four levels. The tests check each side's distance text
 * and its three-by-three segment grid, which segments turns into a string. They also check when
 * the screen closes: when both sides report no parking, on engine off, above a speed of 20, and
 * after the back key, after which it stays closed until both sides have ended.
 */
package com.dorritec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.dorritec.activities.MainMenu;
import com.dorritec.activities.ParkAssistant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The park assistant that HappyService opens from the module's park reports (ids 251, 252). */
@RunWith(RobolectricTestRunner.class)
public class ParkAssistantTest {

    static AppHost connected() {
        AppHost host = AppHost.start("GA_2.0");
        host.connect();
        return host;
    }

    /**
     * All frames are sent before a single run of 500, so the screen handles them as one batch.
     */
    static void send(AppHost host, String... frames) {
        for (String frame : frames) {
            host.module.send(frame);
        }
        host.run(500);
    }

    /**
     * The view id is looked up by name, e.g. park_assi_front_text for the front.
     */
    static String text(AppHost host, String side) {
        return ((TextView) host.top().findViewById(id(host, "park_assi_" + side + "_text"))).getText().toString();
    }

    /** The side's segments, rows green, yellow, red, each left, middle, right: 1 shown, 0 hidden. */
    static String segments(AppHost host, String side) {
        StringBuilder rows = new StringBuilder();
        for (String row : new String[] {"green", "yellow", "red"}) {
            // Rows are separated by one space, e.g. "100 001 010" means green left, yellow right,
            // red middle.
            rows.append(rows.length() > 0 ? " " : "");
            for (String column : new String[] {"left", "middle", "right"}) {
                View segment = host.top().findViewById(id(host, "park_assi_" + side + "_" + row + "_" + column));
                rows.append(segment.getVisibility() == View.VISIBLE ? '1' : '0');
            }
        }
        return rows.toString();
    }

    /**
     * Resources.getIdentifier returns 0 for a name it does not know.
     */
    private static int id(AppHost host, String name) {
        return host.app.getResources().getIdentifier(name, "id", host.app.getPackageName());
    }

    @Test
    public void parkReportsOpenTheAssistantWhichShowsBothSidesAndClosesWhenBothEnd() {
        AppHost host = connected();
        // One front report of an active side is enough to open the assistant from the main menu.
        send(host, "O-02-51|1-01.20-01-04-00-07|E");
        assertTrue(host.top() instanceof ParkAssistant);

        send(host, "O-02-51|1-01.20-01-04-00-07|E", "O-02-52|1-02.50-06-00-00-02|E");
        // Front levels 01-04-00-07 read as middle 1 (red), right 4 (yellow), unused, left 7
        // (green), giving "100 001 010".
        assertEquals("1.2 m", text(host, "front"));
        assertEquals("100 001 010", segments(host, "front"));
        assertEquals("2.5 m", text(host, "back"));
        // Back levels 06-00-00-02: middle 6 is green and left 2 is red, giving "010 000 100".
        assertEquals("010 000 100", segments(host, "back"));

        // The front ending alone leaves the screen open; only the back ending as well closes it.
        send(host, "O-02-51|0-00.00-00-00-00-00|E");
        assertTrue(host.top() instanceof ParkAssistant);
        send(host, "O-02-52|0-00.00-00-00-00-00|E");
        assertTrue(host.top() instanceof MainMenu);
    }

    @Test
    public void theAssistantClosesOnEngineOffAndAboveTwentyAndBackKeepsItClosedUntilBothSidesEnd() {
        AppHost host = connected();
        String front = "O-02-51|1-01.20-01-04-00-07|E";
        String back = "O-02-52|1-01.20-06-06-00-06|E";
        String frontEnds = "O-02-51|0-00.00-00-00-00-00|E";
        // opened by the back alone: the front's reports of no parking leave it open
        send(host, back);
        send(host, frontEnds);
        assertTrue(host.top() instanceof ParkAssistant);
        // Engine off closes the screen even though the back side is still active.
        send(host, "O-00-01|0|E");
        assertTrue(host.top() instanceof MainMenu);

        send(host, back);
        // A speed of 20 keeps the screen open and 25 closes it.
        send(host, "O-03-06|20|E");
        assertTrue(host.top() instanceof ParkAssistant);
        send(host, "O-03-06|25|E");
        assertTrue(host.top() instanceof MainMenu);

        send(host, front);
        // After the back key, fresh reports from both sides and the front's end do not reopen it.
        // Only once the back has also ended does a new front report open it again.
        host.top().onBackPressed();
        host.run(500);
        send(host, front, back);
        send(host, frontEnds);
        send(host, back);
        assertTrue(host.top() instanceof MainMenu);
        send(host, "O-02-52|0-00.00-00-00-00-00|E");
        send(host, front);
        assertTrue(host.top() instanceof ParkAssistant);

        host.top().onBackPressed();
        send(host, frontEnds);
        // With PARK_ASSISTANT_ENABLED set to false, an active front report no longer opens the
        // screen.
        Help.getPref().edit().putBoolean(HappyPreferences.PARK_ASSISTANT_ENABLED, false).commit();
        send(host, front);
        assertTrue(host.top() instanceof MainMenu);
    }

    @Test
    public void levelsDistancesAndUnitsOfTheParkValues() {
        AppHost host = connected();
        send(host, "O-02-51|1-01.20-06-06-00-06|E");
        // levels 1-2 red, 3-5 yellow, 6-15 green, others none; columns middle, right, (unused), left
        send(host, "O-02-51|1-00.25-02-03-00-15|E", "O-02-52|1-03.10-05-06-00-16|E");
        // A distance of 0.25 shows STOP. Levels 02-03-00-15 give red middle, yellow right and
        // green left.
        assertEquals("STOP", text(host, "front"));
        assertEquals("100 001 010", segments(host, "front"));
        // A back distance of 3.10 shows the placeholder. Levels 05-06-00-16 give yellow middle and
        // green right, and 16 on the left shows nothing.
        assertEquals("-.- m", text(host, "back"));
        assertEquals("001 010 000", segments(host, "back"));
        // a back report of another length clears the back side
        send(host, "O-02-52|1-0.30|E", "O-02-51|1-00.26-00-00-00-00|E");
        assertEquals("000 000 000", segments(host, "back"));
        // A distance of 0.26 is still shown as a number, and levels of 00 hide every segment.
        assertEquals("0.26 m", text(host, "front"));
        assertEquals("000 000 000", segments(host, "front"));

        // UNIT "1" switches both sides to feet and inches.
        Help.getPref().edit().putString(HappyPreferences.UNIT, "1").commit();
        send(host, "O-02-51|1-02.75-06-06-00-06|E", "O-02-52|1-01.00-06-06-00-06|E");
        // In this unit 2.75 is shown as "2 ft 9 in", and a back distance of 1.00 already shows
        // STOP.
        assertEquals("2 ft 9 in", text(host, "front"));
        assertEquals("STOP", text(host, "back"));
        send(host, "O-02-51|1-09.50-06-06-00-06|E", "O-02-52|1-09.50-06-06-00-06|E");
        // Out of range, the two sides use different placeholders: "- ft - in" on the front, "-.-
        // ft" on the back.
        assertEquals("- ft - in", text(host, "front"));
        assertEquals("-.- ft", text(host, "back"));
    }
}
