/*
 * Presents the vehicle-settings submenu. Six entries open deeper configuration screens, and the
 * standard-settings entry asks for confirmation before sending a batch of five fixed messages
 * through the inherited updateConfigurationWithoutResponse. A single listener handles every click
 * by switching on the preference key, so the keys in cc_car_settings must match the case labels
 * exactly.
 */
package com.dorritec.settings.carconfig;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;

import com.soltalio.dorritec.common.activities.HappyPreferenceActivity;
import com.soltalio.dorritec.common.data.DorriTecSendMessage;
import com.dorritec.R;

import java.util.ArrayList;

/**
 * Untermenu Autokonfiguration: Fahrzeugeinstellungen.
 */
public class CarSettingsActivity extends HappyPreferenceActivity implements Preference.OnPreferenceClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.cc_car_settings);
		findPreference("cc_clima_air").setOnPreferenceClickListener(this);
		findPreference("cc_comfort_settings").setOnPreferenceClickListener(this);
		findPreference("cc_parkassistent").setOnPreferenceClickListener(this);
		findPreference("cc_wttc").setOnPreferenceClickListener(this);
		findPreference("cc_electric_door_close").setOnPreferenceClickListener(this);
		findPreference("cc_close_open_distancecontrol_config").setOnPreferenceClickListener(this);
		findPreference("cc_standard_settings").setOnPreferenceClickListener(this);
	}

	/**
	 * Returns false for every key, including those it acts on, so the click also reaches any
	 * default handling the preference defines. Keys not listed in the switch do nothing.
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {
		switch (preference.getKey()) {
			case "cc_clima_air":
				startActivity(new Intent(this, ClimaAirActivity.class));
				break;
			case "cc_comfort_settings":
				startActivity(new Intent(this, ComfortSettingsActivity.class));
				break;
			case "cc_parkassistent":
				startActivity(new Intent(this, ParkassistentConfigActivity.class));
				break;
			case "cc_wttc":
				startActivity(new Intent(this, WttcConfigActivity.class));
				break;
			case "cc_electric_door_close":
				startActivity(new Intent(this, ElectricDoorCloseActivity.class));
				break;
			case "cc_close_open_distancecontrol_config":
				startActivity(new Intent(this, CloseOpenDistanceControlConfigActivity.class));
				break;
			case "cc_standard_settings":
				// Only opens the confirmation dialog; nothing is sent until the user agrees.
				resetCarConfig();
				break;
		}
		return false;
	}

	/**
	 * Builds and shows a yes/no dialog. The negative button has no listener, so it only dismisses
	 * the dialog.
	 */
	private void resetCarConfig() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.cc_standard_settings)
				.setMessage(R.string.cc_standard_settings_info)
				.setNegativeButton(R.string.no, null)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// The five messages are collected into one list and passed in a single
						// call rather than sent one at a time, and they keep the order in which
						// they were added.
						ArrayList<DorriTecSendMessage> commands = new ArrayList<DorriTecSendMessage>();
						commands.add(new DorriTecSendMessage(5, 1, "00-2B-01-02-00-00-00-00"));
						commands.add(new DorriTecSendMessage(5, 1, "00-2C-01-02-00-00-00-00"));
						commands.add(new DorriTecSendMessage(5, 1, "00-2D-01-02-00-00-00-00"));
						commands.add(new DorriTecSendMessage(5, 1, "00-2E-01-02-00-00-00-00"));
						commands.add(new DorriTecSendMessage(5, 1, "00-2F-01-02-00-00-00-00"));
						updateConfigurationWithoutResponse(commands);
					}
				}).create().show();
	}

	@Override
	public void readConfiguration() {
		//this menu does not support the reading of configs
	}

	@Override
	public void init() {

	}

	/**
	 * Incoming messages are ignored, so this screen never reflects what the car reports.
	 */
	@Override
	public void receive(int id, String message) {
		//do nothing
	}
}
