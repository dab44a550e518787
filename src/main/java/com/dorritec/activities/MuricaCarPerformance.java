/*
 * Times how long a vehicle takes to accelerate between two speeds in mph and keeps the best time
 * for each range. The selected range is set by the action-bar list. `init` loads that range's
 * record and limits, then a chain of Handler callbacks runs the stages: ready waits for the speed
 * to drop to the start speed, set checks that it stays there, and go times the climb to the end
 * speed. Speed arrives through `receive` and is read by each stage through `getSpeed`. The `task`
 * field holds whichever callback is pending, so `cancel` and `onPause` can remove it.
 */
package com.dorritec.activities;

import android.content.Context;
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

public class MuricaCarPerformance extends HappyActionBarActivity implements ActionBar.OnNavigationListener {

	private DorriTec dorriTec;
	/**
	 * Shows speed, rpm and ps, in the order their identifiers are handled in `receive`.
	 */
	private TextView[] params;
	private TextView bestTimeView, bestTimeDate;
	/**
	 * Counts the 50 ms checks in `set` during which the speed stayed at or below `minValue`.
	 */
	protected int counter;
	private int color;
	protected TextView time;
	private TextView infoText;
	protected float curTime;
	/**
	 * Latest parsed speed, written on the UI thread by `receive` and polled by the timing
	 * callbacks.
	 */
	protected double speed=0;
	protected long startTime, stopTime;
	private Button cancelButton;
	/**
	 * `choosenValue` is the range index from 0 to 4; `minValue` and `maxValue` are its start and
	 * end speeds in mph.
	 */
	private int choosenValue, maxValue,minValue;
	private SharedPreferences sharedPref;

	protected Handler mHandler;

	/**
	 * Only used as a Runnable posted to `mHandler`, never scheduled on a Timer; each stage
	 * replaces it with its own callback.
	 */
	private TimerTask task;
	private ActionBar actionBar;
	ArrayAdapter<String> adapter;
	private float bestTime;
	private String bestTimeString;
	private String bestDateString;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_murica_car_performance);
		
		counter = 0;
		
		this.dorriTec = (DorriTec) this.getApplication();
		color = Design.getColor(this);

		mHandler = new Handler();

		
		this.infoText = (TextView) this.findViewById(R.id.performance_infoText);
		this.cancelButton = (Button) this.findViewById(R.id.performance_button);
		

		params = new TextView[3];

		params[0] = (TextView) this.findViewById(R.id.performance_kmh);
		params[1] = (TextView) this.findViewById(R.id.performance_rpm);
		params[2] = (TextView) this.findViewById(R.id.performance_ps);
		time = (TextView) findViewById(R.id.performance_actTime);
		bestTimeView = (TextView) findViewById(R.id.performance_bestTime);
		bestTimeDate = (TextView) findViewById(R.id.performance_bestDate);

		sharedPref = getSharedPreferences("top_speed", Context.MODE_PRIVATE);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.include);
		
		toolbar.setTitle(getTitle().toString());
		setSupportActionBar(toolbar);

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Converts 8 dp to pixels, so a density of 2.0 gives 16 px of elevation.
		ViewCompat.setElevation(toolbar, 8 * getResources().getDisplayMetrics().density);
		
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				NavUtils.navigateUpFromSameTask(MuricaCarPerformance.this);
			}

		});

		actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

		// The list positions must match the cases in `init`, because the selected position becomes
		// the range index.
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1, 
				getResources().getStringArray(R.array.performance_mph));

		adapter.setDropDownViewResource(android.R.layout.simple_list_item_1);

		actionBar.setListNavigationCallbacks(adapter, this);
		
		// Starts with the first range, 0 to 30 mph.
		init(0);
		
		ViewCompat.setElevation(findViewById(R.id.car_performance_act_time_layout), 
				8 * getResources().getDisplayMetrics().density);
		
		ViewCompat.setElevation(findViewById(R.id.car_performance_best_time_layout), 
				8 * getResources().getDisplayMetrics().density);
		
	}
	
	@Override
	public void setToolBarId() {
		super.toolBarId = R.id.include;
	}
	
	@Override
	public void setFabId() {
		super.fabId = R.id.fab;
	}
	
	/**
	 * Resets the screen for a range: hides the button, picks the preference keys and limits, shows
	 * the stored record and then starts the ready stage.
	 */
	private void init(int chosenValue){
		cancelButton.setVisibility(View.GONE);
		choosenValue=chosenValue;
		switch (chosenValue) {
		case 0:
			bestTimeString="m_top_speed_0_30_time";
			bestDateString="m_top_speed_0_30_date";
			maxValue=30;
			minValue=0;
			break;
		case 1:
			bestTimeString="m_top_speed_0_60_time";
			bestDateString="m_top_speed_0_60_date";
			maxValue=60;
			minValue=0;
			break;
		case 2:
			bestTimeString="m_top_speed_0_100_time";
			bestDateString="m_top_speed_0_100_date";
			maxValue=100;
			minValue=0;
			break;
		case 3:
			bestTimeString="m_top_speed_30_60_time";
			bestDateString="m_top_speed_30_60_date";
			maxValue=60;
			minValue=30;
			break;
		case 4:
			bestTimeString="m-top_speed_60_100_time";
			bestDateString="m_top_speed_60_100_date";
			maxValue=100;
			minValue=60;
			break;

		// Any other index keeps the keys and limits of the previous range.
		default:
			break;
		}
		time.setText("-.-");
		// A stored value of 0 means no record yet, and `win` accepts any time against it.
		bestTime = sharedPref.getFloat(bestTimeString, 0);
		bestTimeView.setText(bestTime>0?bestTime + " sec":"-.- sec");
		bestTimeDate.setText(sharedPref.getString(bestDateString, getString(R.string.performance_bestDate)));
		// win() turns a new record green; a new run shows it black as time, its date as infoText
		bestTimeView.setTextColor(time.getTextColors());
		bestTimeDate.setTextColor(infoText.getTextColors());
		ready();
	}
	
	/**
	 * Shows a prompt only if the car is still above the start speed, then polls every 100 ms until
	 * it is not.
	 */
	private void ready(){
        if(getSpeed()>minValue){
        	if(minValue==0){
        		infoText.setText(getString(R.string.performance_ready_zero)+" "+minValue + " mph");
        	}else{
        		infoText.setText(getString(R.string.performance_ready_under)+" "+minValue + " mph");
        	}
        }
        cancelButton.setVisibility(View.GONE);
        cancelButton.setText(getResources().getString(R.string.performance_cancel));
        
        task = new TimerTask() {
            @Override
            public void run() {
                if(getSpeed()>minValue){
                	mHandler.postDelayed(this, 100);
                }
                else
                {
            		set();
            		infoText.setText(getString(R.string.performance_set));
                }
            }
        };
        // The first check runs after 200 ms.
        mHandler.postDelayed(task, 200);
	}
	
	/**
	 * Requires 20 consecutive 50 ms checks (about one second) at or below `minValue` before
	 * watching for the car to pull away.
	 */
	protected void set() {
		counter = 0;
		task = new TimerTask() {
            @Override
            public void run() {
            	// the car has to stay at or below the start speed for 20 checks before the run starts
            	if(getSpeed()<=minValue && counter++<20 ){
            		mHandler.postDelayed(this, 50);
            	}else if(counter<20){
            		Toast.makeText(dorriTec, "To fast.\n Please stay 2 seconds at approx. " + minValue + " mph", Toast.LENGTH_SHORT).show();
            		counter=0;
            		MuricaCarPerformance.this.cancel();
            	}else if(getSpeed()<=minValue ){
            		mHandler.postDelayed(this, 50);
            	}else{
            		// The clock starts on the first check that sees the speed above `minValue`.
            		startTime = (new Date()).getTime();
            		go();
            	}
            }
		};
        mHandler.postDelayed(task, 50);
	}

	/**
	 * Polls every 20 ms, showing elapsed seconds, until the speed reaches `maxValue`; the button
	 * stays visible so the run can be cancelled.
	 */
	protected void go() {

		cancelButton.setVisibility(View.VISIBLE);
		task = new TimerTask() {
            @Override
            public void run() {
        		if(getSpeed()<maxValue){
        			// For example, starting at 1000 ms and now at 5250 ms gives (5250 - 1000) /
        			// 1000 = 4.25 sec.
        			curTime = (float) ((new Date()).getTime() - startTime) / 1000f;
        			time.setText(""+curTime);
        			mHandler.postDelayed(this, 20);
        		}else            	{
                	stopTime = (new Date()).getTime();
                	curTime = (float) (stopTime-startTime) / 1000f;
                	time.setText(""+curTime); 
                	// The changed label makes `cancelOrRestart` restart instead of cancel.
                	cancelButton.setText(getResources().getString(R.string.performance_again));
                	
                	win();
                	
                }
			}
		};
		mHandler.postDelayed(task, 0);
	}
	
	/**
	 * A run becomes the record when it is faster than the stored time or when no record exists.
	 */
	private void win() {
		if (curTime < bestTime || bestTime == 0) {
			Toast.makeText(getBaseContext(), "New Record !!!\n" + curTime + " sec" , Toast.LENGTH_SHORT).show();
			bestTime = curTime;
			saveBestTime(curTime);
			bestTimeView.setText(bestTime + " sec");
			bestTimeView.setTextColor(getResources().getColor(R.color.green));
			bestTimeDate.setText(DateFormat.getLongDateFormat(this.dorriTec).format(new Date()));
			bestTimeDate.setTextColor(getResources().getColor(R.color.green));
		}
	}

	/**
	 * Removing the pending callback ends the active stage's polling chain before `init` starts a
	 * new one.
	 */
	private void cancel() {
		mHandler.removeCallbacks(task);
		init(choosenValue);
	}
	
	/**
	 * Click handler for the button; it acts only while the button is visible and tells the two
	 * cases apart by comparing its label with the cancel string.
	 */
	public void cancelOrRestart(View v){
		if(cancelButton.getVisibility()==View.VISIBLE){
			if(cancelButton.getText().toString().equals(getString(R.string.performance_cancel))){
				cancel();
			}else{
				init(choosenValue);
			}
		}
	}

	/**
	 * Stores the time and today's date under the current range's keys; `commit` writes
	 * synchronously.
	 */
	private void saveBestTime(float time) {
		SharedPreferences.Editor ed = sharedPref.edit();
		ed.putFloat(bestTimeString, time);
		ed.putString(bestDateString, DateFormat.getLongDateFormat(this.dorriTec).format(new Date()));
		ed.commit();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops the polling chain while the activity is not in the foreground.
		mHandler.removeCallbacks(task);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean isConsumed = false;
		
		switch (item.getItemId()) {
	    case android.R.id.home:
	        // app icon in action bar clicked; go up
	    	NavUtils.navigateUpFromSameTask(this);
	    	isConsumed = true;
	        break;
        default:
            isConsumed = super.onOptionsItemSelected(item);
		}
		
		return isConsumed;
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		// Store the index first, because `cancel` reinitialises with `choosenValue`.
		choosenValue = itemPosition;
		cancel();
		return true;
	}

	private double getSpeed() {
		return speed;
	}

	@Override
	public void init() {
		// called on every resume: onPause removed the pending task, so the run starts again
		cancel();
	}

	@Override
	public void receiveRequested(int identifier, String value) {
	}

	/**
	 * Each value is handled on the UI thread, since it updates views and `speed`, which the
	 * Handler callbacks read.
	 */
	@Override
	public void receive(final int identifier, final String value) {
		switch (identifier) {
		case 306: // speed
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try{
						// A value that fails to parse keeps the previous speed, which is still
						// displayed below.
						speed = Double.parseDouble(value);
					}catch(Exception e){
						
					}
					params[0].setText(String.valueOf(speed));
				}
			});
			break;
		case 200: // rpm
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A value that is not a plain integer keeps the previous one.
					try{
						params[1].setText(String.valueOf(Integer.parseInt(value)));
					}catch(NumberFormatException e){
					}
				}
			});
			break;
		case 260: // ps
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try{
						params[2].setText(String.valueOf(Integer.parseInt(value)));
					}catch(NumberFormatException e){
					}
				}
			});
			break;
		default:
			break;
		}

	}

}
