/*
 * Shows a full-screen park-distance display for the front and back sensors, driven by reports the
 * bound service passes to receive. Each side has a three-by-three grid of light views and a
 * distance text. front and back parse one fixed-width report, light at most one colour per column
 * from its level field, and format the distance in the unit the user chose. The two side flags are
 * seeded by init and updated per report, and they decide when the screen closes. Engine-off and
 * speed reports can also close it, and onDestroy tells the service the screen closed.
 */
package com.dorritec.activities;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.soltalio.dorritec.common.activities.HappyActivity;
import com.soltalio.dorritec.common.util.Unit;
import com.dorritec.HappyPreferences;
import com.dorritec.R;
import com.dorritec.bluetooth.HappyService;

import java.util.TimerTask;

public class ParkAssistant extends HappyActivity {

    private Handler mHandler;
    private TimerTask task;
    private TextView frontText;
    private TextView backText;
    /**
     * Light views for one side, stored row by row: 0-2 green, 3-5 yellow, 6-8 red, each row
     * ordered left, middle, right, so column c uses indices c, c+3 and c+6.
     */
    private View[] back;
    private View[] front;

    /**
     * init takes both flags from the service's latest reports (the one that opened this screen
     * came before it listened), and each report then updates only its own side.
     */
    protected boolean parkAssiBack;
    protected boolean parkAssiFront;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, because Android rejects window
        // features once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_park_assistant);

        mHandler = new Handler();

        initializeFields();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void initializeFields() {

        frontText = (TextView) findViewById(R.id.park_assi_front_text);
        backText = (TextView) findViewById(R.id.park_assi_back_text);

        // Both grids must be filled before any report arrives, since front and back index these
        // arrays with no null checks.
        front = new View[9];
        back = new View[9];

        back[0] = findViewById(R.id.park_assi_back_green_left);
        back[1] = findViewById(R.id.park_assi_back_green_middle);
        back[2] = findViewById(R.id.park_assi_back_green_right);
        back[3] = findViewById(R.id.park_assi_back_yellow_left);
        back[4] = findViewById(R.id.park_assi_back_yellow_middle);
        back[5] = findViewById(R.id.park_assi_back_yellow_right);
        back[6] = findViewById(R.id.park_assi_back_red_left);
        back[7] = findViewById(R.id.park_assi_back_red_middle);
        back[8] = findViewById(R.id.park_assi_back_red_right);

        front[0] = findViewById(R.id.park_assi_front_green_left);
        front[1] = findViewById(R.id.park_assi_front_green_middle);
        front[2] = findViewById(R.id.park_assi_front_green_right);
        front[3] = findViewById(R.id.park_assi_front_yellow_left);
        front[4] = findViewById(R.id.park_assi_front_yellow_middle);
        front[5] = findViewById(R.id.park_assi_front_yellow_right);
        front[6] = findViewById(R.id.park_assi_front_red_left);
        front[7] = findViewById(R.id.park_assi_front_red_middle);
        front[8] = findViewById(R.id.park_assi_front_red_right);

        // The two arrays have the same length, so one loop hides all eighteen lights and nothing
        // is lit until the first report is drawn.
        for (int i = 0; i < front.length; i++) {
            front[i].setVisibility(View.INVISIBLE);
            back[i].setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // After the default back handling, the service is marked both force-closed and closed.
        // onDestroy later marks it closed once more.
        super.onBackPressed();
        ((HappyService) service).setParkAssiForceClosed();
        ((HappyService) service).setParkAssiClosed();
    }

	/**
	 * Reads the report by fixed character positions: 2-6 distance, 8-9 middle level, 11-12 right
	 * level, 17-18 left level. A string shorter than 19 characters, or with non-numeric fields,
	 * throws here. Each level lights one light in its column: 1-2 red, 3-5 yellow, 6-15 green, and
	 * any other value, such as 0, leaves the column dark.
	 */
	private void back(String report) {
        double distance;
        int level;

        // Example: "1-01.20-04-12-00-01" gives distance 1.2 and lights left red (01), middle
        // yellow (04) and right green (12). In metric it shows "1.2 m".
        distance = Double.parseDouble(report.substring(2, 7));

        level = Integer.parseInt(report.substring(17, 19));
        // Left column, from characters 17-18: only indices 0, 3 and 6 change.
        switch (level) {
            case 1:
            case 2:
                back[0].setVisibility(View.INVISIBLE);
                back[3].setVisibility(View.INVISIBLE);
                back[6].setVisibility(View.VISIBLE);
                break;

            case 3:
            case 4:
            case 5:
                back[0].setVisibility(View.INVISIBLE);
                back[3].setVisibility(View.VISIBLE);
                back[6].setVisibility(View.INVISIBLE);
                break;

            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
                back[0].setVisibility(View.VISIBLE);
                back[3].setVisibility(View.INVISIBLE);
                back[6].setVisibility(View.INVISIBLE);
                break;

            default:
                back[0].setVisibility(View.INVISIBLE);
                back[3].setVisibility(View.INVISIBLE);
                back[6].setVisibility(View.INVISIBLE);
        }

        // Middle column, from characters 8-9. Its level is also written to the log.
        level = Integer.parseInt(report.substring(8, 10));
        android.util.Log.e("ParkAssi", "" + level);
        switch (level) {
            case 1:
            case 2:
                back[1].setVisibility(View.INVISIBLE);
                back[4].setVisibility(View.INVISIBLE);
                back[7].setVisibility(View.VISIBLE);
                break;

            case 3:
            case 4:
            case 5:
                back[1].setVisibility(View.INVISIBLE);
                back[4].setVisibility(View.VISIBLE);
                back[7].setVisibility(View.INVISIBLE);
                break;

            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
                back[1].setVisibility(View.VISIBLE);
                back[4].setVisibility(View.INVISIBLE);
                back[7].setVisibility(View.INVISIBLE);
                break;

            default:
                back[1].setVisibility(View.INVISIBLE);
                back[4].setVisibility(View.INVISIBLE);
                back[7].setVisibility(View.INVISIBLE);
        }

        // Right column, from characters 11-12: only indices 2, 5 and 8 change.
        level = Integer.parseInt(report.substring(11, 13));
        switch (level) {
            case 1:
            case 2:
                back[2].setVisibility(View.INVISIBLE);
                back[5].setVisibility(View.INVISIBLE);
                back[8].setVisibility(View.VISIBLE);
                break;

            case 3:
            case 4:
            case 5:
                back[2].setVisibility(View.INVISIBLE);
                back[5].setVisibility(View.VISIBLE);
                back[8].setVisibility(View.INVISIBLE);
                break;

            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
                back[2].setVisibility(View.VISIBLE);
                back[5].setVisibility(View.INVISIBLE);
                back[8].setVisibility(View.INVISIBLE);
                break;

            default:
                back[2].setVisibility(View.INVISIBLE);
                back[5].setVisibility(View.INVISIBLE);
                back[8].setVisibility(View.INVISIBLE);
        }

        // The reported number is shown as feet in imperial and as metres otherwise, with no
        // conversion between the two. Example: 2.5 gives 0.5 × 12 = 6, so "2 ft 6 in". Both casts
        // truncate, so 2.99 shows "2 ft 11 in".
        if (HappyPreferences.getUnit(this) == Unit.IMPERIAL) {

            //Distance in feet
            double feetD = distance;
            //Fractional part of a foot in inches
            double feetInches = feetD % 1 * 12;
            // Above 9 the reading is shown as out of range, and at 1 or less as STOP. Only values
            // in between get the feet-and-inches text.
            if (distance > 9) {
                backText.setText("-.- ft");
            } else if (distance <= 1) {
                backText.setText("STOP");
            } else {
                backText.setText(((int) feetD) + " ft " + ((int) feetInches) + " in");
            }

        } else {
            // Metric uses limits of 3 and 0.25. Between them the double is printed as it parses,
            // e.g. 0.3 shows "0.3 m".
            if (distance > 3)
                backText.setText("-.- m");
            else if (distance <= 0.25)
                backText.setText("STOP");
            else
                backText.setText(distance + " m");
        }
    }

	/**
	 * Uses the same field positions and level-to-colour mapping as back, but updates the front
	 * grid and text. Its imperial out-of-range text is "- ft - in" where back shows "-.- ft".
	 */
	private void front(String report) {
        double distance;
        int level;
        distance = Double.parseDouble(report.substring(2, 7));

        // Left column from characters 17-18. Levels 1-2 red, 3-5 yellow, 6-15 green, otherwise
        // dark.
        level = Integer.parseInt(report.substring(17, 19));
        switch (level) {
            case 1:
            case 2:
                front[0].setVisibility(View.INVISIBLE);
                front[3].setVisibility(View.INVISIBLE);
                front[6].setVisibility(View.VISIBLE);
                break;

            case 3:
            case 4:
            case 5:
                front[0].setVisibility(View.INVISIBLE);
                front[3].setVisibility(View.VISIBLE);
                front[6].setVisibility(View.INVISIBLE);
                break;

            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
                front[0].setVisibility(View.VISIBLE);
                front[3].setVisibility(View.INVISIBLE);
                front[6].setVisibility(View.INVISIBLE);
                break;

            default:
                front[0].setVisibility(View.INVISIBLE);
                front[3].setVisibility(View.INVISIBLE);
                front[6].setVisibility(View.INVISIBLE);
        }

        // Middle column from characters 8-9, logged like the back side.
        level = Integer.parseInt(report.substring(8, 10));
        android.util.Log.e("ParkAssi", "" + level);
        switch (level) {
            case 1:
            case 2:
                front[1].setVisibility(View.INVISIBLE);
                front[4].setVisibility(View.INVISIBLE);
                front[7].setVisibility(View.VISIBLE);
                break;

            case 3:
            case 4:
            case 5:
                front[1].setVisibility(View.INVISIBLE);
                front[4].setVisibility(View.VISIBLE);
                front[7].setVisibility(View.INVISIBLE);
                break;

            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
                front[1].setVisibility(View.VISIBLE);
                front[4].setVisibility(View.INVISIBLE);
                front[7].setVisibility(View.INVISIBLE);
                break;

            default:
                front[1].setVisibility(View.INVISIBLE);
                front[4].setVisibility(View.INVISIBLE);
                front[7].setVisibility(View.INVISIBLE);
        }

        // Right column from characters 11-12.
        level = Integer.parseInt(report.substring(11, 13));
        switch (level) {
            case 1:
            case 2:
                front[2].setVisibility(View.INVISIBLE);
                front[5].setVisibility(View.INVISIBLE);
                front[8].setVisibility(View.VISIBLE);
                break;

            case 3:
            case 4:
            case 5:
                front[2].setVisibility(View.INVISIBLE);
                front[5].setVisibility(View.VISIBLE);
                front[8].setVisibility(View.INVISIBLE);
                break;

            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
                front[2].setVisibility(View.VISIBLE);
                front[5].setVisibility(View.INVISIBLE);
                front[8].setVisibility(View.INVISIBLE);
                break;

            default:
                front[2].setVisibility(View.INVISIBLE);
                front[5].setVisibility(View.INVISIBLE);
                front[8].setVisibility(View.INVISIBLE);
        }

        // Same unit handling as back: the number is taken as feet or metres directly, and the
        // inches come from the truncated fractional part times 12.
        if (HappyPreferences.getUnit(this) == Unit.IMPERIAL) {

            //Distance in feet
            double feetD = distance;
            //Fractional part of a foot in inches
            double feetInches = feetD % 1 * 12;
            if (distance > 9) {
                frontText.setText("- ft - in");
            } else if (distance <= 1) {
                frontText.setText("STOP");
            } else {
                frontText.setText(((int) feetD) + " ft " + ((int) feetInches) + " in");
            }

        } else {
            if (distance > 3)
                frontText.setText("-.- m");
            else if (distance <= 0.25)
                frontText.setText("STOP");
            else
                frontText.setText(distance + " m");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes anything posted for task on the handler before telling the service the screen
        // has closed.
        mHandler.removeCallbacks(task);
        (((HappyService) service)).setParkAssiClosed();
    }

    @Override
    public void init() {
        // Only the first character of each stored report is read, and '1' means that side is
        // active.
        parkAssiFront = service.getValue(251).charAt(0) == '1';
        parkAssiBack = service.getValue(252).charAt(0) == '1';
    }

    @Override
    public void receiveRequested(int identifier, String value) {
    }

    @Override
    public void receive(int identifier, String value) {

        // Cases 1, 251 and 252 do their work through runOnUiThread because they change views or
        // finish the activity. Case 306 runs on whatever thread delivered the report.
        switch (identifier) {
            // engine running state
            case 1:
                runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            // Only an exact 0 closes the screen. Values that fail to parse are
                            // swallowed by the catch and leave it open.
                            int engineState = Integer.parseInt(value);
                            if (engineState == 0) {
                                ((HappyService) service).setParkAssiClosed();
                                finish();
                            }
                        } catch (Exception ignored) {
                        }

                    }
                });
                break;

            // front park assistant
            case 251:
                runOnUiThread(new Runnable() {
                    public void run() {
                        // The flag is updated before the check, so the screen closes only when
                        // this report turns front off while back is already off.
                        parkAssiFront = (value.charAt(0) == '1');
                        if (!parkAssiBack && !parkAssiFront) {
                            ((HappyService) service).setParkAssiClosed();
                            finish();
                        } else if (value.length() == 19) {
                            front(value);
                        }
                    }
                });
                break;

            // back park assistant
            case 252:
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Mirrors the front case: the screen closes once both flags are false
                        // after this update.
                        parkAssiBack = (value.charAt(0) == '1');
                        if (!parkAssiBack && !parkAssiFront) {
                            ((HappyService) service).setParkAssiClosed();
                            finish();
                        } else if (value.length() == 19) {
                            back(value);
                        } else {
                            // A back report of any other length is replaced by a placeholder whose
                            // level fields are all 00 and whose distance is 40.95. All three back
                            // columns go dark, and the text shows the out-of-range form, since
                            // 40.95 exceeds both 9 and 3.
                            back("1-40.95-00-00-00-00");
                        }
                    }
                });
                break;

            // speed
            case 306:
                try {
                    // A speed above 20 closes the screen. A value that does not parse is ignored
                    // and the screen stays open.
                    if (Double.parseDouble(value) > 20) {
                        ((HappyService) service).setParkAssiClosed();
                        finish();
                    }
                } catch (Exception ignored) {
                }
                break;
        }

    }
}
