/*
 * Menu screen whose handlers each start another activity; they take the clicked View, the form
 * Android requires for onClick attributes in a layout. The car performance handler picks the
 * screen from the unit preference, and the home item navigates up.
 */
package com.dorritec.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.View;

import com.soltalio.dorritec.common.util.Unit;
import com.dorritec.HappyPreferences;
import com.dorritec.R;

public class Fun extends Activity {

	public static final String TAG = "FUN";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fun);



	}





	public void cockpit_message(View v) {
		Intent intent = new Intent(this, IpcMessageActivity.class);
		startActivity(intent);
	}

	public void startHappySound(View v) {
		Intent intent = new Intent(this, FFTActivity.class);
		startActivity(intent);
	}

	public void startCarPerformance(View v) {

		// Any unit other than METRIC opens MuricaCarPerformance.
		if (HappyPreferences.getUnit(Fun.this) == Unit.METRIC) {
			Intent carPerformance = new Intent(getApplicationContext(), CarPerformance.class);
			startActivity(carPerformance);

		} else {
			Intent muricarPerformance = new Intent(getApplicationContext(), MuricaCarPerformance.class);
			startActivity(muricarPerformance);

		}

	}

	public void startDimmableLights(View v) {
		Intent dimmableLights = new Intent(getApplicationContext(), DimmableLightsActivity.class);
		startActivity(dimmableLights);
	}
	public void startPiano(View v)
	{
		Intent lightPiano = new Intent(getApplicationContext(), LightPiano.class);
		startActivity(lightPiano);
	}

	/**
	 * Home navigates up and consumes the event; every other item goes to the superclass.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {


			case android.R.id.home:
				NavUtils.navigateUpFromSameTask(this);

				return true;

			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}



}
