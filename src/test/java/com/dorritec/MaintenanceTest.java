/*
 * Robolectric tests for the Maintenance screen and its sub-screens. Each test starts the app with
 * firmware GA_2.0 and connects it to a simulated module. It taps tiles and buttons, has the module
 * push frames with host.module.send and lets time pass with host.run. It then checks both the
 * frames the app wrote (host.module.received) and the text or visibility of views. Tests that
 * store car_engine or the odometer through Help.getPref before opening the screen remove those
 * keys again at their end, because the DPF entry depends on car_engine.
 */
package com.dorritec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dorritec.activities.DpfActivity;
import com.dorritec.activities.Maintenance;
import com.dorritec.activities.PidActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The Maintenance tile: overview, HappyTire, DPF and PID reader (error codes: ErrorCodesTest). */
@RunWith(RobolectricTestRunner.class)
public class MaintenanceTest {

    /**
     * Gives each test the same starting point: firmware GA_2.0, already connected.
     */
    static AppHost connected() {
        AppHost host = AppHost.start("GA_2.0");
        host.connect();
        return host;
    }

    /**
     * Reads a view of the activity in front as a TextView; a view of another type makes the cast
     * throw.
     */
    static String text(AppHost host, int id) {
        return ((TextView) host.top().findViewById(id)).getText().toString();
    }

    /**
     * Only VISIBLE counts as shown, so INVISIBLE and GONE both read as hidden.
     */
    static boolean shown(AppHost host, int id) {
        return host.top().findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void overviewShowsKeptThenLiveValuesAndTheDpfEntryOnlyForADiesel() {
        AppHost host = connected();
        // The stored odometer of 1000 is what the screen shows before any live frame arrives, and
        // Diesel is what makes the DPF icon visible.
        Help.getPref().edit().putString("happy_pref_odometer", "1000").putString("car_engine", "Diesel").commit();
        host.tap("Maintenance");
        assertTrue(host.top() instanceof Maintenance);
        assertEquals("1000 km", text(host, R.id.maintenance_odometer));
        assertTrue(shown(host, R.id.ic_dpf));

        // A live odometer of 123456.7 is shown as "123456 km", so the fraction is dropped rather
        // than rounded.
        host.module.send("O-01-00|123456.7|E");
        host.module.send("O-01-01|12.6|E");
        host.module.send("O-01-51|80|E");
        // The VIN view shows the 42 part followed by the 41 part.
        host.module.send("O-00-42|W0L000000|E");
        host.module.send("O-00-41|T12345678|E");
        host.run(500);
        assertEquals("123456 km", text(host, R.id.maintenance_odometer));
        assertEquals("12.6 V", text(host, R.id.maintenance_battery_voltage));
        assertEquals("80 %", text(host, R.id.maintenance_battery_state_of_charge));
        assertEquals("W0L000000T12345678", text(host, R.id.maintenance_vin));

        // Leaving and reopening with Petrol checks that the DPF icon is decided again on each
        // opening, not kept from the first.
        host.top().onBackPressed();
        host.run(500);
        Help.getPref().edit().putString("car_engine", "Petrol").commit();
        host.tap("Maintenance");
        assertFalse(shown(host, R.id.ic_dpf));
        Help.getPref().edit().remove("car_engine").remove("happy_pref_odometer").commit();
    }

    @Test
    public void happyTireReadsItsStateThenEnablesCalibratesAndDisables() {
        AppHost host = connected();
        host.tap("Maintenance");
        // Opening the screen reads setting 033; with the module's initial answer the info reads
        // Disabled.
        assertTrue(host.module.received.contains("I-03-01|033|E"));
        assertEquals("Disabled", text(host, R.id.happytire_info));
        // Enable writes 033 = 1 at once, without a confirmation dialog.
        host.tap("Enable");
        assertTrue(host.module.received.contains("I-03-02|033-00001|E"));

        // the module answers 033 = 1: the screen asks for 034; the module holds 034 = 0, which is calibrating
        host.run(500);
        assertTrue(host.module.received.contains("I-03-01|034|E"));
        assertEquals("Calibrating…", text(host, R.id.happytire_info));
        assertFalse(shown(host, R.id.button_happytire_calibrate));

        // An unrequested A- frame setting 034 = 1 is enough to move the info from Calibrating to
        // Enabled.
        host.module.send("A-03-01|034-00001|E");
        host.run(500);
        assertEquals("Enabled", text(host, R.id.happytire_info));
        // Calibrate writes 034 = 0 only after OK in its confirmation, which the assertions on
        // either side of that tap prove.
        host.tap("Calibrate");
        assertFalse(host.module.received.contains("I-03-02|034-00000|E"));
        host.tap("OK");
        assertTrue(host.module.received.contains("I-03-02|034-00000|E"));
        host.run(500);
        assertEquals("Calibrating…", text(host, R.id.happytire_info));
        assertFalse(shown(host, R.id.button_happytire_calibrate));

        // Disable likewise writes 033 = 0 only after OK, and afterwards its own button is hidden.
        host.tap("button_happytire_disable");
        assertFalse(host.module.received.contains("I-03-02|033-00000|E"));
        host.tap("OK");
        assertTrue(host.module.received.contains("I-03-02|033-00000|E"));
        host.run(500);
        assertEquals("Disabled", text(host, R.id.happytire_info));
        assertFalse(shown(host, R.id.button_happytire_disable));
    }

    @Test
    public void dpfSendsEightRequestsApartAndFillsTheEightValues() {
        AppHost host = connected();
        Help.getPref().edit().putString("car_engine", "Diesel").commit();
        host.tap("Maintenance");
        host.tap("Diesel particulate filter");
        assertTrue(host.top() instanceof DpfActivity);
        // PIDs in the order the screen requests them; each one pairs with the view at the same
        // index in ids.
        String[] pids = {"3276", "3277", "3278", "3047", "327A", "3273", "3274", "3275"};
        // The requests are spread out in time, so right after opening fewer than eight have gone
        // out, and after 3500 of run all eight have.
        assertTrue(dpfRequests(host).size() < pids.length);
        host.run(3500);
        List<String> requests = dpfRequests(host);
        assertEquals(pids.length, requests.size());
        for (int i = 0; i < pids.length; i++) {
            assertEquals("I-06-00|7E0-" + pids[i] + "|E", requests.get(i));
            // Answering PID i with the value 10 + i lets each view be matched to its PID, e.g.
            // 3276 → 10 → "10 km".
            host.module.send("A-06-00|7E0-" + pids[i] + "-" + (10 + i) + "|E");
        }
        host.run(500);
        int[] ids = {R.id.dpf_change_distance, R.id.dpf_distance_last_regeneration, R.id.dpf_average_reg_distance,
                R.id.dpf_clean_abort, R.id.dpf_avg_reg_time, R.id.dpf_pressure_diff, R.id.dpf_reg_status, R.id.dpf_percentage};
        // Units differ per value: km for the three distances, s for the average regeneration time,
        // % for the percentage, none for the rest.
        String[] shown = {"10 km", "11 km", "12 km", "13", "14 s", "15", "16", "17 %"};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(shown[i], text(host, ids[i]));
        }
        // leaving during the read stops its requests
        host.top().onBackPressed();
        host.run(500);
        // On this second visit the screen is left at once, and the total after 3500 staying below
        // 16 shows that this visit did not send all eight requests.
        host.tap("Diesel particulate filter");
        host.top().onBackPressed();
        host.run(3500);
        assertTrue(dpfRequests(host).size() < 2 * pids.length);
        Help.getPref().edit().remove("car_engine").commit();
    }

    /**
     * Keeps the received frames that are DPF-style requests (I-06-00), in the order they were
     * sent.
     */
    private static List<String> dpfRequests(AppHost host) {
        List<String> requests = new ArrayList<>();
        for (String frame : host.module.received) {
            if (frame.startsWith("I-06-00|")) {
                requests.add(frame);
            }
        }
        return requests;
    }

    @Test
    public void pidReaderPadsThePidToFourDigitsAndShowsTheAnswer() {
        AppHost host = connected();
        host.tap("Maintenance");
        host.tap("PID reader");
        assertTrue(host.top() instanceof PidActivity);
        ((EditText) host.top().findViewById(R.id.pid_input)).setText("1A");
        host.tap("Read PID");
        assertTrue(host.module.received.contains("I-06-00|7E0-001A|E"));
        host.module.send("A-06-00|7E0-001A-42|E");
        host.run(500);
        // The answer text is the payload of the A-06-00 frame, between the two | separators.
        assertEquals("Answer: 7E0-001A-42", text(host, R.id.pid_answer));
    }
}
