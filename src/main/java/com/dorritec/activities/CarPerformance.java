/*
 * Times a car's acceleration between two speeds chosen from the action-bar dropdown, and keeps the
 * best time and its date for each range in the "top_speed" preferences. Speed arrives through
 * receive() and is stored in a field that the timing steps poll on a main-thread Handler. A run
 * goes through ready(), set() and go(): wait until the speed is at or below the lower bound,
 * require it to stay there for 20 polls, start the clock when it rises above, and stop once it
 * reaches the upper bound, after which win() keeps a faster result. cancel(), the dropdown and the
 * button all lead back to init(), which reloads the range and starts over.
 */
package com.dorritec.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.soltalio.dorritec.common.activities.HappyActionBarActivity;
import com.soltalio.dorritec.common.util.Design;
import com.dorritec.DorriTec;
import com.dorritec.R;

import java.util.Date;
import java.util.TimerTask;

/**
 *
 * Misst die Beschleunigungszeit zwischen zwei Geschwindigkeiten
 *
 */
public class CarPerformance extends HappyActionBarActivity implements ActionBar.OnNavigationListener {

    /**
     * Preference keys in time/date pairs, one pair for each of the five ranges that init() can
     * select.
     */
    private static final String top_speed_0_50_time_string = "top_speed_0_50_time";
    private static final String top_speed_0_50_date_string = "top_speed_0_50_date";
    private static final String top_speed_0_100_time_string = "top_speed_0_100_time";
    private static final String top_speed_0_100_date_string = "top_speed_0_100_date";
    private static final String top_speed_0_130_time_string = "top_speed_0_130_time";
    private static final String top_speed_0_130_date_string = "top_speed_0_130_date";
    private static final String top_speed_60_100_time_string = "top_speed_60_100_time";
    private static final String top_speed_60_100_date_string = "top_speed_60_100_date";
    private static final String top_speed_80_120_time_string = "top_speed_80_120_time";
    private static final String top_speed_80_120_date_string = "top_speed_80_120_date";

    // Das beste Zeit / Datum - String
    private String bestTimeString;
    /**
     * Keys of the selected range, set by init() and used by both the load in init() and
     * saveBestTime(), so a record is always stored under the range that was active when it was
     * made.
     */
    private String bestDateString;

    private SharedPreferences sharedPref;

    private ActionBar actionBar;
    ArrayAdapter<String> adapter;

    /**
     * Live value labels, in the order the receive() cases fill them: index 0 for identifier 306, 1
     * for 200, 2 for 260.
     */
    private TextView[] params;
    protected TextView time;
    /**
     * Last speed received; it starts at 0, so until a value arrives the car counts as standing at
     * or below any lower bound.
     */
    protected double speed = 0;
    private Button cancelButton;
    private TextView infoText;
    /**
     * Number of set() polls seen at or below the lower bound; it must reach 20 before a start is
     * accepted.
     */
    protected int counter;

    /**
     * Wall-clock milliseconds from Date; curTime is their difference in seconds.
     */
    protected long startTime, stopTime;
    protected float curTime;

    // Instanz der App
    private DorriTec dorriTec;


    // die momentan gewaehlte Spalte der DropDown Auswahl
    private int choosenValue;

    // Grenzen des ausgewaehlten Spaltenpaares
    private int maxValue, minValue;

    // Handler fuer Timeabfrage
    protected Handler mHandler;
    /**
     * Only the pending step of the run. It is used as a plain Runnable on mHandler, and each phase
     * replaces it before posting, so removeCallbacks(task) stops whichever step is waiting.
     */
    private TimerTask task;
    private float bestTime;
    private TextView bestTimeView, bestTimeDate;

    private int color;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Design laden
        setContentView(R.layout.activity_car_performance);

        counter = 0;

        dorriTec = (DorriTec) getApplication();

        color = Design.getColor(this);

        mHandler = new Handler();

        infoText = (TextView) findViewById(R.id.performance_infoText);
        cancelButton = (Button) findViewById(R.id.performance_button);

        params = new TextView[3];
        params[0] = (TextView) findViewById(R.id.performance_kmh);
        params[1] = (TextView) findViewById(R.id.performance_rpm);
        params[2] = (TextView) findViewById(R.id.performance_ps);

        // Converts the 8 dp elevation to pixels; at a density of 2.0 the toolbar and the two
        // layouts get 16 px.
        float density = getResources().getDisplayMetrics().density;

        time = (TextView) findViewById(R.id.performance_actTime);

        bestTimeView = (TextView) findViewById(R.id.performance_bestTime);
        bestTimeDate = (TextView) findViewById(R.id.performance_bestDate);

        // lade gespeicherte Zeit hoch - runter
        sharedPref = getSharedPreferences("top_speed", MODE_PRIVATE);

        Toolbar toolBar = (Toolbar) findViewById(R.id.include);
        toolBar.setTitle(getTitle().toString());

        setSupportActionBar(toolBar);
        getSupportActionBar().setHomeButtonEnabled(true);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ViewCompat.setElevation(toolBar, 8 * density);

        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavUtils.navigateUpFromSameTask(CarPerformance.this);
            }
        });

        //
        // Dropdown Menue (ActionBar) mit vorgegebenen Werten
        //
        actionBar = getSupportActionBar();

        // List mode turns the action bar into the range dropdown; the adapter positions from
        // R.array.performance are the choosenValue indices 0 to 4 that init() switches on.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1, android.R.id.text1,
                getResources().getStringArray(R.array.performance));


        adapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
        actionBar.setListNavigationCallbacks(adapter, this);

        // die ersten Daten laden
        init(0);

        // Layering
        ViewCompat.setElevation(findViewById(R.id.car_performance_act_time_layout), 8 * density);
        ViewCompat.setElevation(findViewById(R.id.car_performance_best_time_layout), 8 * density);

    }

    @Override
    public void setToolBarId() {
        toolBarId = R.id.include;
    }

    @Override
    public void setFabId() {
        fabId = R.id.fab;
    }


    /**
     * Resets the screen for the range at the given index and restarts the run through ready(). An
     * index outside 0 to 4 matches no case and keeps the previous keys and bounds.
     */
    private void init(int choosenValue) {
        cancelButton.setVisibility(View.GONE);
        this.choosenValue = choosenValue;

        // Zur Auswahl des richtigen Strings mit der Bestzeit
            switch (choosenValue) {
                case 0:
                    bestTimeString = top_speed_0_50_time_string;
                    bestDateString = top_speed_0_50_date_string;
                    maxValue = 50;
                    minValue = 0;
                    break;
                case 1:
                    bestTimeString = top_speed_0_100_time_string;
                    bestDateString = top_speed_0_100_date_string;
                    maxValue = 100;
                    minValue = 0;
                    break;
                case 2:
                    bestTimeString = top_speed_0_130_time_string;
                    bestDateString = top_speed_0_130_date_string;
                    maxValue = 130;
                    minValue = 0;
                    break;
                case 3:
                    bestTimeString = top_speed_60_100_time_string;
                    bestDateString = top_speed_60_100_date_string;
                    maxValue = 100;
                    minValue = 60;
                    break;
                case 4:
                    bestTimeString = top_speed_80_120_time_string;
                    bestDateString = top_speed_80_120_date_string;
                    maxValue = 120;
                    minValue = 80;
                    break;
            }

        // die Zeit darstellen
        time.setText("-.-");
        // A stored 0, which is also the default when no record exists, means "no best time yet"
        // and is shown as "-.- sec".
        bestTime = sharedPref.getFloat(bestTimeString, 0);
        bestTimeView.setText(bestTime > 0 ? bestTime + " sec" : "-.- sec");
        bestTimeDate.setText(sharedPref.getString(bestDateString, getString(R.string.performance_bestDate)));
        // win() turns a new record green; a new run shows it black as time, its date as infoText
        bestTimeView.setTextColor(time.getTextColors());
        bestTimeDate.setTextColor(infoText.getTextColors());

        ready();
    }


    /**
     * Tells the driver to slow down only while the speed is still above the lower bound. It then
     * polls every 100 ms and hands over to set() once the speed is at or below the bound.
     */
    private void ready() {
        if(getSpeed()>minValue){
            if(minValue == 0){
                infoText.setText(getString(R.string.performance_ready_zero) + " " + minValue + " km/h");
            } else {
                infoText.setText(getString(R.string.performance_ready_under) + " " + minValue + " km/h");
            }
        }

            cancelButton.setVisibility(View.GONE);
            cancelButton.setText(getResources().getString(R.string.performance_cancel));

            task = new TimerTask() {

                // rekursiv
                public void run() {
                    if (getSpeed() > minValue) {
                        // Re-posts the same runnable, which is still the one held in task, so
                        // cancel() can remove it.
                        mHandler.postDelayed(this, 100);
                    } else {
                        set();
                        infoText.setText(getString(R.string.performance_set));
                    }
                }
            };

            mHandler.postDelayed(task, 200);
    }

    /**
     * Hold phase, polled every 50 ms. Because of the short-circuit, counter only grows while the
     * speed is at or below the lower bound, so 20 such polls must come before any rise above it.
     */
    protected void set() {
        counter = 0;
        task = new TimerTask() {

            public void run() {

                // 20 Durchlaeufe stehen bleiben, bevor losgefahren werden darf
                if (getSpeed() <= minValue && counter++ < 20) {
                    mHandler.postDelayed(this, 50);
                } else if (counter < 20) {
                    Toast.makeText(dorriTec, "Zu schnell losgefahren.\n Bitte mind. 2 Sekunden bei " + minValue + " km/h bleiben", Toast.LENGTH_SHORT).show();
                    counter = 0;
                    CarPerformance.this.cancel();
                } else if (getSpeed() <= minValue) {
                    mHandler.postDelayed(this, 50);
                } else {
                    // First poll above the lower bound after the hold; the clock starts here, so
                    // its precision is limited by the 50 ms poll.
                    startTime = new Date().getTime();
                    go();
                }
            }
        };

        mHandler.postDelayed(task, 50);
    }


    /**
     * Runs the clock every 20 ms until the speed reaches maxValue, showing the elapsed time on
     * each poll; for example, a stop 6543 ms after startTime shows 6.543.
     */
    protected void go() {
        cancelButton.setVisibility(View.VISIBLE);
        task = new TimerTask() {

            public void run() {

                if (getSpeed() < maxValue) {
                    curTime = (new Date().getTime() - startTime) / (float) 1000;
                    time.setText("" + curTime);
                    mHandler.postDelayed(this, 20);
                } else {
                    stopTime = new Date().getTime();
                    curTime = (stopTime - startTime) / (float) 1000;
                    time.setText("" + curTime);
                    // Changing the label to the restart text is how cancelOrRestart() tells a
                    // finished run from a running one.
                    cancelButton.setText(getResources().getString(R.string.performance_again));
                    win();
                }
            }
        };

        mHandler.postDelayed(task, 0);
    }

    /**
     * A result is a record when it beats the stored time or when none exists (bestTime 0); for
     * example, 6.9 against 7.2 is saved and shown in green.
     */
    private void win() {
        if(curTime < bestTime || bestTime == 0){
            Toast.makeText(getBaseContext(), "Neue Bestzeit !!!\n" + curTime + " sec", Toast.LENGTH_SHORT).show();

            bestTime = curTime;
            // Bestzeit speichern
            saveBestTime(curTime);
            // Bestzeit anzeigen
            bestTimeView.setText(bestTime + " sec");
            bestTimeView.setTextColor(getResources().getColor(R.color.green));

            // Datum der Bestzeit anzeigen
            bestTimeDate.setText(DateFormat.getLongDateFormat(dorriTec).format(new Date()));
            bestTimeDate.setTextColor(getResources().getColor(R.color.green));


        }
    }

    /**
     * Drops the pending step and restarts from init() with the current range; this works in any
     * phase.
     */
    private void cancel(){
        mHandler.removeCallbacks(task);
        init(choosenValue);
    }

    /**
     * StartStop Abbrechen und neu starten
     *
     * @param view
     *            cancelButton
     */
    public void cancelOrRestart(View view) {
        // The button is visible only from go() onward. With the cancel text a run is in progress
        // and its pending step must be removed; with the restart text nothing is pending, so
        // init() alone is enough.
        if (cancelButton.getVisibility() == View.VISIBLE) {
            String text = cancelButton.getText().toString();
            if (text.equals(getString(R.string.performance_cancel)))
                cancel();
            else
                init(choosenValue);
        }
    }

    /**
     * Beste Zeit speichern
     * @param time schnelle Zeit
     */
    private void saveBestTime(float time) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putFloat(bestTimeString, time);
        editor.putString(bestDateString, DateFormat.getLongDateFormat(dorriTec).format(new Date()));
        // commit() writes synchronously, so the record is on disk before the next run starts.
        editor.commit();
    }

    public void onPause() {
        super.onPause();
        // Stops polling while paused; the restart comes from init().
        mHandler.removeCallbacks(task);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Dropdown - Action Item fuer Auswahl der Acceleration Infos
     * @param pos index des Infos
     * @param id id des Eintrags
     * @return true
     */
    public boolean onNavigationItemSelected(int pos, long id) {
        // Must be set before cancel(), which passes choosenValue on to init().
        choosenValue = pos;

        cancel();
        return true;
    }


    /**
     * @return die letzte empfangene Geschwindigkeit
     */
    private double getSpeed() {
        return speed;
    }


    @Override
    public void receiveRequested(int identifier, String value){
        // not needed
    }

    @Override
    public void init() {
        // called on every resume: onPause removed the pending task, so the run starts again
        cancel();
    }

    /**
     * Each update is moved onto the UI thread, where the handler steps also read speed, so speed
     * and the labels are only touched there.
     */
    @Override
    public void receive(int identifier, final String value){
        switch (identifier){
            // Geschwindigkeit
            case 306:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // If the value does not parse, speed keeps its last value and the label
                        // shows that value again.
                        try {
                            speed = Double.parseDouble(value);
                        } catch (Exception e) {}
                        params[0].setText(String.valueOf(speed));
                    }
                });
                break;
            // Drehzahl
            case 200:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // If the value is not a whole number, the last one stays shown.
                            params[1].setText(String.valueOf(Integer.parseInt(value)));
                        } catch (NumberFormatException e) {}
                    }
                });
                break;
            // Leistung
            case 260:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // If the value is not a whole number, the last one stays shown.
                            params[2].setText(String.valueOf(Integer.parseInt(value)));
                        } catch (NumberFormatException e) {}
                    }
                });
                break;
        }
    }
}
