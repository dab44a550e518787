/*
 * Shows live vehicle values on swipeable ViewPager pages built by CockpitPagerAdapter, keeping the
 * screen on while the window is visible. init() sends a request and starts a loop that runs every
 * 250 ms. On each pass the loop refreshes only the widgets of the page that MyPageChangeListener
 * last reported, reading values through getDoubleValue() and getValue(). Every received value is
 * also passed straight to the all-values adapter, which is redrawn only while its tab is shown.
 */
package com.dorritec.activities;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.WindowManager;

import com.soltalio.dorritec.common.activities.HappyActivity;
import com.soltalio.dorritec.common.util.Unit;
import com.dorritec.HappyPreferences;
import com.dorritec.R;
import com.dorritec.cockpit.CockpitPagerAdapter;
import com.dorritec.views.BaseView;
import com.dorritec.views.CockpitItemView;

public class Cockpit extends HappyActivity {

    /**
     * Index of the visible page, written by the page listener and read by the update loop; 0
     * matches setCurrentItem(0).
     */
    public int selectedPage;
    CockpitPagerAdapter cockpitAdapter;
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cockpit);

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        cockpitAdapter = new CockpitPagerAdapter(this);
        pager.setAdapter(cockpitAdapter);
        pager.setCurrentItem(0);

        // Das Umschalten der Seiten erkennen
        pager.setOnPageChangeListener(new MyPageChangeListener());
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void init() {
        // Daten anfordern und nach 500 Millisekunden das Updaten der Views starten
        send(1, 0, "1");
        // The first refresh comes 500 ms after the request; from then on the runnable reschedules
        // itself.
        mHandler.postDelayed(updateThread, 500);
    }

    @Override
    public void receiveRequested(int identifier, String value){
    }

    /**
     * Values, die mit der Request Anfrage gekommen sind
     * @param identifier Kennung des Wertes
     * @param value empfangener Wert
     */
    @Override
    public void receive(int identifier, final String value){
        // Takes every value regardless of the visible page, so the all-values tab is current
        // whenever it is opened.
        cockpitAdapter.allValuesPagerAdapter.update(identifier, value);
    }

    // Der Thread zum Updaten der Views
    private Runnable updateThread = new Runnable() {
        @Override
        public void run() {
            if (ok()) {
                // Page indices: first the eigeneAnsichten user layouts, then cockpit (+0), eco
                // (+1), generic (+2), the page at +3 and the all-values tab (+4). Each user-layout
                // widget pulls the value for its own identifier.
                if (selectedPage < cockpitAdapter.eigeneAnsichten) {
                    // Eigene Einstellungen updaten
                    for(BaseView view : cockpitAdapter.parentRelativLayouts[selectedPage].getWidgets()) {
                        view.update(getDoubleValue(view.getIdentifier()));
                    }

                }

                if (selectedPage == cockpitAdapter.eigeneAnsichten) {
                    /*
                     * Cockpit Pages
                     */
                    // Sportanzeige Tacho
                    cockpitAdapter.tacho[0].update(getDoubleValue(cockpitAdapter.tacho[0].getIdentifier()));

                    // Werte der Items
                    for(CockpitItemView item: cockpitAdapter.itemViews){
                        item.update(getValue(item.getIdentifier()));
                    }
                }

                if (selectedPage == cockpitAdapter.eigeneAnsichten+1) {
                    /*
                     * Eco Pages
                     */
                    // Eco Tacho
                    cockpitAdapter.tacho[1].update(getDoubleValue(cockpitAdapter.tacho[1].getIdentifier()));
                    // Eco Bar - update with identifier of bar
                    cockpitAdapter.tacho[2].update(getDoubleValue(cockpitAdapter.tacho[2].getIdentifier()));

                    // Gang setzen
                    cockpitAdapter.gear.setText(getValue(104));
                }

                if (selectedPage == cockpitAdapter.eigeneAnsichten+2) {
                    /*
                     * Generic Pages
                     */
                    // Torque Tacho
                    cockpitAdapter.tacho[3].update(getDoubleValue(cockpitAdapter.tacho[3].getIdentifier()));
                    //Boost
                    cockpitAdapter.clipLayout[0].update(getDoubleValue(cockpitAdapter.clipLayout[0].getIdentifier()));
                    //ATM
                    cockpitAdapter.clipLayout[1].update(getDoubleValue(cockpitAdapter.clipLayout[1].getIdentifier()));
                    //Manual
                    cockpitAdapter.clipLayout[2].update(getDoubleValue(cockpitAdapter.clipLayout[2].getIdentifier()));
                }

                if (selectedPage == cockpitAdapter.eigeneAnsichten+3) {
                    //Map
                    cockpitAdapter.clipLayout[3].update(getDoubleValue(cockpitAdapter.clipLayout[3].getIdentifier()));
                    //smart exhaust
                    cockpitAdapter.clipLayout[4].update(getDoubleValue(cockpitAdapter.clipLayout[4].getIdentifier()));
                    //fuel
                    cockpitAdapter.clipLayout[5].update(getDoubleValue(cockpitAdapter.clipLayout[5].getIdentifier()));
                    //engine load
                    cockpitAdapter.clipLayout[6].update(getDoubleValue(cockpitAdapter.clipLayout[6].getIdentifier()));
                    //timing
                    cockpitAdapter.clipLayout[7].update(getDoubleValue(cockpitAdapter.clipLayout[7].getIdentifier()));
                    //fuel trim
                    cockpitAdapter.clipLayout[8].update(getDoubleValue(cockpitAdapter.clipLayout[8].getIdentifier()));
                }

                /*
                 * Alle Werte Tab
                 */
                if(selectedPage == cockpitAdapter.eigeneAnsichten+4){
                    // Redraws the all-values list from the data that receive() has already stored.
                    cockpitAdapter.allValuesPagerAdapter.notifyDataSetChanged();
                }

                /*
                 * Verbrauch und Kilometer Kram
                 * Sensorabfrage der Geschwindigkeit
                 */
                if(getDoubleValue(306)<=2){
                    if(HappyPreferences.getUnit(Cockpit.this) == Unit.IMPERIAL) {
                        cockpitAdapter.itemViews[5].setUnit("g/h");
                    } else {
                        cockpitAdapter.itemViews[5].setUnit("l/h");
                    }
                } else {
                    if(HappyPreferences.getUnit(Cockpit.this) == Unit.METRIC) {
                        cockpitAdapter.itemViews[5].setUnit(getResources().getStringArray(R.array.happy_blue_data_unit)[262]);
                    } else {
                        cockpitAdapter.itemViews[5].setUnit(getResources().getStringArray(R.array.happy_blue_data_unit_murica)[262]);
                    }
                }

            }

            // Rescheduled even when ok() is false, so updates resume on their own once it turns
            // true; only onDestroy() stops the loop.
            mHandler.postDelayed(updateThread, 250);
        }
    };

    /**
     * Das Umschalten der Seiten erkennen
     */
    private class MyPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
        @Override
        public void onPageSelected(int position) {
            // The loop picks up the new index on its next pass, at most 250 ms later.
            selectedPage = position;
            /*
             * Component enable / disabling fuer Bluetoth request
             */
            cockpitAdapter.setSelectedPage(position);
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Stops the loop, which would otherwise keep rescheduling itself after the activity is
        // gone.
        mHandler.removeCallbacks(updateThread);
    }

}
