package com.dorritec.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.dorritec.R;

import java.util.TimerTask;

public class Start extends Activity {

	// Logcat tag
	public static final String TAG = "Start";

	// Intent request code
	public static final int REQUEST_ENABLE_BT = 0;

	/**
	 * Handler that delays opening the main menu
	 */
	private Handler mHandler;

	/**
	 * A Timertask used for running the mHandler for opening the main menu
	 */
	private TimerTask mTimerTask;

	/**
	 * onCreate for the Start UI screen, calls the super method onCreate and
	 * sets the content view
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set the Content View XML File
		setContentView(R.layout.activity_start);
	}

	/**
	 * The onResume method called when the screen is resumed
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// Load the main menu
		loadMenu();
	}

	/**
	 * Loads the main menu after a delay using the mHandler
	 */
	private void loadMenu() {
		// Create a new Handler
		mHandler = new Handler();

		// Run a new timertask for opening the main menu after 1300 milliseconds
		mTimerTask = new TimerTask() {
			@Override
			public void run() {
				// The TimerTask serves only as a Runnable, and the Handler created in loadMenu
				// runs it on the main thread. finish() removes this screen from the back stack, so
				// Back does not return to it.
				startActivity(new Intent(Start.this, MainMenu.class));
				finish();
			}
		};

		// Post the new mHandler
		mHandler.postDelayed(mTimerTask, 1300);
	}

	@Override
	public void onPause() {
		// Removing the pending task stops the menu from opening after the user leaves. onResume
		// posts a fresh task, so the 1300 ms delay restarts from zero.
		super.onPause();

		// Remove the callbacks
		mHandler.removeCallbacks(mTimerTask);
	}
}
