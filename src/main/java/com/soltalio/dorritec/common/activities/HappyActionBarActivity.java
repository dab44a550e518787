/*
 * Base for toolbar activities that exchange text frames with a Bluetooth device through a shared
 * CommonHappyService. onResume reuses the service stored in the application, or starts and binds
 * HappyService, whose onServiceConnected stores it back; both paths then refresh the connection
 * display, register this activity as callback and call init. Outgoing data is built as
 * "I-GG-SS|value|E" frames and written only while ok() reports a connected service. A broadcast
 * receiver, alive between onResume and onPause, refreshes the toolbar subtitle and floating button
 * on state changes, and the button drives the enable-Bluetooth and device-picking flow through
 * onActivityResult.
 */
package com.soltalio.dorritec.common.activities;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresPermission;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.soltalio.dorritec.common.CommonDorriTec;
import com.soltalio.dorritec.common.R;
import com.soltalio.dorritec.common.data.DorriTecSendMessage;
import com.soltalio.dorritec.common.service.CommonHappyService;
import com.soltalio.dorritec.common.util.Design;
import com.soltalio.dorritec.common.views.Fab;
import com.dorritec.bluetooth.HappyService;

import java.util.TimerTask;

public abstract class HappyActionBarActivity extends AppCompatActivity implements CallbackActivity {

    public static final String TAG = "HappyActionBarActivity";
    // Intent request codes
    public static final int REQUEST_ENABLE_BT = 0;
    /**
     * Matched in onActivityResult; a successful enable-Bluetooth result chains straight into this
     * device-list request.
     */
    public static final int REQUEST_CONNECT_DEVICE_SECURE = 1;

    protected CommonHappyService service;
    /**
     * Assigned by the subclass in setFabId and setToolBarId, called from onPostCreate; ints
     * default to 0 until then, so the lookups depend on those hooks.
     */
    public int fabId;
    public int toolBarId;
    /**
     * Looked up in onPostCreate, which runs before onResume, so checkOnlineState can dereference
     * it from onResume onward.
     */
    Fab fab;

    /**
     * A new instance is created in each onResume and unregistered in onPause, so the two calls
     * must stay paired.
     */
    private ConnectionStateReceiver stateReceiver;
    /**
     * Holds the bindService result; stays false when the activity reused the application's
     * service, so onDestroy then skips unbinding.
     */
    private boolean bound;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so views are built with it; a name matching
        // no case keeps the activity's default theme.
        switch (Design.getTheme(this)) {
            case "red":
                setTheme(R.style.Theme_Red_Fullscreen);
                break;
            case "yellow":
                setTheme(R.style.Theme_Yellow_Fullscreen);
                break;
            case "blue":
                setTheme(R.style.Theme_Blue_Fullscreen);
                break;
            case "green":
                setTheme(R.style.Theme_Green_Fullscreen);
                break;
            case "light_blue":
                setTheme(R.style.Theme_LightBlue_Fullscreen);
                break;
            case "blue_grey":
                setTheme(R.style.Theme_Blue_Grey_Fullscreen);
                break;
            case "teal":
                setTheme(R.style.Theme_Teal_Fullscreen);
                break;
            case "purple":
                setTheme(R.style.Theme_Purple_Fullscreen);
                break;
            case "pink":
                setTheme(R.style.Theme_Pink_Fullscreen);
                break;
            case "orange":
                setTheme(R.style.Theme_Orange_Fullscreen);
                break;
            case "grey":
                setTheme(R.style.Theme_Grey_Fullscreen);
                break;
            case "brown":
                setTheme(R.style.Theme_Brown_Fullscreen);
                break;
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    // Menu key handling on LG devices
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true for the menu key on LGE-branded devices consumes the press; any other key
        // or brand goes to the default handling.
        return (keyCode == KeyEvent.KEYCODE_MENU && "LGE".equalsIgnoreCase(Build.BRAND)) || super
                .onKeyDown(keyCode, event);
    }

    @Override
    // Menu key on LG devices opens the options menu
    public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU && "LGE".equalsIgnoreCase(Build.BRAND)) {
            openOptionsMenu();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Both hooks run before findViewById so fabId and toolBarId hold the subclass's view ids.
        setFabId();
        setToolBarId();

        // The cast assumes the view with fabId in the subclass layout is a Fab.
        fab = (Fab) findViewById(fabId);

        CommonDorriTec app = (CommonDorriTec) getApplication();
        // When the application already records a connection, the button is hidden at once, without
        // the animation hideFab would use.
        if (app.isConnectionEstablished()) {
            fab.hideFabWithoutAnimation();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Get connection and set callback:
        CommonDorriTec app = (CommonDorriTec) getApplication();
        // The service may already have been bound by another activity and stored in the
        // application; reusing it skips a new bind.
        service = app.getRemoteService();
        if (service != null) {
            //ok, we have a valid connection.. set the callback:
            checkOnlineState();
            service.registerCallback(this);
            init();
        } else {
            // Callback registration and init are deferred until mConnection.onServiceConnected
            // receives the binder.
            createServiceConnection();
        }

        // create receiver for displaying current connection state on fab
        stateReceiver = new ConnectionStateReceiver();
        // Registered only while resumed, so connection broadcasts never update the views of a
        // paused activity.
        IntentFilter intentFilter = new IntentFilter(CommonHappyService.CONNECTION_STATE_CHANGE);
        registerReceiver(stateReceiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Must match the registration in onResume; Android throws IllegalArgumentException when
        // unregistering a receiver that is not registered.
        unregisterReceiver(stateReceiver);

        // The callback is removed while paused and registered again in the next onResume.
        if (service != null)
            service.unregisterCallback(this);
    }

    /**
     * Sends one frame now and a fixed group 2, service 5 frame with value "0-1" 150 ms later. The
     * TimerTask serves only as a Runnable posted to a Handler on the calling thread's looper; it
     * is never scheduled on a Timer.
     */
    public void sendWithCancelDeviceControl(int group, int service, String value) {
        // Values below 10 get a leading zero to reach two digits, larger ones are appended as they
        // are. Example: group 3, service 12, value "1" gives "I-03-12|1|E"; service 123 stays
        // three digits.
        String send = "I-" + (group < 10 ? "0" + group : group) + "-"
                + (service < 10 ? "0" + service : service)
                + "|" + value + "|E";
        // The result of this first write is ignored; the follow-up frame is posted whether or not
        // it was sent.
        send(send);
        Handler handler = new Handler();
        TimerTask task = new TimerTask() {

            @Override
            public void run() {
                send(2, 5, "0-1");
            }
        };
        handler.postDelayed(task, 150);
    }

    /**
     * Writes the message text as is; the boolean result of the write is dropped.
     */
    public void send(final DorriTecSendMessage blueSendMessage) {
        send(blueSendMessage.getMessage());
    }

    /**
     * Returns false without writing anything when ok() is false, so callers can tell an unsent
     * frame.
     */
    public boolean send(int group, int service, String value) {
        String send = "I-" + (group < 10 ? "0" + group : group) + "-" +
                (service < 10 ? "0" + service : service) + "|" + value + "|E";
        return send(send);
    }

    /**
     * The frame is built when the delayed runnable runs, not at call time, and the write result is
     * discarded. new Handler() needs a Looper on the calling thread.
     */
    public void sendWithDelay(final int group, final int service, final String value,
                              final long delay) {
        Handler handler = new Handler();
        Runnable r = new Runnable() {

            @Override
            public void run() {
                String send = "I-" + (group < 10 ? "0" + group : group) + "-" +
                        (service < 10 ? "0" + service : service) + "|" + value + "|E";
                send(send.getBytes());
            }

        };
        handler.postDelayed(r, delay);
    }

    public boolean sendTesterAway() {
        // Fixed frame for group 2, service 0 with value 0; sendTesterPresent below uses value 3 in
        // the same frame.
        return send("I-02-00|0|E");
    }

    public boolean sendTesterPresent() {
        return send("I-02-00|3|E");
    }

    public String getValue(int serviceCode) {
        // Precondition: service must be set, either reused in onResume or delivered to
        // onServiceConnected; the field is not checked here.
        return service.getValue(serviceCode);
    }

    public boolean send(byte[] data) {
        boolean result = false;
        // Writes only when a service exists and reports connected; otherwise nothing is written
        // and false is returned.
        if (ok()) {
            service.write(data);
            result = true;
        }
        return result;
    }

    public boolean send(String data) {
        // getBytes() without an argument encodes with the platform default charset.
        return send(data.getBytes());
    }

    public boolean ok() {
        return (service != null && service.isConnected());
    }

    public void checkOnlineState() {
        // Above Honeycomb the toolbar subtitle also shows the state; at Honeycomb or below only
        // the button changes.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            if (ok()) {
                ((Toolbar) findViewById(toolBarId)).setSubtitle(null);
                fab.hideFab();
            } else {
                Toolbar toolbar = (Toolbar) findViewById(toolBarId);
                toolbar.setSubtitle(R.string.not_connected);
                // A fresh listener is attached each time the disconnected state is found; when
                // connected the old listener stays but the button is hidden.
                fab.setOnClickListener(new View.OnClickListener() {
                    @RequiresPermission(Manifest.permission.BLUETOOTH)
                    @Override
                    public void onClick(View v) {
                        connectButtonPressed();
                    }
                });
                fab.showFab();
            }
        } else {
            if (ok()) {
                fab.hideFab();
            } else {
                fab.setOnClickListener(new View.OnClickListener() {
                    @RequiresPermission(Manifest.permission.BLUETOOTH)
                    @Override
                    public void onClick(View v) {
                        connectButtonPressed();
                    }
                });
                fab.showFab();
            }
        }
    }

    /**
     * Called once the service is known and this activity is registered as callback, from onResume
     * or onServiceConnected.
     */
    public abstract void init();

    /**
     * Must assign toolBarId; checkOnlineState looks the Toolbar up by it.
     */
    public abstract void setToolBarId();

    /**
     * Must assign fabId before onPostCreate looks up the Fab.
     */
    public abstract void setFabId();

    public abstract void receiveRequested(int group, String value);

    public abstract void receive(int service, String value);

    /**
     * Android calls it on the main thread after bindService succeeds; it repeats the reuse branch
     * of onResume and also stores the service in the application for later activities.
     */
    public final ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // Called when the connection with the service has been established:
            // keep the bound service and share it through the application.
            CommonHappyService.HappyBinder binder = (CommonHappyService.HappyBinder) serviceBinder;
            service = binder.getService();
            CommonDorriTec app = (CommonDorriTec) getApplication();
            app.setService(service);
            // Same order as in onResume: update the views, register the callback, then init.
            checkOnlineState();
            service.registerCallback(HappyActionBarActivity.this);
            init();
        }

        // Clears only this activity's field; the application keeps its stored reference.
        public void onServiceDisconnected(ComponentName className) {
            // Called when the service connection has been lost.
            service = null;
        }
    };

    /**
     * Starting the service before binding keeps it running after onDestroy unbinds, so it can
     * outlive this activity.
     */
    public void createServiceConnection() {
        Intent intent = new Intent(this, HappyService.class);
        startService(intent);
        bound = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bound)
            unbindService(mConnection);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the two steps of the connect flow started by connectButtonPressed; other request
        // codes fall through untouched.
        switch (requestCode) {
            case REQUEST_CONNECT_DEVICE_SECURE:
                // When DeviceListActivity returns with a device to connect
                if (resultCode == RESULT_OK && data != null) {
                    String mac = data
                            .getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                    Log.d(TAG, "mac" + mac);
                    // The chosen address is saved under the settings_mac_adress key before
                    // connecting; commit writes synchronously.
                    SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
                    mPrefs.edit().putString(getString(R.string.settings_mac_adress), mac).commit();
                    service.connect(mac);
                }
                break;
            case REQUEST_ENABLE_BT:
                // When the request to enable Bluetooth returns
                if (resultCode == RESULT_OK) {
                    // Bluetooth is now enabled, so pick a device
                    Intent serverIntent = new Intent(this, DeviceListActivity.class);
                    startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_SECURE);
                } else {
                    // User did not enable Bluetooth or an error occurred
                    Toast.makeText(this, R.string.bt_not_enabled,
                            Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public void connectButtonPressed() {
        // With Bluetooth on, device selection starts directly; otherwise the system enable dialog
        // opens and onActivityResult moves on to the device list when it succeeds.
        if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            Intent serverIntent = new Intent(this, DeviceListActivity.class);
            startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_SECURE);
        } else {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        }
    }

    /**
     * Inner class so it can call the activity's checkOnlineState; the action check ignores any
     * other intent it receives.
     */
    public class ConnectionStateReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(CommonHappyService.CONNECTION_STATE_CHANGE)) {
                checkOnlineState();
            }
        }
    }

}
