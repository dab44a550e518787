/*
 * Shows the car-configuration submenu from the cc_carconfig preference XML and turns taps on four
 * of its entries into navigation. Each registered key opens its own settings screen, and the
 * activity itself is the click listener for all of them. It sends nothing to the car and ignores
 * incoming messages.
 */
package com.dorritec.settings.carconfig;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;

import com.soltalio.dorritec.common.activities.HappyPreferenceActivity;
import com.dorritec.R;
import com.dorritec.settings.PersonalCarSettings;

/**
 * Untermenu: Autokonfiguration.
 */
public class CarConfigActivity extends HappyPreferenceActivity implements Preference.OnPreferenceClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.cc_carconfig);
		// Each key must exist in cc_carconfig, or findPreference returns null and onCreate fails
		// on that line.
		findPreference("cc_car_settings").setOnPreferenceClickListener(this);
		findPreference("cc_sport_modus_config").setOnPreferenceClickListener(this);
		findPreference("cc_speech_signal_setting").setOnPreferenceClickListener(this);
		findPreference("debugger").setOnPreferenceClickListener(this);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		boolean ret = true;
		switch (preference.getKey()) {
			case "cc_car_settings":
				startActivity(new Intent(this, CarSettingsActivity.class));
				break;
			case "cc_sport_modus_config":
				startActivity(new Intent(this, SportModusConfigActivity.class));
				break;
			case "cc_speech_signal_setting":
				startActivity(new Intent(this, SpeechSignalConfigActivity.class));
				break;
			case "debugger": {
				startActivity(new Intent(this, PersonalCarSettings.class));
			}
			break;
			// Any other key reports the click as unhandled, so the preference's own default
			// handling still applies.
			default:
				ret = false;
		}
		return ret;
	}

	@Override
	public void readConfiguration() {
		//this menu does not support the reading of configs
	}

	@Override
	public void init() {

	}

	@Override
	public void receive(int id, String message) {
		//do nothing
	}

}
