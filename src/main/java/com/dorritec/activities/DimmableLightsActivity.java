/*
 * Sends brightness levels for four dimmable lights from seek bars; each move by the user becomes
 * one request with group 2, service 3 and a value made of a two-digit light code followed by the
 * three-digit level twice. The light codes are 01 for low beam, 02 for daylight, 03 for backlight
 * and 04 for cornering lights. Tester present is sent on every resume and tester away on every
 * stop, and incoming values are not used.
 */
package com.dorritec.activities;

import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;

import com.soltalio.dorritec.common.activities.HappyActionBarActivity;
import com.dorritec.DorriTec;
import com.dorritec.R;

/**
 * DimmableLightsActivity is a layout, that displays the possibility to control the lights, such as brightness, dimmer ...
 */
public class DimmableLightsActivity extends HappyActionBarActivity {
    /**
     * SeekBars für die dimmbaren Lichter.
     */
    private SeekBar  daylight_seekBar,
            low_beam_seekBar,
            backlight_seekBar,
            cornering_lights_seekBar;
    /** Debuggen (TAG). */
    public static final String TAG = "DimmableLightsActivity";
    /** Die Anwendung. */
    private DorriTec dorriTec;
    /** Farbe. */
    private int color;

    @Override
    public void setToolBarId() {
        this.toolBarId = R.id.include;
    }

    @Override
    public void setFabId() {
        this.fabId = R.id.fab;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dimmable_lights);

        // Toolbar
        final Toolbar toolBar = (Toolbar) findViewById(R.id.include);
        toolBar.setTitle(getTitle().toString());
        setSupportActionBar(toolBar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The elevation of 8 dp is converted to pixels with the display density, so a density of 2
        // gives 16 px.
        ViewCompat.setElevation(toolBar, 8 * getResources().getDisplayMetrics().density);

        // navigate up by selecting the icon:
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavUtils.navigateUpFromSameTask(DimmableLightsActivity.this);
            }
        });

        // the application
        dorriTec = (DorriTec) getApplication();


        // Layouts beinhalten die seekBars und deren Bezeichnungen.
        daylight_seekBar = (SeekBar) findViewById(R.id.dimmable_lights_daylight_seekBar);
        low_beam_seekBar = (SeekBar) findViewById(R.id.dimmable_lights_low_beam_seekBar);
        backlight_seekBar = (SeekBar) findViewById(R.id.dimmable_lights_backlight_seekBar);
        cornering_lights_seekBar = (SeekBar) findViewById(R.id.dimmable_lights_cornering_lights_seekBar);

        // Das Problem beim SeekBar OnChangeListener ist, dass ich hier zusätzlich nach Nutzereingaben filtern muss, also ob
        // das onSeekbarChanged vom Nutzer veranlasst wurde (fromUser == true) oder ob es von automatisiert wurde,
        // um damit irgendwelche anderen Aktionen auszuführen.

        daylight_seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            private long oldTime;
            private long currentTime;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Pads the level to three digits: progress 7 gives "007", 42 gives "042" and
                    // 100 gives "100", so daylight at 42 sends "02042042".
                    String level = progress <= 9 ? "00" : (progress <= 99 ? "0" : "");
                    level += String.valueOf(progress);

                    String value = "02" + level + level;
                    // Every progress change while dragging sends its own request, so one drag can
                    // send many values in a row.
                    send(2, 3, value);
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        low_beam_seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            private long oldTime;
            private long currentTime;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    String level = progress <= 9 ? "00" : (progress <= 99 ? "0" : "");
                    level += String.valueOf(progress);
                    // Low beam uses code "01" with the same padded level, so progress 5 sends
                    // "01005005".
                    String value = "01" + level + level;
                    send(2, 3, value);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        backlight_seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            private long oldTime;
            private long currentTime;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    String level = progress <= 9 ? "00" : (progress <= 99 ? "0" : "");
                    level += String.valueOf(progress);

                    // Backlight uses code "03"; the log shows the value in the framed form
                    // I-02-03|value|E.
                    String value = "03" + level + level;

                    send(2, 3, value);
                    Log.d(TAG, "I-02-03|" + value + "|E");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        cornering_lights_seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            private long oldTime;
            private long currentTime;
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    String level = progress <= 9 ? "00" : (progress <= 99 ? "0" : "");
                    level += String.valueOf(progress);

                    // Cornering lights use code "04", so progress 120 sends "04120120".
                    String value = "04" + level + level;

                    send(2, 3, value);
                    Log.d(TAG, "I-02-04|" + "02" + level + level + "|E");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Nothing to prepare here; the seek bars are wired in onCreate and the tester messages are
     * sent from onResume and onStop.
     */
    @Override
    public void init() {

    }

    /**
     * Tester present is sent again on each resume, so a return to the screen follows the tester
     * away that onStop sent.
     */
    @Override
    public void onResume() {
        super.onResume();
        sendTesterPresent();
    }

    @Override
    protected void onStop() {
        super.onStop();
        sendTesterAway();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch(id) {

            // Home navigates up to the parent screen and consumes the event by returning true.
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Answers to requests are not used on this screen.
     */
    @Override
    public void receiveRequested(int identifier, String value) {

    }

    /**
     * Incoming values are not used either, so the seek bars show only what the user set.
     */
    @Override
    public void receive(int identifier, String value) {

    }
}
