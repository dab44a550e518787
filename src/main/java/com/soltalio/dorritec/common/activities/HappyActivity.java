/*
 * Base for plain activities without toolbar or floating button that exchange frames with the
 * device through the shared CommonHappyService. onResume takes the service from the application,
 * or starts and binds HappyService and stores it on connection; both paths register this activity
 * as callback and call init, and onPause unregisters it. Frames use the "I-GG-SS|value|E" layout
 * and are written only while ok() reports a connected service.
 */
package com.soltalio.dorritec.common.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import com.soltalio.dorritec.common.CommonDorriTec;
import com.soltalio.dorritec.common.data.DorriTecSendMessage;
import com.soltalio.dorritec.common.service.CommonHappyService;
import com.dorritec.bluetooth.HappyService;

import java.util.TimerTask;

@SuppressLint("NewApi")
public abstract class HappyActivity extends Activity implements CallbackActivity {

    /**
     * Same tag string as HappyActionBarActivity, so log lines from both share one filter.
     */
    public static final String TAG = "HappyActionBarActivity";

    protected CommonHappyService service;
    /**
     * True only when this activity called bindService itself; onDestroy unbinds only then.
     */
    private boolean bound;

    @Override
    protected void onResume() {
        super.onResume();

        // Get connection and set callback:
        CommonDorriTec app = (CommonDorriTec) getApplication();
        service = app.getRemoteService();
        // With no connection-state views here, nothing is refreshed before the callback is
        // registered.
        if (service != null) {
            //ok, we have a valid connection.. set the callback:
            service.registerCallback(this);
            init();
        } else {
            createServiceConnection();
        }
    }

    public abstract void init();
    
    /**
     * Any exception, including a null or non-numeric value or an unset service, is printed and
     * yields 0.0, so 0.0 may mean a real zero or a failure. Example: "12.5" gives 12.5, "abc"
     * gives 0.0.
     */
    public Double getDoubleValue(int serviceCode){
    	Double result;
    	try{
    		result = Double.parseDouble(service.getValue(serviceCode));
    	}catch (Exception e){
    		e.printStackTrace();
    		result = 0.0;
    	}
    	return result;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Mirrors the registration in onResume; the null check covers a pause before the service
        // connected.
        if (service != null)
            service.unregisterCallback(this);
    }

    public abstract void receiveRequested(int group, String value);

    public abstract void receive(int service, String value);


    /**
     * Android calls it on the main thread after bindService succeeds; it stores the service in the
     * application so other activities can reuse it.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // Called when the connection with the service has been established:
            // keep the bound service and share it through the application.
            CommonHappyService.HappyBinder binder = (CommonHappyService.HappyBinder) serviceBinder;
            service = binder.getService();
            CommonDorriTec app = (CommonDorriTec) getApplication();
            app.setService(service);
            service.registerCallback(HappyActivity.this);
            init();
        }

        // Clears only this activity's field; the application keeps its stored reference.
        public void onServiceDisconnected(ComponentName className) {
            // Called when the service connection has been lost.
            service = null;
        }
    };

    public void createServiceConnection() {
        Intent intent = new Intent(this, HappyService.class);
        // Starting before binding keeps the service running after onDestroy unbinds it.
        startService(intent);
        bound = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bound)
            unbindService(mConnection);
    }

    /**
     * Sends one frame now and "I-02-05|01|E" 150 ms later on the calling thread's looper; the
     * TimerTask is used only as a Runnable.
     */
    public void sendWithCancelDeviceControl(int group, int service, String value) {
        String send = "I-" + (group < 10 ? "0" + group : group) + "-"
                + (service < 10 ? "0" + service : service)
                + "|" + value + "|E";
        send(send);
        Handler handler = new Handler();
        TimerTask task = new TimerTask() {

            @Override
            public void run() {
                send(2, 5, "01");
            }
        };
        handler.postDelayed(task, 150);
    }

    public void send(final DorriTecSendMessage blueSendMessage) {
        send(blueSendMessage.getMessage());
    }

    public boolean send(int group, int service, String value) {
        String send = "I-" + (group < 10 ? "0" + group : group) + "-" +
                (service < 10 ? "0" + service : service) + "|" + value + "|E";
        return send(send);
    }

    public boolean sendTesterAway() {
        return send("I-02-00|0|E");
    }

    public boolean sendTesterPresent() {
        // Value 1 here, where HappyActionBarActivity sends 3 for the same frame.
        return send("I-02-00|1|E");
    }

    public String getValue(int serviceCode) {
        // Precondition: service must be set; unlike getDoubleValue, nothing catches a failure
        // here.
        return service.getValue(serviceCode);
    }

    public boolean send(byte[] data) {
        boolean result = false;
        // Writes only when a service exists and reports connected; otherwise false is returned and
        // nothing is written.
        if (ok()) {
            service.write(data);
            result = true;
        }
        return result;
    }

    public boolean send(String data) {
        return send(data.getBytes());
    }

    public boolean ok() {
        return (service != null && service.isConnected());
    }

}
