/*
 * Reads eight values for the DPF screen from the vehicle link and shows each in its own text view.
 * init() builds the eight requests and hands them to updateConfiguration. That method sends the
 * first request at once, and the sendMessage runnable sends the rest one delay apart while a
 * progress dialog counts them. Answers arrive through receiveRequested with identifier 600, where
 * a hex code inside each answer picks the matching constant and view. onPause drops the pending
 * send and the dialog.
 */
package com.dorritec.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.soltalio.dorritec.common.activities.HappyActionBarActivity;
import com.soltalio.dorritec.common.data.DorriTecSendMessage;
import com.dorritec.DorriTec;
import com.dorritec.R;

import java.util.ArrayList;

public class DpfActivity extends HappyActionBarActivity {

    /**
     * Created with the activity on the UI thread, so sendMessage runs there and may touch the
     * dialog.
     */
    private final Handler handler = new Handler();

    /**
     * Requests still in play; the head is the one most recently sent. This is the very list passed
     * to updateConfiguration, and sendMessage empties it as it goes.
     */
    private ArrayList<DorriTecSendMessage> messages;
    /**
     * Size at the start, kept because messages shrinks; progress is messageSize minus what
     * remains.
     */
    private int messageSize;

    int counter=3;

    //PID
    final int dpf_change_distance=12918;
    /**
     * Each constant equals the four hex digits of one request in init() read as a number, e.g.
     * 0x3277 = 12919 and 0x3047 = 12359, so an answer's code can be switched on directly.
     */
    final int dpf_distance_last_regeneration=12919;
    final int dpf_average_reg_distance=12920;
    final int dpf_clean_abort=12359;
    final int dpf_avg_reg_time=12922;
    final int dpf_pressure_diff=12915;
    final int dpf_reg_status=12916;
    final int dpf_percentage=12917;

    private ProgressDialog dialog;
    private DorriTec dorriTec;

    private boolean sending;
    private boolean reading;

    private Runnable sendMessage=new Runnable() {
        @Override
        public void run() {
            // The head was already sent by updateConfiguration or the previous run, so it is
            // dropped first. With 8 messages, the first run leaves 7, sets progress to 1 and sends
            // the second. The run after the eighth send finds the list empty and closes the
            // dialog, one delay after the last request.
            if(!messages.isEmpty()) messages.remove(0);
            if(!messages.isEmpty()) {
                dialog.setProgress(messageSize - messages.size());
                send(messages.get(0));
                handler.postDelayed(sendMessage, getDelay());
            }else{
                dialog.cancel();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_dpf);

        Toolbar toolBar=(Toolbar)findViewById(R.id.include);
        toolBar.setTitle(getTitle().toString());
        setSupportActionBar(toolBar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ViewCompat.setElevation(toolBar, 8 * getResources().getDisplayMetrics().density);

        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavUtils.navigateUpFromSameTask(DpfActivity.this);
            }
        });

        dorriTec=(DorriTec)getApplication();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The read stops with the screen; init() starts it again on resume.
        handler.removeCallbacks(sendMessage);
        if (dialog != null) dialog.dismiss();
    }

    @Override
    public void setToolBarId(){
        this.toolBarId=R.id.include;
    }

    @Override
    public void setFabId(){
        this.fabId=R.id.fab;
    }


    @Override
    public void receiveRequested(final int identifier, final String value) {
        switch (identifier) {
            case 600:
                // Parsing and view updates are posted to the UI thread, whatever thread delivers
                // the answer.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TextView tv;
                        // Characters 4 to 7 are read as hex and matched against the constants, and
                        // everything from index 9 is read as decimal, so "0150" is shown as "150".
                        int stelle=Integer.parseInt(value.substring(4, 8), 16);
                        String antwort=String.valueOf(Integer.parseInt(value.substring(9)));
                        // Codes that match none of the eight constants fall through and change
                        // nothing.
                        switch (stelle) {
                            case dpf_change_distance:
                                tv = (TextView) findViewById(R.id.dpf_change_distance);
                                tv.setText(antwort+" km");
                                break;
                            case dpf_distance_last_regeneration:
                                tv = (TextView) findViewById(R.id.dpf_distance_last_regeneration);
                                tv.setText(antwort+" km");
                                break;
                            case dpf_average_reg_distance:
                                tv = (TextView) findViewById(R.id.dpf_average_reg_distance);
                                tv.setText(antwort+" km");
                                break;
                            case dpf_clean_abort:
                                tv = (TextView) findViewById(R.id.dpf_clean_abort);
                                tv.setText(antwort);
                                break;
                            case dpf_avg_reg_time:
                                tv = (TextView) findViewById(R.id.dpf_avg_reg_time);
                                tv.setText(antwort+" s");
                                break;
                            case dpf_pressure_diff:
                                tv = (TextView) findViewById(R.id.dpf_pressure_diff);
                                tv.setText(antwort);
                                break;
                            case dpf_reg_status:
                                tv = (TextView) findViewById(R.id.dpf_reg_status);
                                tv.setText(antwort);
                                break;
                            case dpf_percentage:
                                tv = (TextView) findViewById(R.id.dpf_percentage);
                                tv.setText(antwort+" %");
                                break;
                        }
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Unrequested messages are ignored on this screen.
     */
    @Override
	public void receive(int identifier, String value) {
	}

    @Override
    public void init() {
        // Requests go out in this order, one every 400 ms since read is true, about 3.2 s for all
        // eight.
        ArrayList<DorriTecSendMessage> m = new ArrayList<>(8);
        m.add(new DorriTecSendMessage(6, 0, "7E0-3276"));
        m.add(new DorriTecSendMessage(6, 0, "7E0-3277"));
        m.add(new DorriTecSendMessage(6, 0, "7E0-3278"));
        m.add(new DorriTecSendMessage(6, 0, "7E0-3047"));
        m.add(new DorriTecSendMessage(6, 0, "7E0-327A"));
        m.add(new DorriTecSendMessage(6, 0, "7E0-3273"));
        m.add(new DorriTecSendMessage(6, 0, "7E0-3274"));
        m.add(new DorriTecSendMessage(6, 0, "7E0-3275"));

        updateConfiguration(m,true);
    }

    public final void updateConfiguration(ArrayList<DorriTecSendMessage> m, boolean read) {
        if (!ok()) {
            // exit if not connected
            return;
        }

        // The size is taken before sending because messages is consumed during the run.
        messageSize=m.size();
        messages=m;

        // create progress
        dialog=new ProgressDialog(this);
        reading=read;
        if (read) {
            dialog.setMessage(getString(R.string.read_config));
        } else {
            dialog.setMessage(getString(R.string.config));
        }
        // A single message has no steps to count, so the dialog spins instead of showing a bar.
        if (messageSize > 1) {
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setIndeterminate(false);
            dialog.setMax(messageSize);
            dialog.setProgress(0);
        } else {
            dialog.setIndeterminate(true);
        }
        dialog.show();

        sending=true;
        // Only the first request is sent here; the rest follow from sendMessage, each getDelay()
        // after the one before. m must hold at least one message, since get(0) has no check.
        send(messages.get(0));
        handler.postDelayed(sendMessage, getDelay());


    }

    /**
     * A read batch waits 400 ms between requests and a write batch 600 ms, chosen by the flag
     * given to updateConfiguration.
     */
    private int getDelay() {
        return reading ? 400 : 600;
    }
}
