/*
 * Shows maintenance data for the car: odometer, battery state of charge and voltage, and the VIN,
 * first from values cached in preferences and then from live values that receive gets by data id.
 * The unit text comes from a metric or non-metric string array, indexed by that same id. It also
 * drives the tire function on screen. init asks for setting 33; the 301 reply for it either shows
 * an enable button or asks for setting 34, whose reply chooses between the enabled and calibrating
 * views. The button handlers send new setting values and hide the button pressed, and the next
 * reply redraws the buttons.
 */
package com.dorritec.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.soltalio.dorritec.common.activities.HappyActionBarActivity;
import com.soltalio.dorritec.common.data.DorriTecSettingsMessage;
import com.soltalio.dorritec.common.util.Unit;
import com.dorritec.DorriTec;
import com.dorritec.HappyPreferences;
import com.dorritec.Help;
import com.dorritec.R;

public class Maintenance extends HappyActionBarActivity {
	DorriTec	dorriTec;
	/**
	 * The VIN arrives in two parts, in either order; it is shown only once both parts are known.
	 */
	private String vinPart1;
	private String vinPart2;
	TextView	vin;
	TextView	error_codes;
	TextView	battery_soc;
	TextView	battery_voltage;
	TextView odometer;

	View		diesel;
	/**
	 * Set from the setting 33 reply; it chooses whether the calibrate button calibrates or
	 * enables.
	 */
	boolean		ht_active;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_maintenance);
		Toolbar tb = (Toolbar) findViewById(R.id.include);
		tb.setTitle(getTitle().toString());
		setSupportActionBar(tb);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		ViewCompat.setElevation(tb, 8 * getResources().getDisplayMetrics().density);

		tb.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				NavUtils.navigateUpFromSameTask(Maintenance.this);
			}
		});

		dorriTec = (DorriTec) this.getApplication();

		error_codes = (TextView) findViewById(R.id.ic_maintanance_errors);
		battery_soc = (TextView) findViewById(R.id.maintenance_battery_state_of_charge);
		battery_voltage = (TextView) findViewById(R.id.maintenance_battery_voltage);
		odometer = (TextView) findViewById(R.id.maintenance_odometer);
		String odo = getString(R.string.aaa);
		try{
			// Falls back to the aaa string when the value is missing or cannot be read as a
			// string.
			odo = Help.getPref().getString(getString(R.string.happy_pref_odometer), getString(R.string.aaa));
		}catch (Exception e){
			e.printStackTrace();
		}
		if(HappyPreferences.getUnit(this) == Unit.METRIC){
			// Entry 100 of the unit arrays is the odometer unit, matching data id 100 in receive.
			odometer.setText(odo+" "+getResources().getStringArray(R.array.happy_blue_data_unit)[100]);
		}else{
			odometer.setText(odo+" "+getResources().getStringArray(R.array.happy_blue_data_unit_murica)[100]);
		}


		battery_soc.setText(getStringWithValueAndUnit(151, Help.getPref().getString(getString(R.string.happy_pref_soc), getString(R.string.aaa))));
		battery_voltage.setText(getStringWithValueAndUnit(101, Help.getPref().getString(getString(R.string.happy_pref_voltage), getString(R.string.aaa))));

		vin = (TextView) findViewById(R.id.maintenance_vin);
		vinPart1 = Help.getPref().getString(getString(R.string.happy_pref_vinPartOne), null);
		vinPart2 = Help.getPref().getString(getString(R.string.happy_pref_vinPartTwo), null);

		if (vinPart1 != null && vinPart2 != null) {
			vin.setText(vinPart1 + vinPart2);
		}

		diesel = findViewById(R.id.ic_dpf);
		// Made visible only when the stored engine type is one of these two strings; with no
		// stored type it is not touched.
		if (Help.getPref().getString("car_engine", "").equals("Diesel") || Help.getPref().getString("car_engine", "").equals("Dizel"))
			diesel.setVisibility(View.VISIBLE);

		ViewCompat.setElevation(findViewById(R.id.ht_layout), 4 * getResources().getDisplayMetrics().density);
	}

	@Override
	public void setToolBarId() {
		toolBarId = R.id.include;
	}

	public void startErrorCodeReading(View v) {
		Intent i = new Intent(this, ErrorCodes.class);
		startActivity(i);
	}

	@Override
	public void setFabId() {
		fabId = R.id.fab;

	}

	@Override
	public void init() {
		this.send(3, 1, "033");
	}

	@Override
	public synchronized void receiveRequested(final int Id, final String value) {
		Log.d("HappyActionBarActivity", "id: " + Id + " value: " + value);
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switch (Id) {
					case 301: // Setting group
						DorriTecSettingsMessage m = new DorriTecSettingsMessage(value);
						switch (m.getStelle()) {
							case 33:
								// Active only for the exact value "033-00001"; an active reply
								// goes on to ask for setting 34 before the buttons are chosen.
								ht_active = value.equals("033-00001");
								if (ht_active) {
									send(3, 1, "034");
								} else {
									findViewById(R.id.button_happytire_disable).setVisibility(View.GONE);
									((TextView) findViewById(R.id.happytire_info)).setText(R.string.disabled);
									((Button) findViewById(R.id.button_happytire_calibrate)).setText(R.string.enable);
									findViewById(R.id.button_happytire_calibrate).setVisibility(View.VISIBLE);
								}
								break;
							case 34:
								// "034-00001" shows the enabled state with calibrate and disable;
								// any other value shows the calibrating state, with only disable
								// left.
								if (value.equals("034-00001")) {
									((TextView) findViewById(R.id.happytire_info)).setText(R.string.enabled);
									((Button) findViewById(R.id.button_happytire_calibrate)).setText(R.string.calibrate);
									findViewById(R.id.button_happytire_calibrate).setVisibility(View.VISIBLE);
									findViewById(R.id.button_happytire_disable).setVisibility(View.VISIBLE);
								} else {
									((TextView) findViewById(R.id.happytire_info)).setText(R.string.calibrating);
									findViewById(R.id.button_happytire_calibrate).setVisibility(View.GONE);
									findViewById(R.id.button_happytire_disable).setVisibility(View.VISIBLE);
								}
								break;
							default:
								break;
						}
					default:
						break;
				}
			}
		});
	}

	@Override
	public synchronized void receive(int Id, final String value) {
		// This runs on the caller's thread, so each view change is posted to the UI thread; ids
		// not listed here are ignored.
		switch (Id) {
			case 100:
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						double odometerValue = 0;
						
						try{
							// An unparsable value leaves 0, so "0" plus the unit is shown.
							odometerValue = Double.parseDouble(value);
						}catch(NumberFormatException e){
							
						}
						
						if(HappyPreferences.getUnit(Maintenance.this) == Unit.METRIC){

							// The cast drops the fraction, e.g. "12345.8" shows as 12345.
							odometer.setText((int) odometerValue + " " + getResources().getStringArray(R.array.happy_blue_data_unit)[100]);
						}else{
							odometer.setText((int) odometerValue + " " + getResources().getStringArray(R.array.happy_blue_data_unit_murica)[100]);
						}
					}
				});
				break;
			case 101:
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						battery_voltage.setText(getStringWithValueAndUnit(101,value));
					}
				});
				break;
			case 151:
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						battery_soc.setText(getStringWithValueAndUnit(151,value));
					}
				});
				break;
			case 41: // vin part two
				// The part is stored at once, so a later part-one message can join with it; the
				// other part may still be the value cached in onCreate.
				vinPart2 = value;
				if (vinPart1 != null)
					Maintenance.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							vin.setText(vinPart1 + vinPart2);
						}
					});
				break;
			case 42: // vin part one
				vinPart1 = value;
				if (vinPart2 != null)
					Maintenance.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							vin.setText(vinPart1 + vinPart2);
						}
					});
				break;
		}

	}

	/**
	 * Appends the unit entry at index id; e.g. id 101 with "12.4" gives "12.4 " followed by entry
	 * 101 of the current unit's array. Both arrays need more than id entries.
	 */
	public String getStringWithValueAndUnit(int id, String value) {
		String out = value;
		if(HappyPreferences.getUnit(this) == Unit.METRIC){
			out = out + " " + getResources().getStringArray(R.array.happy_blue_data_unit)[id];
		}else{
			out = out + " " + getResources().getStringArray(R.array.happy_blue_data_unit_murica)[id];
		}
		return out;
	}

	public void calibrate_or_enable(View v) {
		// When the function is active, calibration runs only after the dialog is confirmed; when
		// it is not active, the enable value is sent straight away.
		if (ht_active) {
			new AlertDialog.Builder(this).setMessage(R.string.calibrating_info).setNegativeButton(R.string.cancel, null)
										 .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					send(3, 2, "034-00000");
				}
			}).setTitle(R.string.calibrate).create().show();
		} else {
			send(3, 2, "033-00001");
		}

		// The pressed button is hidden at once whatever is chosen in the dialog; only a later
		// setting reply makes it visible again.
		v.setVisibility(View.GONE);
	}

	public void disable(View v) {
		// Sends the disable value only after the dialog is confirmed.
		new AlertDialog.Builder(this).setMessage(R.string.ht_disable_info).setNegativeButton(R.string.cancel, null)
									 .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				send(3, 2, "033-00000");
			}
		}).setTitle(R.string.disable).create().show();
	}

	public void ht_info(View v) {
		new AlertDialog.Builder(this).setMessage(R.string.ht_info).setPositiveButton(android.R.string.ok, null)
									 .setTitle(R.string.happy_tire).create().show();
	}

	public void dpf(View v) {
		startActivity(new Intent(Maintenance.this, DpfActivity.class));
	}

	public void openPidReader(View v) {
		startActivity(new Intent(this, PidActivity.class));
	}
}
