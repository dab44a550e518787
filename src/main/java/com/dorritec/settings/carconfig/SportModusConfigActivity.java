/*
 * Sends a configuration message each time one of five sport-mode preferences is clicked. Damping,
 * steering and wheel are packed together: each of their clicks re-reads all three booleans from
 * the default shared preferences and sends one three-character message. Engine and red lights each
 * send a fixed hyphenated string. For these two, only the last byte depends on whether the
 * checkbox is checked. All messages go out through updateConfigurationWithoutResponse, and no
 * reply is handled.
 */
package com.dorritec.settings.carconfig;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.soltalio.dorritec.common.activities.HappyPreferenceActivity;
import com.soltalio.dorritec.common.data.DorriTecSendMessage;
import com.dorritec.R;

public class SportModusConfigActivity extends HappyPreferenceActivity implements Preference.OnPreferenceClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.cc_sport_modus_config);
		findPreference("cc_sport_damping_control").setOnPreferenceClickListener(this);
		findPreference("cc_sport_engine").setOnPreferenceClickListener(this);
		findPreference("cc_sport_steering").setOnPreferenceClickListener(this);
		findPreference("cc_sport_wheel").setOnPreferenceClickListener(this);
		findPreference("cc_sport_red_lights").setOnPreferenceClickListener(this);

	}

	/**
	 * Reads the stored state of the three packed settings. A key that was never stored counts as
	 * false.
	 */
	public void sendNewSportSettings() {
		boolean dampening = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("cc_sport_damping_control",
				false);
		boolean steering = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("cc_sport_steering", false);
		boolean wheel = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("cc_sport_wheel", false);

		// The order is wheel, steering, damping, with "2" for on and "1" for off. For example,
		// wheel on, steering off and damping on gives "212".
		String message = (wheel ? "2" : "1") + (steering ? "2" : "1") + (dampening ? "2" : "1");

		updateConfigurationWithoutResponse(new DorriTecSendMessage(5, 3, message));
	}

	@Override
	public boolean onPreferenceClick(Preference pref) {
		// A preference that is not a CheckBoxPreference leaves on as false, so engine and red
		// lights would send their "00" variant. For a checkbox, the platform toggles it before
		// calling this listener, so isChecked is the state after the click.
		boolean on = false;
		if (pref instanceof CheckBoxPreference) {
			CheckBoxPreference checkBox = (CheckBoxPreference) pref;
			on = checkBox.isChecked();
		}

		// Returning true marks the click as handled. Any key not listed returns false and is left
		// to the default handling.
		switch (pref.getKey()) {
		case "cc_sport_damping_control":
			sendNewSportSettings();
			return true;
		case "cc_sport_engine":
			if (on) {
				updateConfigurationWithoutResponse(new DorriTecSendMessage(5, 1, "03-28-09-02-00-00-00-01"));
			} else {
				updateConfigurationWithoutResponse(new DorriTecSendMessage(5, 1, "03-28-09-02-00-00-00-00"));
			}
			return true;
		case "cc_sport_steering":
			sendNewSportSettings();
			return true;
		case "cc_sport_wheel":
			sendNewSportSettings();

			return true;
		case "cc_sport_red_lights":
			if (on) {
				updateConfigurationWithoutResponse(new DorriTecSendMessage(5, 1, "03-2B-03-02-00-00-00-01"));
			} else {
				updateConfigurationWithoutResponse(new DorriTecSendMessage(5, 1, "03-2B-03-02-00-00-00-00"));
			}
			return true;
		default:
			return false;

		}
	}

	@Override
	public void receive(int id, String data) {

	}

	@Override
	public void init() {

	}

	@Override
	public void readConfiguration() {

	}

}
