/*
 * Lists saved tracks, newest first, in a RecyclerView, and lets the user inspect, select, delete,
 * merge, clear and export them. The inner TrackAdapter loads every track from TrackDataBaseHandler
 * once, in its constructor. After that, each delete, merge, clear or note edit changes both the
 * in-memory list and the database, so the two stay in step. Selection is kept as list positions in
 * the adapter, and every change passes the count to setOptionButtonsVisible. That method sets two
 * flags and rebuilds the options menu, so delete shows for one or more selected tracks and merge
 * for two or more. The menu can also export all listed tracks to a CSV file and switch a logger
 * preference.
 */
package com.dorritec.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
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

public class MuricaTrackActivity extends HappyActionBarActivity {


    /**
     * Read by onCreateOptionsMenu: the first shows delete when at least one track is selected, the
     * second shows merge when at least two are. Only setOptionButtonsVisible writes them.
     */
    private boolean somethingSelected, moreSelected;
    /**
     * Created in onCreate after the layout is set; the menu handlers and exportTracks dereference
     * it, so they rely on onCreate having run.
     */
    private TrackAdapter adapter;

    @Override
    public void setToolBarId() {
        // Assigns the toolbar id into a field inherited from the base activity.
        toolBarId = R.id.include;
    }

    @Override
    public void setFabId() {
        fabId = R.id.fab;
    }

    /**
     * Writes a header line, then one row per adapter entry in the adapter's current order, to a
     * new file in Help.getDir(). An empty list only shows a toast and creates no file.
     */
    private void exportTracks(Context context) {

        if (adapter.getItemCount() == 0) {
            Toast.makeText(getApplicationContext(), getString(R.string.no_tracks_to_export), Toast.LENGTH_LONG).show();
        } else {


            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
            // The file name is the current time with milliseconds and a numeric UTC offset, an
            // underscore, the localized activity title and ".csv", so exports a millisecond apart
            // get different names.
            File f = new File(Help.getDir(), dateFormat.format(new Date(System.currentTimeMillis())) + "_" + getString(R.string.track_activity_title) + ".csv");
            FileWriter fileWriter = null;
            try {
                f.createNewFile();
                fileWriter = new FileWriter(f);

                // The header has fourteen columns, and the row built below writes its fields in
                // the same order: start, stop, driving time, distance, average speed, consumption,
                // average consumption, the six maxima, then the note. Keep both in step when
                // adding a column.
                String firstLine = getString(R.string.track_startTime) + "," + getString(R.string.track_stopTime) + "," +
                        getString(R.string.track_driving_time) + "," + getString(R.string.track) + "," + getString(R.string.track_average_speed) + "," +
                        getString(R.string.track_consumption) + "," + getString(R.string.track_average_consumption) + "," +
                        "max_mph" + "," + "max_rpm" + "," + "max_HP" + "," + "max_" + getString(R.string.performance_nm) + "," +
                        "max_psi" + "," + "max_°F" + "," + getString(R.string.track_note) + "\n";
                fileWriter.write(firstLine);

                for (int i = 0; i < adapter.getItemCount(); i++) {
                    Track t = adapter.getItem(i);

                    // The start and stop columns each join a date and a time with a space, so each
                    // fills one CSV field; only the description goes through
                    // TrackActivity.csvField.
                    String trackInfo = t.getDate() + " " + t.getStartTime() + "," + t.getStopDate() + " " + t.getStopTime() + ",";
                    trackInfo = trackInfo.concat(t.getDrivingTime() + "," + t.getDistanceString() + "," + t.getAverageSpeed() + "," +
                            t.getFuelComsumption() + "," + t.getAverageFuelConsumption(context) + "," + t.getMaxSpeed() + "," + t.getMaxRpm() + "," + t.getMaxPs() +
                            "," + t.getMaxNm() + "," + t.getMaxIntakeAirBoostPressure() + "," + t.getMaxTemp() + "," + TrackActivity.csvField(t.getDescription()) + "\n");


                    fileWriter.write(trackInfo);
                }


                // Closing here flushes the buffered rows before the success toast reports the
                // path.
                fileWriter.close();
                Toast.makeText(getApplicationContext(), getString(R.string.track_saved) + f.getAbsolutePath(), Toast.LENGTH_LONG).show();
            } catch (IOException e) {
                e.printStackTrace();
                // An IOException from creating, opening or writing the file ends the export and
                // reports the intended path as not saved.
                Toast.makeText(getApplicationContext(), getString(R.string.track_not_saved) + f.getAbsolutePath(), Toast.LENGTH_LONG).show();
            } finally {
                // Closes the writer also when a write failed.
                try {
                    if (fileWriter != null)
                        fileWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }


    }

    @Override
    public void init() {


    }

    /**
     * Uses INVISIBLE rather than GONE, so the hidden hint keeps its space in the layout. It looks
     * the view up by id on each call, so the content view must already be set.
     */
    public void showEmptyHint(boolean empty) {
        Log.d(TAG, "isEmpty: " + empty);
        if (empty) {
            findViewById(R.id.track_no_saved).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.track_no_saved).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before the adapter is created: the adapter constructor calls showEmptyHint,
        // which finds its view in this layout.
        setContentView(R.layout.activity_track);

// Show the Up button in the action bar.
        Toolbar toolBar = (Toolbar) findViewById(R.id.include);
        toolBar.setTitle(getTitle().toString());
        setSupportActionBar(toolBar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Converts 8 dp to pixels; at density 2.0 the elevation is 16 px.
        ViewCompat.setElevation(toolBar, 8 * getResources().getDisplayMetrics().density);

        RecyclerView listView = (RecyclerView) findViewById(R.id.track_listView);

        listView.setHasFixedSize(true);

        // use a linear layout manager
        listView.setLayoutManager(new LinearLayoutManager(this));

        // Loads and sorts all stored tracks while onCreate runs, so the list is complete before
        // the first layout.
        adapter = new TrackAdapter(this);
        listView.setAdapter(adapter);


    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.track, menu);


        // Runs again after each supportInvalidateOptionsMenu in setOptionButtonsVisible, so item
        // visibility follows the current flags.
        menu.findItem(R.id.action_delete).setVisible(somethingSelected);
        menu.findItem(R.id.action_merge).setVisible(moreSelected);
        setLogMenuItemTitle(menu.findItem(R.id.action_logger_dialog));
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The preference defaults to false, so the title reads disabled until the user enables the
     * logger in the dialog.
     */
    private void setLogMenuItemTitle(MenuItem item) {
        if (Help.getPref().getBoolean(getString(R.string.track_logger_activ_setting), false)) {

            item.setTitle(getString(R.string.track_logger) + " (" + getString(R.string.enabled) + ")");
        } else {
            item.setTitle(getString(R.string.track_logger) + " (" + getString(R.string.disabled) + ")");
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Every case returns true. Delete and merge can only be reached while their items are
        // visible, and setOptionButtonsVisible ties that visibility to the selection size.
        switch (item.getItemId()) {
            case android.R.id.home:
                // This ID represents the Home or Up button. In the case of this
                // activity, the Up button is shown. Use NavUtils to allow users
                // to navigate up one level in the application structure.
                NavUtils.navigateUpFromSameTask(this);
                break;
            case R.id.action_delete:
                adapter.deleteSelectedTracks();
                break;
            case R.id.action_merge:
                adapter.mergeSelectedTracks();
                break;
            case R.id.action_save_tracks:
                exportTracks(this);
                break;
            case R.id.action_delete_all_tracks:
                // Deletes every stored track, not just the selected ones.
                adapter.removeAll();
                break;
            case R.id.action_logger_dialog:

                new AlertDialog.Builder(this)
                        .setMessage(R.string.track_logger_info)
                        .setTitle(R.string.track_logger)
                        .setPositiveButton(R.string.enable, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // commit() writes the preference synchronously, so the title
                                // refresh on the next line reads the new value.
                                Help.getPref().edit().putBoolean(getString(R.string.track_logger_activ_setting), true).commit();
                                // item is the menu item captured as final when the dialog was
                                // opened.
                                setLogMenuItemTitle(item);
                            }
                        }).setNegativeButton(R.string.disable, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Help.getPref().edit().putBoolean(getString(R.string.track_logger_activ_setting), false).commit();
                        setLogMenuItemTitle(item);
                    }
                })

                        .create().show();


                break;

            default:
                break;
        }
        return true;
    }

    @Override
    public void receive(int dataStreamId, String data) {

    }

    @Override
    public void receiveRequested(int responseId, String data) {

    }

    /**
     * Maps a selection count to the two menu flags: 0 hides both, 1 shows delete only, and 2 or
     * more shows delete and merge. For example, 3 falls to the default case and sets both true.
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
        }
        // Invalidating makes the framework call onCreateOptionsMenu again, which reads the flags
        // set above.
        supportInvalidateOptionsMenu();
    }

    /**
     * Holds the track list and the selection behind the list view. The activity's adapter field
     * points to this same instance, which remove() uses.
     */
    public class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.ViewHolder> {


        /**
         * Holds positions in trackList, in the order they were selected, not track ids. Any change
         * to the list's order or length makes them stale, which is why remove() clears them.
         */
        Vector<Integer> selectedItems = new Vector<Integer>();
        List<Track> trackList;
        Context context;
        private MyComparator comparator;

        /**
         * Sorts newest first with MyComparator and closes its database handle before returning.
         */
        public TrackAdapter(Context context) {
            super();

            this.context = context;
            TrackDataBaseHandler db = new TrackDataBaseHandler(getApplicationContext());
            trackList = db.getAllTracks();
            Collections.sort(trackList, new MyComparator());

            db.close();
            MuricaTrackActivity.this.showEmptyHint(isEmpty());
        }

        /**
         * Throws IndexOutOfBoundsException for a position outside the list.
         */
        public Track getItem(int position) {
            return trackList.get(position);
        }


        /**
         * This is the adapter's own check; the activity's showEmptyHint(boolean) only toggles the
         * message.
         */
        boolean isEmpty() {
            return trackList.isEmpty();
        }

        /**
         * Removes by object equality and clears the whole selection, because positions after the
         * removed track shift down by one.
         */
        void remove(Track t) {
            trackList.remove(t);
            adapter.selectedItems.clear();

        }


        /**
         * Deletes each selected track from the database by id and from the list. It then resets
         * the selection, the empty hint and the menu flags. With nothing selected the loops do
         * nothing, but the reset still runs.
         */
        public void deleteSelectedTracks() {
            TrackDataBaseHandler db = new TrackDataBaseHandler(context);
            // collect the tracks first, remove() clears the selection
            Track[] selected = new Track[selectedItems.size()];
            for (int i = 0; i < selectedItems.size(); i++) {
                selected[i] = getItem(selectedItems.get(i));
            }
            for (Track t : selected) {

                db.deleteTrack(t.getId());
                remove(t);

            }
            db.close();
            selectedItems.clear();
            notifyDataSetChanged();
            MuricaTrackActivity.this.showEmptyHint(isEmpty());
            setOptionButtonsVisible(0);
        }

        /**
         * Folds every other selected track into the first one selected (selection order, not list
         * order) and keeps only that one. It reads track[0], so at least one track must be
         * selected; the merge item is shown only for two or more.
         */
        public void mergeSelectedTracks() {

            Track[] track = new Track[selectedItems.size()];

            for (int i = 0; i < selectedItems.size(); i++) {
                track[i] = getItem(selectedItems.get(i));
            }
                        /*	merge Tracks	*/

            remove(track[0]);
            // Sums distance, fuel and driving time, and takes the earliest start, the latest stop
            // and the highest of each maximum. Example: the first track starts at 100 and stops at
            // 200, the second starts at 50 and stops at 150, so the result runs from 50 to 200.
            // The identity check skips track[0] itself.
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
                    // Each other track's note goes in front of the running text, and a null counts
                    // as empty. Selecting A, B and C with notes a, b and c gives "cba".
                    track[0].setDescription((t.getDescription() != null ? t.getDescription() : "") + (track[0].getDescription() != null ? track[0].getDescription() : ""));

                }
            }

            // Deletes the absorbed tracks by id, then updates the kept one in place, so the merged
            // track keeps track[0]'s id.
            TrackDataBaseHandler db = new TrackDataBaseHandler(context);
            for (int i = 1; i < track.length; i++) {
                db.deleteTrack(track[i].getId());
                remove(track[i]);
            }
            db.updateTrack(track[0]);
            // track[0] was taken out of the list before merging, so this adds it back once, at the
            // end of the list rather than in start-time order.
            trackList.add(track[0]);
            db.close();
            selectedItems.clear();
            notifyDataSetChanged();
            setOptionButtonsVisible(0);

        }

        /**
         * Removes every stored track from the database, then empties the list and the selection to
         * match.
         */
        public void removeAll() {

            TrackDataBaseHandler db = new TrackDataBaseHandler(context);
            db.deleteAllTrack();
            db.close();
            trackList.clear();
            selectedItems.clear();
            notifyDataSetChanged();
            MuricaTrackActivity.this.showEmptyHint(isEmpty());
            setOptionButtonsVisible(0);
        }

        /**
         * Adds the position when absent and removes it when present, so two taps cancel out; the
         * new size then sets the menu flags.
         */
        protected void switchSelectedState(Integer position) {


            // The argument is an Integer, so Vector.remove(Object) removes this value rather than
            // the element at that index. Changing the parameter to int would switch to removal by
            // index.
            if (!selectedItems.contains(position))
                selectedItems.add(position);
            else
                selectedItems.remove(position);
            setOptionButtonsVisible(selectedItems.size());
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View v = getLayoutInflater().inflate(R.layout.murica_track_item_view, viewGroup, false);
            // Converts 4 dp of elevation to pixels, e.g. 8 px at density 2.0.
            ViewCompat.setElevation(v, 4 * context.getResources().getDisplayMetrics().density);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            // Passes the position so the holder can toggle selection and choose the flipper child
            // from selectedItems.
            viewHolder.setTrack(getItem(position), position);
        }

        @Override
        public int getItemCount() {
            return trackList.size();
        }


        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            View view;
            TextView startTime, stopTime;
            TextView distance;
            TextView number, date;
            ViewFlipper selectLayout;
            /**
             * Holds the position from the last bind. The select handler toggles this value, so it
             * must be refreshed on each bind.
             */
            int position;
            public Track track;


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
                // Toggles selection for the bound position, redraws all rows, then advances the
                // flipper to its other child.
                selectLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        switchSelectedState(position);
                        notifyDataSetChanged();


                        ((ViewFlipper) view).showNext();

                    }
                });


            }


            public void setTrack(Track track, int position) {
                this.position = position;
                this.startTime.setText(track.getStartTime());


                this.stopTime.setText(track.getStopTime());


                this.distance.setText(track.getDistanceString());
                this.date.setText(track.getDate());
                this.number.setText(track.getId() + "");
                this.track = track;

                // Child 1 marks a selected row and child 0 an unselected one.
                selectLayout.setDisplayedChild(selectedItems.contains(position) ? 1 : 0);


            }

            /**
             * Opens a dialog with every detail of the bound track; the note field in it edits the
             * track directly.
             */
            @Override
            public void onClick(View arg0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MuricaTrackActivity.this);

                LayoutInflater inflater = getLayoutInflater();

                View layout = inflater.inflate(R.layout.murica_track_complete_view, null);
                TextView startTime = (TextView) layout.findViewById(R.id.track_info_complete_start);

                TextView startTime_date = (TextView) layout.findViewById(R.id.track_info_complete_start_date);
                TextView stop = (TextView) layout.findViewById(R.id.track_info_complete_stop);
                TextView stop_date = (TextView) layout.findViewById(R.id.track_info_complete_stop_date);
                TextView driving = (TextView) layout.findViewById(R.id.track_info_complete_driving_time);
                TextView fuelConsum = (TextView) layout.findViewById(R.id.track_info_complete_fuel_conusmption);
                TextView averageFuelConsum = (TextView) layout.findViewById(R.id.track_info_complete_average_fuel_consumption);
                TextView distance = (TextView) layout.findViewById(R.id.track_info_complete_distance);
                TextView averageSpeed = (TextView) layout.findViewById(R.id.track_info_complete_average_speed);
                TextView maxSpeed = (TextView) layout.findViewById(R.id.track_info_complete_max_speed);
                TextView maxRpm = (TextView) layout.findViewById(R.id.track_info_complete_max_rpm);
                TextView maxPs = (TextView) layout.findViewById(R.id.track_info_complete_max_ps);
                TextView maxNm = (TextView) layout.findViewById(R.id.track_info_complete_max_nm);
                TextView maxTemp = (TextView) layout.findViewById(R.id.track_info_complete_max_temp);
                TextView maxIntakeAirBoostPressure = (TextView) layout.findViewById(R.id.track_info_complete_max_intake_air_boost_pressure);
                EditText editText = (EditText) layout.findViewById(R.id.track_info_complete_description);
                // views tagged with a data id show that data's name when tapped
                int[] max_values = new int[]{306, 202, 111, 200, 210, 260};
                for (final int i : max_values) {
                    View v = layout.findViewWithTag(String.valueOf(i));
                    if (v != null)
                        v.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                String name = getApplicationContext().getResources().getStringArray(R.array.happy_blue_data_names)[i];
                                Toast.makeText(getApplicationContext(), name, Toast.LENGTH_SHORT).show();
                            }
                        });
                }

                // The text is set before the watcher is attached, so filling the field does not
                // trigger a database write.
                editText.setText(track.getDescription());

                editText.addTextChangedListener(new TextWatcher() {


                    @Override
                    public void afterTextChanged(Editable s) {
                        // Runs on every edit, so each keystroke stores the full text in the Track
                        // and writes it to the database through a new handler.
                        track.setDescription(s.toString());
                        adapter.notifyDataSetChanged();
                        TrackDataBaseHandler db = new TrackDataBaseHandler(getApplicationContext());
                        db.updateTrack(track);
                        db.close();
                    }

                    @Override
                    public void beforeTextChanged(CharSequence arg0, int arg1,
                                                  int arg2, int arg3) {

                    }

                    @Override
                    public void onTextChanged(CharSequence arg0, int arg1,
                                              int arg2, int arg3) {

                    }


                });

                startTime.setText(track.getStartTime());
                stop.setText(track.getStopTime());
                driving.setText(track.getDrivingTime());
                maxIntakeAirBoostPressure.setText(track.getMaxIntakeAirBoostPressure());


                startTime_date.setText(track.getDate());
                stop_date.setText(track.getStopDate());
                fuelConsum.setText(track.getFuelComsumption());
                averageFuelConsum.setText(track.getAverageFuelConsumption(MuricaTrackActivity.this));
                distance.setText(track.getDistanceString());
                averageSpeed.setText(track.getAverageSpeed());
                maxSpeed.setText(track.getMaxSpeed());
                maxRpm.setText(track.getMaxRpm());
                maxPs.setText(track.getMaxPs());
                maxNm.setText(track.getMaxNm());
                maxTemp.setText(track.getMaxTemp());


                builder.setView(layout).create().show();
            }
        }

        /**
         * Orders tracks by start time, newest first.
         */
        private class MyComparator implements Comparator<Track> {


            @Override
            public int compare(Track first, Track second) {
                long timeDiff = first.getStart_Time() - second.getStart_Time();
                // Compares by sign instead of casting the long difference to int, which could
                // overflow. For example, start times 200 and 100 give a difference of 100, so it
                // returns -1 and the track starting at 200 comes first.
                return timeDiff > 0 ? -1 : timeDiff < 0 ? 1 : 0;

            }

        }
    }


    /**
     * The View parameter matches the signature of a layout click handler. Adds a track to the
     * in-memory list only, with no database write or re-sort, and hides the empty hint.
     */
    public void addDummyTrack(View view) {
        adapter.trackList.add(Track.getDummy());
        adapter.notifyDataSetChanged();
        showEmptyHint(false);
    }

}
