/*
 * Lists the saved driving tracks and lets the user select, delete, merge and export them, and edit
 * each track's note. onCreate builds a TrackAdapter, which loads every track through
 * TrackDataBaseHandler, sorts them newest start first and shows or hides the empty-list hint. The
 * adapter keeps the adapter positions of the selected rows. Each change to that selection reports
 * its size to setOptionButtonsVisible, which sets two flags and rebuilds the menu, so the delete
 * and merge items appear only when they apply. Menu actions call into the adapter, which writes to
 * the database, then changes the list in memory and refreshes the view. Export writes the current
 * list to a timestamped CSV file in the directory returned by Help.getDir().
 */
package com.dorritec.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NavUtils;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.soltalio.dorritec.common.activities.HappyActionBarActivity;
import com.dorritec.Help;
import com.dorritec.R;
import com.dorritec.database.Track;
import com.dorritec.database.TrackDataBaseHandler;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * Owns the menu flags and the export code; the inner adapter reaches back into it through
 * TrackActivity.this and the adapter field.
 */
public class TrackActivity extends HappyActionBarActivity {

    /**
     * Request codes only need to differ from each other, so that onRequestPermissionsResult can
     * tell which request answered.
     */
    public static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 55;
    public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 57;
    /**
     * Written only by setOptionButtonsVisible and read by onCreateOptionsMenu, so the menu always
     * matches the last selection count reported.
     */
    private boolean moreSelected, somethingSelected;
    /**
     * Stays null if the layout has no track_listView, and the menu handlers dereference it without
     * a check.
     */
    private TrackAdapter adapter;

    /**
     * Left empty, so values passed here are ignored by this activity.
     */
    @Override
    public void receive(int identifier, String value) {
    }

    /**
     * Left empty like receive().
     */
    @Override
    public void receiveRequested(int identifier, String value) {
    }

    /**
     * Stores the toolbar view id in the inherited toolBarId field; it is the same id that onCreate
     * looks up.
     */
    @Override
    public void setToolBarId() {
        toolBarId = R.id.include;
    }

    /**
     * Stores the floating button id in the inherited fabId field.
     */
    @Override
    public void setFabId() {
        fabId = R.id.fab;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only one request can be pending, so a storage request made in onCreate while the
        // location request was pending was dropped; it is made now.
        if (requestCode == MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION
                && ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
                && !ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Runs before the switch below, because the switch returns from both cases.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
        }
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
            case MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }
                return;
            }
        }
    }

    /**
     * Maps the selection count to menu flags: 0 hides delete and merge, 1 shows delete only, and 2
     * or more shows both. For example, selecting a third row passes 3 and takes the default
     * branch.
     */
    public void setOptionButtonsVisible(int count) {
        switch (count) {
            case 0:
                somethingSelected = false;
                moreSelected = false;
                break;
            case 1:
                somethingSelected = true;
                moreSelected = false;
                break;
            default:
                somethingSelected = true;
                moreSelected = true;
                break;
        }
        // Makes the menu be built again, so onCreateOptionsMenu reads the new flags.
        supportInvalidateOptionsMenu();
    }

    /**
     * Its signature fits a layout onClick handler. It adds a sample track only to the list in
     * memory; this method writes nothing to the database.
     */
    public void addDummyTrack(View view) {
        adapter.trackList.add(Track.getDummy());
        adapter.notifyDataSetChanged();
        showEmptyHint(false);
    }

    /**
     * Writes one header row, then one row per track in list order, which is newest first unless a
     * merge has appended a track at the end.
     */
    private void exportTracks() {
        // With no tracks, only a toast is shown and no file is created.
        if (adapter.getItemCount() == 0) {
            Toast.makeText(getApplicationContext(), getString(R.string.no_tracks_to_export), Toast.LENGTH_LONG).show();
        } else {

            // Locale.US keeps the digits ASCII on any device. The pattern gives date and time with
            // milliseconds and a numeric zone offset such as +0100.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
            // The file name is the timestamp, an underscore, the localized activity title and
            // .csv.
            File f = new File(Help.getDir(), dateFormat.format(new Date(System.currentTimeMillis())) + "_" + getString(R.string.track_activity_title) + ".csv");
            // The writer is closed on every path; on IOException the user is told that the file
            // was not saved.
            try (FileWriter fileWriter = new FileWriter(f)) {
                // Header holds 14 columns in the same order as the 14 row values built below, so a
                // column added to one must be added to the other. The labels are written without
                // quoting.
                String firstLine =
                        getString(R.string.track_startTime) + "," +
                        getString(R.string.track_stopTime) + "," +
                        getString(R.string.track_driving_time) + "," +
                        getString(R.string.track) + "," +
                        getString(R.string.track_average_speed) + "," +
                        getString(R.string.track_consumption) + "," +
                        getString(R.string.track_average_consumption) + "," +
                        "max_" + getString(R.string.cockpit_kmh) + "," +
                        "max_" + getString(R.string.cockpit_rpm) + "," +
                        "max_" + getString(R.string.performance_ps) + "," +
                        "max_" + getString(R.string.performance_nm) + "," +
                        "max_" + getString(R.string.track_intakeAirBoostPressure_unit) + "," +
                        "max_" + getString(R.string.cockpit_oil_temp) + "," +
                        getString(R.string.track_note) + "\n";

                fileWriter.write(firstLine);

                for (int i = 0; i < adapter.getItemCount(); i++) {
                    Track t = adapter.getItem(i);
                    String trackInfo;

                    // Date and time are joined with a space to form each of the first two columns,
                    // start and stop.
                    trackInfo = t.getDate() + " " + t.getStartTime() + "," +
                            t.getStopDate() + " " + t.getStopTime() + ",";
                    // Only the note goes through csvField; the numeric and time values are written
                    // as their getters return them.
                    trackInfo = trackInfo.concat(t.getDrivingTime() + "," +
                            t.getDistanceString() + "," +
                            t.getAverageSpeed() + "," +
                            t.getFuelComsumption() + "," +
                            t.getAverageFuelConsumption(this) + "," +
                            t.getMaxSpeed() + "," +
                            t.getMaxRpm() + "," +
                            t.getMaxPs() + "," +
                            t.getMaxNm() + "," +
                            t.getMaxIntakeAirBoostPressure() + "," +
                            t.getMaxTemp() + "," +
                            csvField(t.getDescription()) + "\n");

                    fileWriter.write(trackInfo);
                }
                // The explicit close flushes the file before the success toast; the second close
                // from try-with-resources has no effect on a closed FileWriter.
                fileWriter.close();
                Toast.makeText(getApplicationContext(), getString(R.string.track_saved) + f.getAbsolutePath(), Toast.LENGTH_LONG).show();
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), getString(R.string.track_not_saved) + f.getAbsolutePath(), Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * A note holding a comma, a quote or a line break is put in quotes, with its quotes doubled, so
     * it stays one column of its row.
     */
    static String csvField(String text) {
        // (?s) lets . match line breaks, and matches() needs the whole string to match. For
        // example, say "hi", ok becomes "say ""hi"", ok" and a note of abc is returned as is. A
        // null note is returned as null, which string concatenation writes as the text null.
        return text == null || !text.matches("(?s).*[,\"\r\n].*") ? text : "\"" + text.replace("\"", "\"\"") + "\"";
    }

    @Override
    public void init() {

    }

    /**
     * INVISIBLE keeps the hint's layout space; if the layout has no such view, nothing happens.
     */
    public void showEmptyHint(boolean empty) {
        Log.d(TAG, "isEmpty: " + empty);
        View v = findViewById(R.id.track_no_saved);
        if (v != null) {
            if (empty) {
                v.setVisibility(View.VISIBLE);

            } else {
                v.setVisibility(View.INVISIBLE);

            }
        }
    }

    /**
     * Order matters: content view, then toolbar, then adapter, then the two permission requests.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track);
        Toolbar toolBar = (Toolbar) findViewById(R.id.include);

        if (toolBar != null) {
            toolBar.setTitle(getTitle().toString());
            setSupportActionBar(toolBar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }

            // Turns 8 dp into pixels, so on a density of 2.0 the toolbar gets 16 px of elevation.
            float elevation = 8 * getResources().getDisplayMetrics().density;
            ViewCompat.setElevation(toolBar, elevation);

        }
        RecyclerView listView = (RecyclerView) findViewById(R.id.track_listView);
        if (listView != null) {
            // Tells the RecyclerView that item changes do not resize it, so it can skip a layout
            // pass on changes.
            listView.setHasFixedSize(true);
            listView.setLayoutManager(new LinearLayoutManager(this));
            // The adapter constructor calls showEmptyHint(), which looks up track_no_saved, so
            // setContentView must run before this point.
            adapter = new TrackAdapter(this);
            listView.setAdapter(adapter);

        }

        // Location is requested only when it is not granted and Android says no rationale is
        // needed; when a rationale is due, no request is made and no rationale is shown here.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && !ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                ) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        }
        // Storage is checked the same way right after. While the location dialog is pending this
        // request is dropped, and onRequestPermissionsResult asks again.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
                && !ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                ) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
        }
    }


    /**
     * Runs again after each supportInvalidateOptionsMenu, so visibility always comes from the
     * current flags.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.track, menu);
        menu.findItem(R.id.action_delete).setVisible(somethingSelected);
        menu.findItem(R.id.action_merge).setVisible(moreSelected);
        // The logger item title is rebuilt from the stored preference each time the menu is
        // created.
        MenuItem item = menu.findItem(R.id.action_logger_dialog);
        setLogMenuItemTitle(item);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * A missing preference reads as false, so the title shows disabled until the user enables the
     * logger.
     */
    private void setLogMenuItemTitle(MenuItem item) {
        //Change menu item
        if (Help.getPref().getBoolean(getString(R.string.track_logger_activ_setting), false)) {
            item.setTitle(getString(R.string.track_logger) + " (" + getString(R.string.enabled) + ")");
        } else {
            item.setTitle(getString(R.string.track_logger) + " (" + getString(R.string.disabled) + ")");

        }
    }

    /**
     * Returns true for every item, so any item not handled here is still reported as consumed.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // This ID represents the Home or Up button. In the case of this
                // activity, the Up button is shown. Use NavUtils to allow users
                // to navigate up one level in the application structure.
                NavUtils.navigateUpFromSameTask(this);
                return true;

            case R.id.action_delete:
                adapter.deleteSelectedTracks();
                break;
            case R.id.action_merge:
                adapter.mergeSelectedTracks();
                break;
            case R.id.action_save_tracks:
                exportTracks();
                break;
            case R.id.action_delete_all_tracks:
                adapter.removeAll();
                break;
            case R.id.action_logger_dialog:
                // The item is final so both button listeners can retitle the same menu item once
                // the preference is saved.
                new AlertDialog.Builder(this).setMessage(R.string.track_logger_info).setTitle(R.string.track_logger)
                        .setPositiveButton(R.string.enable,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // commit() writes synchronously before setLogMenuItemTitle
                                        // reads the preference back, so the title shows the new
                                        // state.
                                        Help.getPref().edit().putBoolean(getString(R.string.track_logger_activ_setting), true).commit();
                                        setLogMenuItemTitle(item);
                                    }
                                })
                        .setNegativeButton(R.string.disable, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Help.getPref().edit().putBoolean(getString(R.string.track_logger_activ_setting), false).commit();
                                setLogMenuItemTitle(item);
                            }
                        }).create().show();
                break;
        }
        return true;
    }

    /**
     * Holds the track list and the selection and performs every database change made from this
     * screen, opening and closing a TrackDataBaseHandler for each operation.
     */
    public class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.ViewHolder> {
        Context context;
        /**
         * Positions, not tracks, so they go stale when the list changes; every method that changes
         * the list clears this.
         */
        Vector<Integer> selectedItems = new Vector<>();
        List<Track> trackList;

        /**
         * Loads and sorts all tracks, closes the database handler, then updates the empty hint. It
         * runs once per onCreate.
         */
        public TrackAdapter(Context context) {
            super();
            this.context = context;
            TrackDataBaseHandler baseHandler = new TrackDataBaseHandler(getApplicationContext());
            trackList = baseHandler.getAllTracks();
            Collections.sort(trackList, new MyComparator());
            baseHandler.close();
            TrackActivity.this.showEmptyHint(isEmpty());
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // Passing the parent with attachToRoot false gives the row layout params from the
            // RecyclerView without adding it twice.
            View v = getLayoutInflater().inflate(R.layout.track_item_view, viewGroup, false);

            // 4 dp elevation for each row, half that of the toolbar.
            float elevation = 4 * context.getResources().getDisplayMetrics().density;
            ViewCompat.setElevation(v, elevation);

            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            // The position is kept in the holder so a click on its selector can toggle the right
            // entry in selectedItems.
            viewHolder.setTrack(getItem(position), position);

        }

        @Override
        public int getItemCount() {
            return trackList.size();
        }

        /**
         * Position is an index into trackList and follows its sort order.
         */
        public Track getItem(int position) {
            return trackList.get(position);
        }

        boolean isEmpty() {
            return trackList.isEmpty();
        }


        /**
         * List.remove(Object) drops the first track equal to t. The selection is cleared through
         * the activity's adapter field, which refers to this adapter once onCreate has set it.
         */
        void remove(Track t) {
            trackList.remove(t);
            adapter.selectedItems.clear();
        }

        /**
         * Each selected track is deleted from the database by id, then from the list. Afterwards
         * the empty hint and menu are updated from the new state.
         */
        public void deleteSelectedTracks() {
            TrackDataBaseHandler baseHandler = new TrackDataBaseHandler(context);

            // remove() clears the selection, so collect the selected tracks first
            Track[] selected = new Track[selectedItems.size()];
            for (int i = 0; i < selectedItems.size(); i++) {
                selected[i] = getItem(selectedItems.get(i));
            }
            for (Track t : selected) {
                baseHandler.deleteTrack(t.getId());
                remove(t);

            }
            baseHandler.close();
            selectedItems.clear();
            this.notifyDataSetChanged();
            TrackActivity.this.showEmptyHint(isEmpty());
            // The selection is empty here, so this hides both delete and merge.
            setOptionButtonsVisible(selectedItems.size());
        }

        /**
         * The first selected track absorbs the rest. Distance, fuel and driving time are summed,
         * start takes the earliest, stop the latest, and each maximum the larger value. For
         * example, a target with start 100, stop 200 and distance 5 merged with a track having
         * start 50, stop 300 and distance 3 ends with start 50, stop 300 and distance 8.
         */
        public void mergeSelectedTracks() {
            int i;
            Track[] track = new Track[selectedItems.size()];
            for (i = 0; i < selectedItems.size(); i++) {
                track[i] = getItem(selectedItems.get(i));
            }
            //remove from lists
            remove(track[0]);
            for (Track t : track) {
                if (track[0] != t) {
                    track[0].setDistance(t.getDistance() + track[0].getDistance());
                    track[0].setStart_Time(t.getStart_Time() < track[0].getStart_Time() ? t.getStart_Time() : track[0].getStart_Time());
                    track[0].setStop_Time(t.getStop_Time() > track[0].getStop_Time() ? t.getStop_Time() : track[0].getStop_Time());
                    track[0].setFuel_Comsumption(t.getFuel_comsumption() + track[0].getFuel_comsumption());
                    track[0].setDriving_Time(t.getDriving_Time() + track[0].getDriving_Time());
                    track[0].setMax_speed(t.getMax_speed() > track[0].getMax_speed() ? t.getMax_speed() : track[0].getMax_speed());
                    track[0].setMax_nm(t.getMax_nm() > track[0].getMax_nm() ? t.getMax_nm() : track[0].getMax_nm());
                    track[0].setMax_rpm(t.getMax_rpm() > track[0].getMax_rpm() ? t.getMax_rpm() : track[0].getMax_rpm());
                    track[0].setMax_Temp(t.getMax_temp() > track[0].getMax_temp() ? t.getMax_temp() : track[0].getMax_temp());
                    track[0].setMax_ps(t.getMax_ps() > track[0].getMax_ps() ? t.getMax_ps() : track[0].getMax_ps());
                    track[0].setMax_intakeAirBoostPressure(t.getMax_intakeAirBoostPressure() > track[0].getMax_intakeAirBoostPressure() ? t.getMax_intakeAirBoostPressure() : track[0].getMax_intakeAirBoostPressure());
                    // Each other track's note is put in front of the target's note with no
                    // separator. With notes A on the target and then B and C, the result is BA,
                    // then CBA; a null note counts as empty.
                    track[0].setDescription((t.getDescription() != null ? t.getDescription() : "") + (track[0].getDescription() != null ? track[0].getDescription() : ""));
                }
            }
            // The other tracks are deleted by id, and the target is updated in place, so it keeps
            // its own id.
            TrackDataBaseHandler baseHandler = new TrackDataBaseHandler(context);
            for (i = 1; i < track.length; i++) {
                baseHandler.deleteTrack(track[i].getId());
                remove(track[i]);

            }
            trackList.add(track[0]);
            baseHandler.updateTrack(track[0]);
            baseHandler.close();
            selectedItems.clear();
            this.notifyDataSetChanged();
            setOptionButtonsVisible(selectedItems.size());
        }

        /**
         * Clears the database first, then the list and selection, so the hint shows and both
         * selection menu items hide.
         */
        public void removeAll() {
            TrackDataBaseHandler baseHandler = new TrackDataBaseHandler(context);
            baseHandler.deleteAllTrack();
            baseHandler.close();
            trackList.clear();
            selectedItems.clear();
            this.notifyDataSetChanged();
            TrackActivity.this.showEmptyHint(isEmpty());
            setOptionButtonsVisible(selectedItems.size());
        }

        /**
         * The parameter is an Integer, so Vector.remove picks remove(Object) and removes by value,
         * not by index. With selection [3, 1], toggling 1 leaves [3].
         */
        protected void switchSelectedState(Integer position) {
            if (!selectedItems.contains(position)) {

                selectedItems.add(position);
            } else {
                selectedItems.remove(position);

            }
            setOptionButtonsVisible(selectedItems.size());
        }

        /**
         * One row: it shows the track summary and a flipper that marks selection. A click on the
         * row itself opens the full detail dialog.
         */
        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            View view;
            TextView startTime, stopTime, distance, date, number;
            public Track track;
            ViewFlipper selectLayout;
            /**
             * Updated on each bind, because RecyclerView reuses holders for other positions.
             */
            int position;


            public ViewHolder(View view) {
                super(view);
                this.view = view;
                startTime = (TextView) view.findViewById(R.id.track_info_start);
                stopTime = (TextView) view.findViewById(R.id.track_info_stop);
                selectLayout = (ViewFlipper) view.findViewById(R.id.track_info_select);
                distance = (TextView) view.findViewById(R.id.track_info_distance);
                number = (TextView) view.findViewById(R.id.track_info_number);
                date = (TextView) view.findViewById(R.id.track_info_date);
                view.setOnClickListener(this);
                // Toggles the selection, rebinds all rows so every flipper matches selectedItems,
                // then flips this one to show the change at once.
                selectLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        switchSelectedState(position);
                        adapter.notifyDataSetChanged();
                        ((ViewFlipper) view).showNext();
                    }
                });

            }

            /**
             * Resets every field, because a reused holder still shows the last track it was bound
             * to.
             */
            public void setTrack(Track track, int position) {
                this.position = position;
                startTime.setText(track.getStartTime());
                stopTime.setText(track.getStopTime());
                distance.setText(track.getDistanceString());
                date.setText(track.getDate());
                number.setText(String.valueOf(track.getId()));
                this.track = track;
                // Child 1 is the selected look and child 0 the unselected one.
                selectLayout.setDisplayedChild(selectedItems.contains(position) ? 1 : 0);

            }

            /**
             * Builds a new dialog each time with every stored value of the track and an editable
             * note.
             */
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(TrackActivity.this);
                LayoutInflater inflater = getLayoutInflater();

                // A throwaway FrameLayout gives the inflated root its layout params without
                // attaching it anywhere.
                View detailView = inflater.inflate(R.layout.track_complete_view, new FrameLayout(view.getContext()), false);
                TextView startTime, startTime_date, stop, fuelConsum, distance, averageFuelConsum,
                        stop_date, driving, averageSpeed, maxTemp, maxSpeed, maxRpm, maxPs, maxNm, maxIntakeAirBoostPressure;
                EditText editText = (EditText) detailView.findViewById(R.id.track_info_complete_description);

                // Each number is used both as a string view tag in the detail layout and as an
                // index into the happy_blue_data_names array.
                int[] max_values = {306, 202, 111, 200, 210, 260};
                startTime = (TextView) detailView.findViewById(R.id.track_info_complete_start);
                startTime_date = (TextView) detailView.findViewById(R.id.track_info_complete_start_date);
                stop = (TextView) detailView.findViewById(R.id.track_info_complete_stop);
                stop_date = (TextView) detailView.findViewById(R.id.track_info_complete_stop_date);
                driving = (TextView) detailView.findViewById(R.id.track_info_complete_driving_time);
                fuelConsum = (TextView) detailView.findViewById(R.id.track_info_complete_fuel_conusmption);
                averageFuelConsum = (TextView) detailView.findViewById(R.id.track_info_complete_average_fuel_consumption);
                distance = (TextView) detailView.findViewById(R.id.track_info_complete_distance);
                averageSpeed = (TextView) detailView.findViewById(R.id.track_info_complete_average_speed);
                maxSpeed = (TextView) detailView.findViewById(R.id.track_info_complete_max_speed);
                maxRpm = (TextView) detailView.findViewById(R.id.track_info_complete_max_rpm);
                maxPs = (TextView) detailView.findViewById(R.id.track_info_complete_max_ps);
                maxNm = (TextView) detailView.findViewById(R.id.track_info_complete_max_nm);
                maxTemp = (TextView) detailView.findViewById(R.id.track_info_complete_max_temp);
                maxIntakeAirBoostPressure = (TextView) detailView.findViewById(R.id.track_info_complete_max_intake_air_boost_pressure);
                //set click listeners showing the data name
                for (final int i : max_values) {
                    // A value with no tagged view in the layout is skipped.
                    View v = detailView.findViewWithTag(String.valueOf(i));
                    if (v != null) {
                        v.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                // i is final, so each listener keeps its own index into the array.
                                String name = getApplicationContext().getResources().getStringArray(R.array.happy_blue_data_names)[i];
                                Toast.makeText(getApplicationContext(), name, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }

                // The note is set before the watcher is added, so filling the field does not
                // trigger a database write.
                editText.setText(track.getDescription());
                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }
                    // Runs on every edit, including each keystroke: it stores the note in the
                    // track, refreshes the list and writes the track to the database.
                    @Override
                    public void afterTextChanged(Editable s) {
                        track.setDescription(s.toString());
                        adapter.notifyDataSetChanged();
                        TrackDataBaseHandler baseHandler = new TrackDataBaseHandler(getApplicationContext());

                        baseHandler.updateTrack(track);
                        baseHandler.close();
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }
                });

                // The remaining fields are filled from the same track getters that the CSV export
                // uses.
                startTime.setText(track.getStartTime());
                stop.setText(track.getStopTime());
                driving.setText(track.getDrivingTime());
                maxIntakeAirBoostPressure.setText(track.getMaxIntakeAirBoostPressure());
                startTime_date.setText(track.getDate());
                stop_date.setText(track.getStopDate());
                fuelConsum.setText(track.getFuelComsumption());
                averageFuelConsum.setText(track.getAverageFuelConsumption(TrackActivity.this));
                distance.setText(track.getDistanceString());
                averageSpeed.setText(track.getAverageSpeed());
                maxSpeed.setText(track.getMaxSpeed());
                maxRpm.setText(track.getMaxRpm());
                maxPs.setText(track.getMaxPs());
                maxNm.setText(track.getMaxNm());
                maxTemp.setText(track.getMaxTemp());

                // The dialog is created and shown at once and is not kept, so each row click
                // builds a new one.
                builder.setView(detailView).create().show();
            }
        }

        /**
         * Sorts newest start time first.
         */
        private class MyComparator implements Comparator<Track> {

            @Override
            public int compare(Track first, Track second) {
                // The long difference is reduced to its sign instead of being cast to int, which
                // could overflow. For start times 200 and 100 the difference is 100, so -1 puts
                // the 200 track first.
                long diff = first.getStart_Time() - second.getStart_Time();
                if (diff > 0)
                    return -1;
                else if (diff < 0)
                    return 1;
                return 0;
            }

        }
    }


}
