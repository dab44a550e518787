/*
 * Sends a typed message as raw command frames through the inherited send methods. Writing sends
 * the enabling command, then 100 ms later the framed text; deleting sends the same command with
 * 1-0 instead. The receive callbacks and init do nothing here.
 */
package com.dorritec.activities;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.soltalio.dorritec.common.activities.HappyActionBarActivity;
import com.dorritec.R;

public class IpcMessageActivity extends HappyActionBarActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ipc_message);


		// The toolbar takes the activity title; both the home item and the navigation icon go up
		// to the parent.
		Toolbar toolBar = (Toolbar) findViewById(R.id.include);
		toolBar.setTitle(getTitle().toString());
		setSupportActionBar(toolBar);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		ViewCompat.setElevation(toolBar, 8 * getResources().getDisplayMetrics().density);

		toolBar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				NavUtils.navigateUpFromSameTask(IpcMessageActivity.this);
			}
		});

	}


	@Override
	public void init() {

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
	 * Both receive callbacks are empty, so replies are ignored on this screen.
	 */
	@Override
	public void receiveRequested(int sysID, String args) {
		
	}

	@Override
	public void receive(int sysID, String argS) {
		
	}

	/*
	 * Enables the message, then sends the text as a raw command frame
	 * (command I-02-12, text parameter "2-", confirm byte "E").
	 */
	public void write_ipc_message(View v)
	{

		final EditText editText = (EditText) findViewById(R.id.ipc_editText);
		// Trimmed, so a message of only spaces counts as empty and shows the toast instead.
		final String text = editText.getText().toString().trim();
		if (text != null && text.length() >= 1) {

			// Sent first; the frame is posted to the main thread with a 100 ms delay, so the two
			// send calls happen in that order.
			send(2, 12, "1-1");
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					String begin = "I-02-12|2-";
					String end = "|E";
					// getBytes uses the platform default charset, UTF-8 on Android, so a non-ASCII
					// character takes more than one byte.
					byte[] textArray = (begin + text + end).getBytes();
					send(textArray);
				}
			}, 100);


		} else {
			Toast.makeText(this, R.string.no_message, Toast.LENGTH_LONG).show();
		}

	}

	public void delete_ipc_message(View v)
	{
		// Same command numbers as the enabling step in write_ipc_message, with 1-0 instead of 1-1.
		send(2,12,"1-0");

	}

	
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int id = item.getItemId();
		switch (id) {

		// Home navigates up, but the superclass result is still returned.
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);

			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
