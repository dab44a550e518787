/*
 * Tests trip recording and the trips screens by starting the app through AppHost, feeding frames
 * to its module and advancing the app's clock, then checking the saved tracks, the list and dialog
 * views, the toolbar actions and the exported CSV files. Six of the eight tests begin with
 * connect() and then use drive() or send(), which always run the app after sending so the service
 * can react before await() polls for the expected state. saved() opens a new handler on each call,
 * so the asserts read the rows as they stand in the database. The logger tests also check the
 * enabling preference, the GPS listeners and the track_logger table.
 */
package com.dorritec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dorritec.activities.MuricaTrackActivity;
import com.dorritec.activities.TrackActivity;
import com.dorritec.database.Track;
import com.dorritec.database.TrackDataBaseHandler;
import com.dorritec.database.TrackLoggerDataBaseHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Trips recorded from the module's data, listed, edited, merged, deleted and exported; the trip logger. */
@RunWith(RobolectricTestRunner.class)
public class TripsTest {

    /** Trips are timed by the wall clock, which run(5000) moves on by 2.5 s at least (a trip needs over 2 s of driving). */
    private static final long DRIVING = 5000;

    /**
     * Set by connect() or by a test's own AppHost.start; every helper reads it, so calling one
     * before either fails with a NullPointerException.
     */
    private AppHost host;

    private void connect() {
        host = AppHost.start("GA_2.0");
        host.connect();
        // Both ends connect asynchronously, so the test polls until each reports a connection;
        // await() gives up silently, leaving later asserts to catch a failed connection.
        await(() -> host.service.isConnected() && host.module.isConnected());
    }

    /**
     * Queues every frame first and only then runs 500 ms of the app's clock, so all frames of one
     * call are handled in the same run.
     */
    private void send(String... frames) {
        for (String frame : frames) {
            host.module.send(frame);
        }
        host.run(500);
    }

    /** A trip as the car reports it between two odometer readings: 1 l (32768 counts), top speed 80. */
    private void drive(String from, String to) {
        // Counting the trips beforehand lets the final await detect a new one, however many
        // earlier trips exist.
        int trips = saved().size();
        // The first batch gives the starting odometer reading, the counter's start of 1000 and the
        // value 50 that the next line waits for.
        send("O-00-01|1|E", "O-01-00|" + from + "|E", "O-02-26|1000|E", "O-03-06|50|E");
        // Waiting for the 50 to be readable from the service makes sure the trip has begun before
        // the wall-clock driving time starts.
        await(() -> "50".equals(host.service.getValue(306)));
        host.run(DRIVING);
        // The second batch raises the value to 80, gives the end odometer and a counter of 33768
        // (33768 - 1000 = 32768 counts), drops the value to 0 and sends the closing frame.
        send("O-03-06|80|E", "O-01-00|" + to + "|E", "O-02-26|33768|E", "O-03-06|0|E", "O-00-21|0|E");
        // drive() returns once the database holds one more trip than before, or after await's 100
        // rounds.
        await(() -> saved().size() > trips);
    }

    /**
     * The asserts take index 0 as the earliest-saved remaining trip, e.g. ids 1 then 3 after a
     * merge.
     */
    private List<Track> saved() {
        return new TrackDataBaseHandler(host.app).getAllTracks();
    }

    /**
     * Polls for up to 100 rounds of 100 ms (10 s of app clock) and returns without failing if the
     * condition never holds; the caller's assert reports it.
     */
    private void await(BooleanSupplier done) {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            host.run(100);
        }
    }

    private int loggedRows() {
        TrackLoggerDataBaseHandler log = new TrackLoggerDataBaseHandler(host.app);
        // Counts every row of the logger's table; the handler is closed in finally even if the
        // query throws.
        try (Cursor rows = log.getReadableDatabase().rawQuery("SELECT * FROM track_logger", null)) {
            return rows.getCount();
        } finally {
            log.close();
        }
    }

    private static String text(View parent, int id) {
        // The cast is unchecked, so the id must name a TextView inside parent.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private RecyclerView list() {
        // Looked up anew on each call because host.top() changes as screens open and close.
        return (RecyclerView) host.top().findViewById(R.id.track_listView);
    }

    private void assertActions(boolean delete, boolean merge) {
        // Reads the toolbar menu of the screen in front; the tests use it to show delete appears
        // with one selected row and merge only with two.
        Menu menu = ((Toolbar) host.top().findViewById(R.id.include)).getMenu();
        assertEquals(delete, menu.findItem(R.id.action_delete).isVisible());
        assertEquals(merge, menu.findItem(R.id.action_merge).isVisible());
    }

    /** A CSV row's columns; a quoted column keeps its commas. */
    private static String[] cells(String row) {
        // Splits at a comma only when an even number of quotes follows it, that is outside a
        // quoted field; doubled quotes keep the count even. Example: a,"b,c",d gives three cells.
        // Limit -1 keeps trailing empty cells, so an empty note still counts as a column.
        return row.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)", -1);
    }

    private static List<String> exported(String suffix) throws Exception {
        // Insists on exactly one matching file in the export folder, so a test can call this once
        // per suffix; the lines come back header first.
        File[] files = Help.getDir().listFiles((dir, name) -> name.endsWith(suffix));
        assertEquals(1, files.length);
        return Files.readAllLines(files[0].toPath());
    }

    @Test
    public void aTripIsRecordedFromTheModulesFramesAndSavedOnceWhenItEnds() {
        connect();
        // only the engine speed among the maxima
        send("O-00-01|1|E", "O-01-00|12000.0|E", "O-02-26|1000|E", "O-03-06|50|E", "O-02-00|2500|E");
        // Waiting for the 2500 just sent ensures the trip has started before DRIVING passes.
        await(() -> "2500".equals(host.service.getValue(200)));
        host.run(DRIVING);
        send("O-03-06|80|E", "O-01-00|12010.5|E", "O-02-26|33768|E");
        await(() -> "1.0".equals(host.service.getValue(291)));
        // The distance is the difference of the odometer readings: 12010.5 - 12000.0 = 10.5.
        assertEquals("10.5", host.service.getValue(273));
        assertEquals("1.0", host.service.getValue(291));
        // Computed as 100 × fuel / distance: 100 × 1.0 / 10.5 ≈ 9.52, the figure the detail dialog
        // shows in the next test.
        assertEquals(String.valueOf(100.0 / 10.5), host.service.getValue(292));
        send("O-03-06|0|E", "O-00-21|0|E");
        // The drop to 0 and the closing frame end the trip, and exactly one track must be saved.
        await(() -> saved().size() == 1);
        // the next trip ends with a disconnect
        send("O-02-26|1000|E", "O-03-06|50|E");
        await(() -> "50".equals(host.service.getValue(306)));
        host.run(DRIVING);
        // This trip covers 12012.5 - 12010.5 = 2.0 and 1000 counts, and no closing frame follows.
        send("O-03-06|0|E", "O-01-00|12012.5|E", "O-02-26|2000|E");
        await(() -> "2.0".equals(host.service.getValue(273)));
        // Disconnecting mid-trip still saves it, as the second track below proves.
        host.service.disconnect();
        host.run(500);

        List<Track> tracks = saved();
        assertEquals(2, tracks.size());
        // The first trip keeps 80 as its top speed and 2500 from the first batch as its engine
        // maximum.
        Track t = tracks.get(0);
        assertEquals(10.5, t.getDistance(), 1e-9);
        assertEquals(1.0, t.getFuel_comsumption(), 1e-9);
        assertEquals(80, t.getMax_speed(), 0);
        assertEquals(2500, t.getMax_rpm(), 0);
        // Driving time is wall-clock milliseconds and DRIVING guarantees at least 2.5 s, so only a
        // lower bound is checked.
        assertTrue(t.getDriving_Time() > 2000);
        assertEquals(2.0, tracks.get(1).getDistance(), 1e-9);
    }

    @Test
    public void theListShowsTripsNewestFirstAndTheDetailKeepsTheNote() {
        connect();
        drive("12000.0", "12010.5");
        // Two trips of 10.5 and 20.0.
        drive("12010.5", "12030.5");
        host.tap("Trips");

        assertTrue(host.top() instanceof TrackActivity);
        assertEquals(2, list().getChildCount());
        // Row 0 is the newer trip, numbered 2, with its distance formatted to two decimals.
        assertEquals("2", text(list().getChildAt(0), R.id.track_info_number));
        assertEquals("20.00", text(list().getChildAt(0), R.id.track_info_distance));
        assertEquals("10.50", text(list().getChildAt(1), R.id.track_info_distance));
        assertEquals(View.INVISIBLE, host.top().findViewById(R.id.track_no_saved).getVisibility());

        // Tapping the row's distance opens the detail dialog; the latest dialog's decor view holds
        // its fields.
        host.tap("10.50");
        View detail = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("10.50", text(detail, R.id.track_info_complete_distance));
        assertEquals("1.00", text(detail, R.id.track_info_complete_fuel_conusmption));
        assertEquals("9.52", text(detail, R.id.track_info_complete_average_fuel_consumption));
        assertEquals("80", text(detail, R.id.track_info_complete_max_speed));
        // Tapping a label shows its meaning as a toast.
        host.tap("Top speed");
        assertEquals("Speed", ShadowToast.getTextOfLatestToast());
        ((EditText) detail.findViewById(R.id.track_info_complete_description)).setText("To work");
        // Editing the note writes it at once: the database read shows it with no save action in
        // between.
        assertEquals("To work", new TrackDataBaseHandler(host.app).getTrack(1).getDescription());
    }

    @Test
    public void selectedTripsAreMergedOrDeletedAndDeleteAllEmptiesTheList() {
        connect();
        drive("12000.0", "12010.5");
        drive("12010.5", "12030.5");
        // Three trips of 10.5, 20.0 and 1.0.
        drive("12030.5", "12031.5");
        host.tap("Trips");
        assertActions(false, false);

        // The first Select shows delete only; the second also shows merge.
        host.tap("Select");
        assertActions(true, false);
        host.tap("Select");
        assertActions(true, true);
        host.menu("action_merge");
        assertActions(false, false);
        // Merging two of the three rows leaves one row fewer and clears the selection, which hides
        // both actions.
        assertEquals(2, list().getChildCount());
        List<Track> tracks = saved();
        assertEquals(Arrays.asList(1L, 3L), Arrays.asList(tracks.get(0).getId(), tracks.get(1).getId()));
        // Tracks 1 and 3 remain, with track 3 holding 20.0 + 1.0 = 21.0.
        assertEquals(21.0, tracks.get(1).getDistance(), 1e-9);

        host.tap("Select");
        host.menu("action_delete");
        assertEquals(1, list().getChildCount());
        // Deleting the one selected row leaves only track 3.
        assertEquals(3L, saved().get(0).getId());

        // Delete all needs no selection; afterwards the empty-list view is shown again.
        host.menu("action_delete_all_tracks");
        assertEquals(0, list().getChildCount());
        assertEquals(0, saved().size());
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.track_no_saved).getVisibility());
    }

    @Test
    public void exportWritesAllTripsToACsvAndTellsWhere() throws Exception {
        connect();
        drive("12000.0", "12010.5");
        host.tap("Trips");
        host.tap("10.50");
        View detail = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) detail.findViewById(R.id.track_info_complete_description)).setText("Home, then \"work\"");
        ShadowDialog.getLatestDialog().dismiss();
        // Export is a toolbar action of the list, used after the detail dialog is closed.
        host.menu("action_save_tracks");

        List<String> csv = exported("_Trips.csv");
        // The toast names the folder from Help.getDir() that exported() searched.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Trips saved to " + Help.getDir()));
        // One header line plus one line for the single trip.
        assertEquals(2, csv.size());
        assertEquals("Start,Stop,Driving time,Trip,Average speed,Fuel used,Average consumption,"
                + "max_km/h,max_rpm,max_PS,max_Nm,max_bar,max_°C,Note", csv.get(0));
        String[] row = cells(csv.get(1));
        assertEquals(14, row.length);
        assertEquals("10.50", row[3]);
        assertEquals("80", row[7]);
        // The note is wrapped in quotes and each inner quote doubled, which cells() keeps as one
        // column.
        assertEquals("\"Home, then \"\"work\"\"\"", row[13]);

        host.menu("action_delete_all_tracks");
        host.menu("action_save_tracks");
        // With no trips left a toast says so, and exported() is not consulted again.
        assertEquals("There are no trips to export.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theTripLoggerKeepsEachCycleWithGpsFixesAndWritesItsCsvAtTheTripsEnd() throws Exception {
        connect();
        host.tap("Trips");
        host.menu("action_logger_dialog");
        host.tap("Enable");
        // Enable in the logger dialog stores track_logger_activ_setting as true.
        assertTrue(Help.getPref().getBoolean("track_logger_activ_setting", false));

        send("O-00-01|1|E", "O-01-00|12000.0|E", "O-02-26|1000|E", "O-03-06|50|E");
        LocationManager gps = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        // Also waits until the app has registered a location listener, so the fix below reaches
        // it.
        await(() -> "50".equals(host.service.getValue(306)) && !shadowOf(gps).getRequestLocationUpdateListeners().isEmpty());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.1371);
        fix.setLongitude(11.5754);
        fix.setAltitude(519);
        // The fix is delivered to the registered listeners; its latitude is expected in the first
        // logged row.
        shadowOf(gps).simulateLocation(fix);
        host.run(DRIVING);
        send("O-03-06|80|E", "O-01-00|12010.5|E", "O-02-26|33768|E", "O-03-06|0|E", "O-00-21|0|E");
        await(() -> saved().size() == 1);
        await(() -> loggedRows() == 0); // the export runs in the background, then empties the log

        // The logger's file ends in _Trip.csv, apart from the trips export's _Trips.csv.
        List<String> csv = exported("_Trip.csv");
        List<String> header = Arrays.asList(csv.get(0).split(","));
        assertEquals("Time", header.get(0));
        // Header plus two logged rows: the first from the starting batch with speed 50 and the
        // fix, the second carrying the end odometer.
        assertEquals(3, csv.size());
        // Limit -1 keeps empty trailing cells, so each row matches the header's width.
        String[] first = csv.get(1).split(",", -1);
        assertEquals(header.size(), first.length);
        assertEquals("50", first[header.indexOf("Speed")]);
        assertEquals("48.1371", first[header.indexOf("Latitude")]);
        assertEquals("12010.5", csv.get(2).split(",", -1)[header.indexOf("Odometer")]);
        assertEquals(0, loggedRows());
        // No location listener remains registered after the trip ends.
        assertTrue(shadowOf(gps).getRequestLocationUpdateListeners().isEmpty());
    }

    @Test
    public void theTripLoggerKeepsItsRowsWhenItsCsvCannotBeWritten() throws Exception {
        connect();
        // Enables the logger through the preference directly instead of the dialog.
        Help.getPref().edit().putBoolean("track_logger_activ_setting", true).commit();
        File dir = Help.getDir(); // a file stands where the DorriTec folder belongs
        // A plain file in place of the folder makes writing the CSV fail.
        assertTrue(dir.delete() && dir.createNewFile());
        drive("12000.0", "12010.5");
        host.run(1000);
        // The two logged rows are still in the table after the failed export.
        assertEquals(2, loggedRows());
    }

    /** Merge: distance, fuel and driving time summed, earliest start, latest stop, maxima, notes joined; delete all hides the actions. */
    @Test
    public void mergeAndDeleteAllFollowTheirRules() {
        // No connection is needed: the trips are written straight into the database.
        host = AppHost.start("GA_2.0");
        TrackDataBaseHandler db = new TrackDataBaseHandler(host.app);
        db.addTrack(trip(1000, 4000, 2000, 10, 1, 100, 3000, 50, 200, 90, 1.2, "a"));
        db.addTrack(trip(5000, 9000, 3000, 5, 0.5, 120, 2500, 70, 150, 95, 0.8, "b"));
        // Ids 1, 2 and 3 follow insertion order; the list shows them as b, a, c.
        db.addTrack(trip(100, 500, 300, 2, 0.1, 30, 1000, 10, 50, 60, 0.1, "c"));
        host.tap("Trips");
        // rows: b, a, c
        host.tap("Select");
        host.tap("Select");
        // Merging b and a: distance 10 + 5 = 15, fuel 1 + 0.5 = 1.5, driving 2000 + 3000 = 5000,
        // start min(1000, 5000) = 1000, stop max(4000, 9000) = 9000, the larger of each maximum,
        // and the notes joined as "ab".
        host.menu("action_merge");

        List<Track> tracks = saved();
        assertEquals(2, tracks.size());
        Track m = tracks.get(0);
        // The merged track keeps id 2, b's id.
        assertEquals(2L, m.getId());
        assertEquals(15, m.getDistance(), 1e-9);
        assertEquals(1.5, m.getFuel_comsumption(), 1e-9);
        assertEquals(5000, m.getDriving_Time());
        assertEquals(1000, m.getStart_Time());
        assertEquals(9000, m.getStop_Time());
        assertEquals(120, m.getMax_speed(), 0);
        assertEquals(3000, m.getMax_rpm(), 0);
        assertEquals(70, m.getMax_ps(), 0);
        assertEquals(200, m.getMax_nm(), 0);
        assertEquals(95, m.getMax_temp(), 0);
        assertEquals(1.2, m.getMax_intakeAirBoostPressure(), 1e-9);
        assertEquals("ab", m.getDescription());

        host.tap("Select");
        host.tap("Select");
        // Delete all while two rows are selected must hide delete and merge as well.
        host.menu("action_delete_all_tracks");
        assertEquals(0, saved().size());
        assertActions(false, false);
    }

    /** The imperial list: its CSV names each column once and quotes a note; delete all hides the actions. */
    @Test
    public void theImperialExportNamesEachColumnOnce() throws Exception {
        host = AppHost.start("GA_2.0");
        // UNIT_AS_STRING set to "1" makes the Trips item open MuricaTrackActivity, as asserted
        // below.
        Help.getPref().edit().putString("UNIT_AS_STRING", "1").commit();
        new TrackDataBaseHandler(host.app).addTrack(trip(1000, 4000, 2000, 10, 1, 100, 3000, 50, 200, 90, 1.2, "Home, then work"));
        new TrackDataBaseHandler(host.app).addTrack(trip(100, 500, 300, 2, 0.1, 30, 1000, 10, 50, 60, 0.1, ""));
        host.tap("Trips");
        assertTrue(host.top() instanceof MuricaTrackActivity);
        host.menu("action_save_tracks");

        List<String> csv = exported("_Trips.csv");
        // indexOf takes the first match, so each lookup below only finds the right cell if every
        // header name appears once.
        List<String> header = Arrays.asList(csv.get(0).split(","));
        String[] row = cells(csv.get(1));
        assertEquals(14, header.size());
        assertEquals(14, row.length);
        // The first trip's stored values appear as they are: 100 under max_mph and 3000 under
        // max_rpm.
        assertEquals("100", row[header.indexOf("max_mph")]);
        assertEquals("3000", row[header.indexOf("max_rpm")]);
        assertEquals("10.00", row[header.indexOf("Trip")]);
        assertEquals("10.00", row[header.indexOf("Average consumption")]);
        // A note with a comma is quoted, so cells() keeps it as one column.
        assertEquals("\"Home, then work\"", row[header.indexOf("Note")]);

        host.tap("Select");
        host.tap("Select");
        host.menu("action_delete_all_tracks");
        assertActions(false, false);
    }

    private static Track trip(long start, long stop, long driving, double km, double fuel, double speed, double rpm,
                              double ps, double nm, double temp, double boost, String note) {
        // Takes the constructor's arguments in order; the parameter names label each position for
        // the tests above.
        Track t = new Track(start, stop, driving, km, fuel, speed, rpm, ps, nm, temp, boost);
        t.setDescription(note);
        return t;
    }
}
