/*
 * Lets the user run car functions from one screen by turning button touches into request strings
 * for the inherited send(group, service, value), always with group 2: service 4 for the trunk, 6
 * for windows and 7 for wipe/wash, while lock and open go through HappyService methods. onCreate
 * finds the views and wires the three wipe/wash buttons, init sends tester present and prepares
 * the window buttons and trunk type, and onStop sends tester away. Window and wipe/wash state live
 * in two strings, windowRequest and oldWipeWaterRequest. Each new request copies one of them and
 * edits a single position, so every send also carries the state of all other positions.
 */
package com.dorritec.activities;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableRow;

import com.soltalio.dorritec.common.activities.HappyActionBarActivity;
import com.dorritec.DorriTec;
import com.dorritec.HappyPreferences;
import com.dorritec.Help;
import com.dorritec.R;
import com.dorritec.activities.listener.DorriTecOnTouchListener;
import com.dorritec.activities.listener.WindowRequestOnTouchListener;
import com.dorritec.bluetooth.HappyService;

import java.util.TimerTask;

/**
 * Ein Fenster um nur die Fahrzeugsteuerungsaktionen darzustellen.
 */
public class Control extends HappyActionBarActivity {

    /**
     * Stellt das Fahrzeugmodell dar.
     */
    int carModell = -1;
    /**
     * DEbuggen (TAG).
     */
    public static final String TAG = "CONTROL";
    /**
     * Stellt das Fahrzeugherstellermodell dar.
     */
    int carManufacture = -1;
    /**
     * Fensteranfrage.
     */
    private String windowRequest;
    /**
     * Die Anwendung.
     */
    DorriTec dorriTec;
    /**
     * Zeigt, ob vier elektrische Fenster vorhanden sind.
     */
    boolean hasFourWindows;
    /**
     * Fensterfunktionslayouts (Initialwert 3).
     */
    View[] layouts;
    /**
     * Control-window-Images.
     */
    ImageView[] windowControl;
    /**
     * Tabellenzeilen.
     */
    TableRow back_door_windows;
    /**
     * Trunk.
     */
    ImageButton trunk;
    /**
     * Waschwasser aktiv.
     */
    boolean wishwaterActive;
    /**
     * Arrays für fun-wipe-water-button.
     */
    ImageView[] wishwater;

    /**
     * Position des Kofferraumtyps in den Einstellungen.
     */
    private int trunkPos;

    /**
     * Start times of the current press on the lights, front and back wipe/wash buttons;
     * changeWipeWaterRequest writes them and stopWishwater reads them to tell a tap from a hold.
     */
    long lightsPressTime;
    long frontPressTime;
    long backPressTime;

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
        setContentView(R.layout.activity_control);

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
                NavUtils.navigateUpFromSameTask(Control.this);
            }
        });

        wishwaterActive = false;
        oldWipeWaterRequest = "0000";
        hasSend = new boolean[4];
        for (int i = 0; i < hasSend.length; ++i) {
            hasSend[i] = false;
        }

        dorriTec = (DorriTec) getApplication();

        // True only when the stored window count is exactly "4"; a missing preference counts as
        // "2".
        hasFourWindows = Help.getPref().getString("number_electrical_windows", "2").equals("4") ? true : false;


        layouts = new View[3];
        layouts[0] = findViewById(R.id.control_door_layout);
        layouts[1] = findViewById(R.id.control_window_layout);
        layouts[2] = findViewById(R.id.control_trunk_layout);
        for(int i = 0; i < layouts.length; ++i) {
            ViewCompat.setElevation(layouts[i], 4 * getResources().getDisplayMetrics().density);
        }

        // Nine characters: index 0 is never changed, indices 1 to 4 hold the active flags of
        // windows 1 to 4, and indices 5 to 8 hold their request codes, where "5" means stop.
        windowRequest = "000005555";

        wishwater = new ImageView[3];
        wishwater[0] = (ImageView) findViewById(R.id.fun_wipe_water_lights);
        wishwater[1] = (ImageView) findViewById(R.id.fun_wipe_water_front);
        wishwater[2] = (ImageView) findViewById(R.id.fun_wipe_water_back);

        // check if window functions are available
        if ((Help.getPref().getString("car_company", "").equals("Opel"))
                && (Help.getPref().getString("car_modell", "").equals("Corsa E"))){
            layouts[1].setVisibility(View.GONE);
        }

        // Ids 100 to 102 select the lights, front and back cases in changeWipeWaterRequest. The
        // start and stop methods are looked up by reflection, so they must stay public and take an
        // Integer; otherwise getMethod throws, the trace is printed and that button gets no
        // listener.
        for(int i = 0; i < 3; ++i) {
            try {
                wishwater[i].setOnTouchListener(new DorriTecOnTouchListener(
                        wishwater[i],
                        getResources().getColor(R.color.blue),
                        Control.class.getMethod("startWishwater", Integer.class),
                        Control.class.getMethod("stopWishwater", Integer.class),
                        this,
                        100 + i,
                        false));
            }
            catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    protected void onStop() {
        super.onStop();

        // Pairs with the tester present that init sends.
        sendTesterAway();
    }

    @Override
    public void init() {

        sendTesterPresent();

        back_door_windows = (TableRow) findViewById(R.id.control_back_door_windows);
        // The back row of window buttons is shown only when four electrical windows are
        // configured.
        if(hasFourWindows) {
            back_door_windows.setVisibility(View.VISIBLE);
        } else {
            back_door_windows.setVisibility(View.GONE);
        }

        windowControl = new ImageView[4];
        windowControl[0] = (ImageView) findViewById(R.id.control_window_front_left);
        windowControl[1] = (ImageView) findViewById(R.id.control_window_front_right);
        windowControl[2] = (ImageView) findViewById(R.id.control_window_back_left);
        windowControl[3] = (ImageView) findViewById(R.id.control_window_back_right);

        // check if window functions are available
        if ((Help.getPref().getString("car_company", "").equals("Opel"))
                && (Help.getPref().getString("car_modell", "").equals("Corsa E"))){
            layouts[1].setVisibility(View.GONE);
        }

        trunk = (ImageButton) findViewById(R.id.control_trunk_open);
        String[] trunks = getResources().getStringArray(R.array.car_trunk);
        trunkPos = 0;

        // trunkPos becomes the index of the last car_trunk entry equal to the stored trunk type
        // (default "Kombi"), or stays 0 if none matches; openCloseTrunk only checks whether it is
        // 2.
        for (int i = 0; i < trunks.length; ++i) {
            if (trunks[i].equals(Help.getPref().getString("car_trunk", "Kombi"))) {
                trunkPos = i;
            }
        }


        for (int i = 0; i < windowControl.length; ++i ) {
            windowControl[i].setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        }

        trunk.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

        // The window listeners read each button's height, which is 0 until layout has run, so they
        // are attached 50 ms later through this thread's looper.
        final Handler handler = new Handler();
        handler.postDelayed( new Runnable() {
            @Override
            public void run() {
                addOnTouchListneners();
            }
        }, 50);
    }

    /**
     * Fügt die OnTouchListener den Fenstersteuerungsbuttons zu.
     */
    private void addOnTouchListneners() {

        for (int i = 0; i < windowControl.length; ++i) {
            // Buttons get positions 1 to 4, matching indices 1 to 4 of windowRequest.
            addWindowControlOnTouchListener(windowControl[i], 1 + i);
        }
    }

    /**
     * Layout click handler; the inherited service is cast to HappyService, so it must be one.
     */
    public void closeCar(View v) {
        ((HappyService) service).lockCar();
    }

    public void openCar(View v) {
        ((HappyService) service).openCarWithoutTrunkAndFuelCap();
    }

    private void addWindowControlOnTouchListener(View view, final int pos) {

        // a quarter of the view height
        int maxY = view.getHeight()/4;

        view.setOnTouchListener(new WindowRequestOnTouchListener(this, maxY, pos, hasFourWindows));
    }

    /**
     * Fensterbedienungsanfrage.
     */
    public void setWindowRequest(int pos, int request, boolean windowChangeRequest) {
        sendWindowChangeRequest(pos, request, windowChangeRequest);
    }

    /**
     * Setzt die Anfrage für das Fenster an der gegebenen Position und sendet sie.
     */
    public void sendWindowChangeRequest(int pos, int request, boolean windowChangeRequest) {

        String newWindowRequest = "";
        String activeFlag;
        String requestVlaue;
        int posR = pos + 4;


        // Open is always "1" and stop "5"; any other request is "2" only for a two-window car for
        // which hasAcceptedWindowAGB returns true, and "4" otherwise.
        if (!hasFourWindows && HappyPreferences.hasAcceptedWindowAGB(this)) {
            if (request == WindowRequestOnTouchListener.WINDOW_STOP) {
                requestVlaue = "5";
            }
            else if(request == WindowRequestOnTouchListener.WINDOW_OPEN) {
                requestVlaue = "1";
            } else {
                requestVlaue = "2";
            }
        }
        else {
            if (request == WindowRequestOnTouchListener.WINDOW_STOP) {
                requestVlaue = "5";
            } else if(request == WindowRequestOnTouchListener.WINDOW_OPEN) {
                requestVlaue = "1";
            } else {
                requestVlaue = "4";
            }
        }

        // The flag at pos is "0" for stop and "1" for open or any other request.
        if (request == WindowRequestOnTouchListener.WINDOW_STOP) {
            activeFlag = "0";
        } else {
            activeFlag = "1";
        }

        // Rebuilds the string with the flag at pos and the code at pos + 4. Example: pos 2 opening
        // on "000005555" gives "001005155".
        for (int i = 0; i < windowRequest.length(); ++i) {
            if (i == pos) {
                newWindowRequest = newWindowRequest.concat(activeFlag);
            } else if (i == posR) {
                newWindowRequest = newWindowRequest.concat(requestVlaue);
            } else {
                newWindowRequest = newWindowRequest.concat(windowRequest.charAt(i) + "");
            }
        }

        Log.d(TAG, newWindowRequest);

        // Only a nine-character result replaces the stored state and is sent on service 6;
        // otherwise nothing is sent and the old state stays.
        if (newWindowRequest.length() == 9) {
            windowRequest = newWindowRequest;
            send(2, 6, windowRequest);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch(id) {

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

    @Override
    public void receive(final int identifier, final String value) {
        // Only identifier 51 is handled. The text from index 8 on must parse as an integer: 1
        // shows the open icon, 2 the closed one, and any other number leaves the icon as it is.
        // The view change is posted with runOnUiThread.
        if (identifier == 51) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int state = Integer.parseInt(value.substring(8));

                    if (state == 1) {
                        trunk.setImageResource(R.drawable.ic_trunk_open);
                    }
                    if (state == 2) {
                        trunk.setImageResource(R.drawable.ic_trunk_close);
                    }
                }
            });
        }
    }

    public void openCloseTrunk(View v) {
        // Trunk type index 2 sends "07", every other type "04", both on service 4.
        if (trunkPos == 2) {
            send(2, 4, "07");
        } else {
            send(2, 4, "04");
        }
    }

    /**
     * Start puts "1" at the button's index; stopWishwater later puts "0" there.
     */
    public void startWishwater(Integer pos) {
        changeWipeWaterRequest(pos, "1");
    }

    private String oldWipeWaterRequest;

    /**
     * Index 0 of the four-character state is never changed; lights, front and back own indices 1,
     * 2 and 3. A pos other than 100 to 102 leaves the new string empty, so "0000" is sent and the
     * stored state is kept.
     */
    private void changeWipeWaterRequest(Integer pos, String state) {
        String newWipeWaterRequest = "";
        switch(pos) {
            case 100:
                // Lights
                lightsPressTime = System.currentTimeMillis();
                for (int i = 0; i < oldWipeWaterRequest.length(); ++i) {
                    if (i == 1) {
                        newWipeWaterRequest = newWipeWaterRequest.concat(state);
                    } else {
                        newWipeWaterRequest = newWipeWaterRequest.concat(oldWipeWaterRequest
                                .charAt(i) + "");
                    }
                }
                break;

            case 101:
                // Front
                frontPressTime = System.currentTimeMillis();
                for (int i = 0; i < oldWipeWaterRequest.length(); ++i) {
                    if (i == 2) {
                        newWipeWaterRequest = newWipeWaterRequest.concat(state);
                    } else {
                        newWipeWaterRequest = newWipeWaterRequest.concat(oldWipeWaterRequest
                                .charAt(i) + "");
                    }
                }
                break;
            case 102:
                // Back
                backPressTime = System.currentTimeMillis();
                for (int i = 0; i < oldWipeWaterRequest.length(); ++i) {
                    if (i == 3) {
                        newWipeWaterRequest = newWipeWaterRequest.concat(state);
                    } else {
                        newWipeWaterRequest = newWipeWaterRequest.concat(oldWipeWaterRequest
                                .charAt(i) + "");
                    }
                }
                break;
        }

        Log.d(TAG, "newWipeWaterRequest: " + newWipeWaterRequest);

        // Example: pos 101 with state "1" on "0000" sends "0010". The request sent becomes the
        // base of the next one, so a button still held stays on in it.
        if (newWipeWaterRequest.length() == 4) {
            oldWipeWaterRequest = newWipeWaterRequest;
            send(2, 7, newWipeWaterRequest);
        } else {
            send(2, 7, "0000");
        }
    }

    boolean hasSend[];

    public void stopWishwater(final Integer pos) {
        long pressTime;
        // Any pos other than 100 and 101 uses the back button's press time.
        if (pos == 100) {
            pressTime = lightsPressTime;
        } else if (pos == 101) {
            pressTime = frontPressTime;
        } else {
            pressTime = backPressTime;
        }

        long actTime = System.currentTimeMillis();
        // after a press shorter than 300ms the stop request is sent with a delay of 600ms
        if (actTime - pressTime < 300) {
            // A tap therefore keeps the function on until about 600 ms after release, while a
            // longer hold stops it at once.
            final Handler handler = new Handler();
            handler.postDelayed( new TimerTask() {
                @Override
                public void run() {
                    changeWipeWaterRequest(pos, "0");
                }
            }, 600);
        } else {
            changeWipeWaterRequest(pos, "0");
        }
    }
}
