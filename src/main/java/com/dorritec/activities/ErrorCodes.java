/*
 * Lists the vehicle's control modules and reads or clears their stored fault codes over the
 * DorriTec connection. A module test asks the device for its modules: answers with identifier 400
 * fill the adapter until an END entry, and the noAnswer time-out guards against silence. Reading
 * one module sends its bus and position, and answers with identifier 401 go to readCodesFromModul
 * while a 400 ms poll watches for silence. The scan-all item chains these reads over the adapter's
 * keys. Keys are bus * 100 + position and can be saved as JSON and restored; all handler work runs
 * on the UI thread, so the flags are shared without locks.
 */
package com.dorritec.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.soltalio.dorritec.common.activities.HappyActionBarActivity;
import com.soltalio.dorritec.common.data.DorriTecCarError;
import com.soltalio.dorritec.common.data.DorriTecErrorModulData;
import com.dorritec.DorriTec;
import com.dorritec.Help;
import com.dorritec.R;
import com.dorritec.activities.adapter.ErrorCodeAdapter;

import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ErrorCodes extends HappyActionBarActivity {

    public String TAG = "ErrorCode";
    /**
     * Polls since the last fault record; reset by each record and by each new read.
     */
    private int timeOut;
    /**
     * Set from the moment a module read is sent until its end record, its time-out or onStop.
     * Answers with identifier 401 are only taken while it is set.
     */
    private boolean isReading = false;
    private Handler mHandler;
    /**
     * While set, setProgressBar(false) does nothing, so the overlay stays up between one module
     * and the next during a scan.
     */
    boolean allModulesReading;
    /**
     * Mirrors whether the overlay is shown, so repeated show or hide calls don't restart the fade.
     */
    boolean isLoading;
    /**
     * Key of the module being read, so its end record can be marked on the right module in the
     * adapter.
     */
    private Integer actKey;
    private TextView readModules;
    private ErrorCodeAdapter modulAdapter;
    private MenuItem load_all_module;
    private DorriTec dorriTec;
    /**
     * Poll of the current read, kept so that a new read or onStop can cancel it.
     */
    private TimerTask task;
    // Ends a module test that goes quiet, after as long as a module read waits (11 x 400 ms).
    private final Runnable noAnswer = new Runnable() {
        @Override
        public void run() {
            error();
        }
    };

    @Override
    public void setFabId(){
        this.fabId=R.id.fab;
    }

    @Override
    public void setToolBarId(){
        this.toolBarId= R.id.include;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_error_codes);

        Toolbar toolBar=(Toolbar)findViewById(R.id.include);
        toolBar.setTitle(getTitle().toString());
        setSupportActionBar(toolBar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ViewCompat.setElevation(toolBar, 8 * getResources().getDisplayMetrics().density);
        dorriTec=(DorriTec)getApplication();
        RecyclerView lv = (RecyclerView) findViewById(R.id.error_codes_inner_layout_ls);
        modulAdapter=new ErrorCodeAdapter(this);
        readModules=(TextView) findViewById(R.id.error_codes_start_module_test);
        lv.setAdapter(modulAdapter);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        lv.setLayoutManager(mLayoutManager);
        // Created on the UI thread, so every posted runnable and poll runs there.
        mHandler = new Handler();
    }


    /**
     * Shows or hides the progress overlay with a fade; on hiding, the view is set GONE 250 ms
     * after the fade starts.
     */
    public void setProgressBar(boolean show) {
        final View v=findViewById(R.id.relativeLayout_progress);
        if(show) {
            if(!isLoading) {
                isLoading=true;
                v.setAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
                v.setVisibility(View.VISIBLE);
            }
        }else{
            if(!allModulesReading && isLoading) {
                v.setAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                    v.setVisibility(View.GONE);
                    }
                }, 250);
                isLoading=false;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.error_codes, menu);
        load_all_module= menu.findItem(R.id.scan_all_ecus);
        return super.onCreateOptionsMenu(menu);
    }



    @Override
    public void onResume() {
        super.onResume();
        // The flag keeps the display awake while this window is shown, so long reads aren't cut
        // off by the screen turning off.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Sends the same first two arguments that init() sends, with "1" where init() sends "0".
        sendTesterAway();
        send(1, 0, "1");
        // Cancels the read poll, which would otherwise keep posting itself.
        mHandler.removeCallbacks(task);
        if (allModulesReading) {
            // The scan of all modules stops with the screen.
            mHandler.removeCallbacksAndMessages(null);
            allModulesReading = false;
            load_all_module.setVisible(true);
        }
        // The read under way ends with the screen, as its polls no longer run.
        isReading = false;
        setProgressBar(false);
    }

    /**
     * The actKey parameter, not the field, is decoded: bus = key / 100 and position = key % 100.
     * Bus 1 is sent as HS- and any other bus as LS-, with the position padded to two digits, so
     * 212 becomes "LS-12". On yes the adapter drops the errors at once, without waiting for an
     * answer.
     */
    public void deleteErrorsFromModul(int actKey, DorriTecErrorModulData modul,int position) {
        final int bus=actKey/100;
        final int pos=actKey%100;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.delete_all_arrors_in_ecu)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        send(4,2,(bus==1?"HS-":"LS-")+(pos<10?"0"+pos:pos));
                        modulAdapter.deleteErrorsInEcu(modul,position);
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        builder.create().show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * Unreachable entries other than END are dropped. END hides the overlay and brings back the
     * scan-all item.
     */
    protected void loadModules(DorriTecErrorModulData modul){
        if(modul.isReachable()){
            modulAdapter.add(modul);
        }else if(modul.isEND()){
            setProgressBar(false);
            load_all_module.setVisible(true);
        }
    }

    /**
     * send reports whether the request went out; only then is the overlay shown and the 4400 ms
     * time-out armed.
     */
    public void modulePresentTest(View v){
        if(send(4,0,"1")){
            setProgressBar(true);
            hideInfoAndButton();
            mHandler.postDelayed(noAnswer, 4400);
        }else {
            Toast.makeText(dorriTec,getString(R.string.not_connected),Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fades out the start button and info text, removes them after 250 ms and fades the module
     * list in; error() makes the first two visible again.
     */
    private void hideInfoAndButton(){
        final View infoText=findViewById(R.id.error_codes_info_text);
        readModules.setAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));

        readModules.postDelayed(new Runnable() {
            @Override
            public void run() {
                readModules.setVisibility(View.GONE);
            }
        }, 250);
        infoText.setAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
        infoText.postDelayed(new Runnable() {
            @Override
            public void run() {
                infoText.setVisibility(View.GONE);
            }
        }, 250);

        findViewById(R.id.error_codes_inner_layout_ls).setAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
        findViewById(R.id.error_codes_inner_layout_ls).setVisibility(View.VISIBLE);
    }

    public boolean isReading() {
        return isReading;
    }

    public void setReading(boolean reading) {
        this.isReading = reading;
    }

    public void loadErrorFromModul(int key){
        if(!ok()){
            // exit if not connected
            Toast.makeText(dorriTec,getString(R.string.not_connected),Toast.LENGTH_SHORT).show();
            return;
        }

        // A key at position 0, such as 100 or 200, starts no read, and neither does a missing
        // connection. In a scan, either case lets the next key go after 200 ms.
        if((key%100)!=0) {
            isReading=true;
            setProgressBar(true);
            actKey = key;
            Log.d(TAG, "actKey: " + actKey);

            final int pos = actKey % 100;
            final int bus = actKey / 100;
            // Key 103, for example, gives bus 1 and position 3, sent as "HS-03".
            send(4, 1, (bus == 1 ? "HS-" : "LS-") + (pos < 10 ? "0" + pos : pos));
            timeOut = 0;

            // Polls every 400 ms and gives up after the 11th poll, about 4.4 s. readCodesFromModul
            // resets timeOut on every code, so the limit counts silence, not total read time. The
            // previous read's poll stops, so only this read counts timeOut.
            mHandler.removeCallbacks(task);
            task = new TimerTask() {
                @Override
                public void run() {
                    // Once the end record has cleared isReading, the next poll only hides the
                    // overlay and stops.
                    if (isReading) {
                        timeOut++;
                        if (timeOut > 10) {
                            timeOut = 0;
                            isReading = false;
                            setProgressBar(false);
                        } else {
                            mHandler.postDelayed(this, 400);
                        }
                    } else {
                        setProgressBar(false);
                    }
                }
            };
            mHandler.postDelayed(task, 400);
        }
    }
    /**
     * Any record counts as an answer and resets the silence count. A record that is not an error
     * ends this module's list: the module is marked as read in the adapter and the read finishes.
     */
    protected void readCodesFromModul(DorriTecCarError dorriTecCarError){
        timeOut=0;
        if(!dorriTecCarError.isError()){
            modulAdapter.setAusgelesen(actKey);
            isReading=false;
            setProgressBar(false);
        }else {
            modulAdapter.addError(dorriTecCarError);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result=true;
        int id = item.getItemId();

        switch (id){
            case R.id.scan_all_ecus:
                allModulesReading = true;
                // Dispatches one key every 200 ms and waits while a read is running; with no
                // modules listed nothing is read. allModulesReading clears
                // once the last key is dispatched, so the end of that final read hides the
                // overlay.
                final Vector<Integer> keys = modulAdapter.getEcus();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if ( isReading()) {
                            mHandler.postDelayed(this, 200);
                        } else {
                            // Keys are taken from the front, so modules are read in the adapter's
                            // order.
                            if (!keys.isEmpty()) loadErrorFromModul(keys.remove(0));
                            if (!keys.isEmpty()){
                                mHandler.postDelayed(this, 200);
                            }else {
                                allModulesReading = false;
                            }
                        }

                    }

                });
                load_all_module.setVisible(false);
                break;
            case R.id.save_all_ecus:
                saveEcus();
                break;
            case R.id.load_all_ecus:
                loadSavedEcus(Help.loadString(this,"saved_ecus"));
                break;
            default:result= super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private void saveEcus() {
        // Fewer than three modules count as none found, and the saved list stays as it was.
        if(modulAdapter.modules.size()<3){
            Toast.makeText(this, R.string.save_car_modules_none_found, Toast.LENGTH_SHORT).show();
        }else {
            JSONArray array = new JSONArray();
            for (DorriTecErrorModulData data : modulAdapter.modules) {
                array.put(data.getKey());
            }
            JSONObject object = new JSONObject();
            try {
                object.put("modules", array);
            } catch (JSONException e) {
            }

            // Stored as {"modules":[key,...]} under "saved_ecus", the name that loadSavedEcus
            // reads back.
            Help.saveString("saved_ecus", object.toString());
        }
    }


    private void loadSavedEcus(String savedEcus) {
        try {
            if (savedEcus == null) {
                Toast.makeText(this, R.string.saved_car_modules_not_found, Toast.LENGTH_SHORT).show();
                // With nothing saved, the user may add an example list instead. Its keys use the
                // same bus * 100 + position encoding, so 132 is read as "HS-32".
                new AlertDialog.Builder(this).setMessage(R.string.add_example_ecu)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                modulAdapter.add(new DorriTecErrorModulData(101));
                                modulAdapter.add(new DorriTecErrorModulData(103));
                                modulAdapter.add(new DorriTecErrorModulData(102));
                                modulAdapter.add(new DorriTecErrorModulData(132));
                                modulAdapter.add(new DorriTecErrorModulData(204));
                                modulAdapter.add(new DorriTecErrorModulData(207));
                                modulAdapter.add(new DorriTecErrorModulData(212));
                                hideInfoAndButton();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .create()
                        .show();
            } else {
                // All keys are parsed before the list is cleared, so a malformed entry throws into
                // the catch and leaves the current list untouched.
                final JSONArray saved = (JSONArray) new JSONObject(savedEcus).get("modules");
                Log.d(TAG, String.valueOf(saved.length()));
                final int[] keys = new int[saved.length()];
                for (int i = 0; i < keys.length; i++) {
                    keys[i] = saved.getInt(i);
                    Log.d(TAG, String.valueOf(keys[i]));
                }
                hideInfoAndButton();
                load_all_module.setVisible(true);
                modulAdapter.modules.clear();
                for (int key : keys) {
                    modulAdapter.add(new DorriTecErrorModulData(key));
                }
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Run by noAnswer after 4.4 s of silence in the module test; the start button and info text
     * come back so the test can be tried again.
     */
    protected void error() {
        Toast.makeText(getApplicationContext(),
                getString(R.string.no_response), Toast.LENGTH_LONG).show();
        readModules.setVisibility(View.VISIBLE);
        findViewById(R.id.error_codes_info_text).setVisibility(View.VISIBLE);
        setProgressBar(false);
    }

    @Override
    public void init() {
        send(1,0,"0");
    }

    @Override
    public void receiveRequested(final int identifier, final String value) {
        Log.d(TAG, value);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (identifier == 400) {
                    final DorriTecErrorModulData modulData = new DorriTecErrorModulData(value);
                    // Each answer restarts the module test's time-out; END ends it.
                    mHandler.removeCallbacks(noAnswer);
                    if (!modulData.isEND()) mHandler.postDelayed(noAnswer, 4400);
                    // Entries go to loadModules unless they are on the low-speed bus at position
                    // 1.
                    if (modulData.highSpeed || modulData.getPos() != 1) {
                        loadModules(modulData);
                    }
                }
                if (identifier == 401) {
                    // Fault records that arrive outside a read are ignored. Records that fail
                    // isSuccess are logged and dropped, and they don't reset the silence count.
                    if (isReading) {
                        final DorriTecCarError dorriTecCarError = new DorriTecCarError(value);
                        if (dorriTecCarError.isSuccess()) {
                            readCodesFromModul(dorriTecCarError);
                        } else {
                            Log.e(TAG, "Wrong Data from DorriTec");
                        }
                    }
                }
            }
        });
    }

    @Override
    public void receive(int identifier, String value) {
        Log.d(TAG, value);
    }
}
