/*
 * Configures closing, opening and distance-control options through four list preferences, each of
 * which sends one fixed message when the user changes it. The new value is mapped to its index
 * among the list's entries, and the key selects the helper that turns that index into a message.
 * Every helper here sends something only for positions 0 and 1. The entry order in
 * cc_close_open_distancecontrol_config therefore decides which message each displayed choice
 * triggers.
 */
package com.dorritec.settings.carconfig;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

import com.soltalio.dorritec.common.activities.HappyPreferenceActivity;
import com.soltalio.dorritec.common.data.DorriTecSendMessage;
import com.dorritec.R;

/**
 * Untermenü Autokonfiguration: Fahrzeugeinstellungen -> Zu-Auf und Abstandregelung
 */
public class CloseOpenDistanceControlConfigActivity extends HappyPreferenceActivity implements Preference.OnPreferenceChangeListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.cc_close_open_distancecontrol_config);
		findPreference("cc_signal_distance_open").setOnPreferenceChangeListener(this);
		findPreference("cc_door_distance_open").setOnPreferenceChangeListener(this);
		findPreference("cc_autom_close_again").setOnPreferenceChangeListener(this);
		findPreference("cc_personal_remote").setOnPreferenceChangeListener(this);
	}

	private void startSignalDistanceOpenDialog(int pos) {
		switch (pos) {
			case 0:
				updateConfigurationWithoutResponse(new DorriTecSendMessage(5, 1, "03-2C-0D-02-00-00-00-01"));
				break;
			case 1:
				updateConfigurationWithoutResponse(new DorriTecSendMessage(5, 1, "03-2C-0D-02-00-00-00-00"));
				break;
		}
	}

	private void startDoorRemoteOpenDialog(int pos) {
		switch (pos) {
			case 0:
				updateConfigurationWithoutResponse(new DorriTecSendMessage(5, 1, "03-2C-0E-02-00-00-00-01"));
				break;
			case 1:
				updateConfigurationWithoutResponse(new DorriTecSendMessage(5, 1, "03-2C-0E-02-00-00-00-00"));
				break;

		}
	}

	private void startAutoCloseAgainDialog(int pos) {
		switch (pos) {
			case 0:
				updateConfigurationWithoutResponse(new DorriTecSendMessage(5, 1, "03-2C-09-02-00-00-00-01"));
				break;
			case 1:
				updateConfigurationWithoutResponse(new DorriTecSendMessage(5, 1, "03-2C-09-02-00-00-00-00"));
				break;

		}
	}

	private void startPersonalRemoteDialog(int pos) {
		switch (pos) {
			case 0:
				updateConfigurationWithoutResponse(new DorriTecSendMessage(5, 1, "03-29-06-02-00-00-00-01"));
				break;
			case 1:
				updateConfigurationWithoutResponse(new DorriTecSendMessage(5, 1, "03-29-06-02-00-00-00-00"));
				break;

		}
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		boolean ret = true;
		// The cast throws ClassCastException for any preference that is not a ListPreference, so
		// every key registered in onCreate must be one.
		ListPreference listPref = (ListPreference) preference;
		int pos = 0;
		CharSequence[] vals = listPref.getEntries();
		CharSequence val = (CharSequence) newValue;

		// Example: entries {X, Y} with newValue "Y" yield pos 1 and the helper's second message. A
		// value that matches no entry leaves pos at 0, so the first message is sent.
		for (int i = 0; i < vals.length; i++) {
			if (val.equals(vals[i])) {
				pos = i;
			}
		}
		switch (preference.getKey()) {
			case "cc_signal_distance_open":
				startSignalDistanceOpenDialog(pos);
				break;
			case "cc_door_distance_open":
				startDoorRemoteOpenDialog(pos);
				break;
			case "cc_autom_close_again":
				startAutoCloseAgainDialog(pos);
				break;
			case "cc_personal_remote":
				startPersonalRemoteDialog(pos);
				break;
			// Unknown keys reject the change. A matched key accepts it, which lets the
			// ListPreference persist the new value.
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

	/**
	 * All incoming messages are ignored, so the screen shows only the locally stored choices and
	 * never values read back from the car.
	 */
	@Override
	public void receive(int id, String message) {
		//do nothing
	}

}
