/*
 * Offers four comfort options as list preferences from cc_comfort_settings. Changing one sends a
 * single fixed configuration message chosen by the preference key and the position of the selected
 * entry. onPreferenceChange finds the position and dispatches by key to one of four helpers, each
 * of which switches on that position. Nothing is read from the car, so the lists show only what
 * was last chosen here.
 */
package com.dorritec.settings.carconfig;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

import com.soltalio.dorritec.common.activities.HappyPreferenceActivity;
import com.soltalio.dorritec.common.data.DorriTecSendMessage;
import com.dorritec.R;

/**
 * Untermenü Autokonfiguration: Fahrzeugeinstellungen -> Komforteinstellungen.
 */
public class ComfortSettingsActivity extends HappyPreferenceActivity implements Preference.OnPreferenceChangeListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.cc_comfort_settings);
		findPreference("cc_seat_comfort_exit").setOnPreferenceChangeListener(this);
		findPreference("cc_mirror_down_while_rear_driving").setOnPreferenceChangeListener(this);
		findPreference("cc_mirror_fold_on_close").setOnPreferenceChangeListener(this);
		findPreference("cc_rear_wondow_wisher_rear_gear").setOnPreferenceChangeListener(this);
	}

	/**
	 * Each helper has the same shape: positions 0 and 1 each send a fixed message, while any other
	 * position sends nothing and is still accepted by onPreferenceChange.
	 */
	private void startSeatComfortExitDialog(int pos) {
		switch (pos) {
			case 0:
				updateConfigurationWithoutResponse(new DorriTecSendMessage(5, 1, "03-29-02-02-00-00-00-01"));
				break;
			case 1:
				updateConfigurationWithoutResponse(new DorriTecSendMessage(5, 1, "03-29-02-02-00-00-00-00"));
				break;
		}
	}

	private void startMirrorDownDialog(int pos) {
		switch (pos) {
			case 0:
				updateConfigurationWithoutResponse(new DorriTecSendMessage(5, 1, "03-29-05-02-00-00-00-01"));
				break;
			case 1:
				updateConfigurationWithoutResponse(new DorriTecSendMessage(5, 1, "03-29-05-02-00-00-00-00"));
				break;

		}
	}

	private void startMirrorFoldDialog(int pos) {
		switch (pos) {
			case 0:
				updateConfigurationWithoutResponse(new DorriTecSendMessage(5, 1, "03-29-03-02-00-00-00-01"));
				break;
			case 1:
				updateConfigurationWithoutResponse(new DorriTecSendMessage(5, 1, "03-29-03-02-00-00-00-00"));
				break;

		}
	}

	private void startRearWishWasherDialog(int pos) {
		switch (pos) {
			case 0:
				updateConfigurationWithoutResponse(new DorriTecSendMessage(5, 1, "03-28-03-02-00-00-00-01"));
				break;
			case 1:
				updateConfigurationWithoutResponse(new DorriTecSendMessage(5, 1, "03-28-03-02-00-00-00-00"));
				break;

		}
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		boolean ret = true;
		// All four preferences must be ListPreference instances, because the cast is
		// unconditional.
		ListPreference listPref = (ListPreference) preference;
		int pos = 0;
		CharSequence[] vals = listPref.getEntries();
		CharSequence val = (CharSequence) newValue;

		// Searches the display entries from getEntries, not the entry values, for newValue. There
		// is no break, so the last match wins, and if nothing matches pos stays at 0.
		for (int i = 0; i < vals.length; i++) {
			if (val.equals(vals[i])) {
				pos = i;
			}
		}
		switch (preference.getKey()) {
			case "cc_seat_comfort_exit":
				startSeatComfortExitDialog(pos);
				break;
			case "cc_mirror_down_while_rear_driving":
				startMirrorDownDialog(pos);
				break;
			case "cc_mirror_fold_on_close":
				startMirrorFoldDialog(pos);
				break;
			case "cc_rear_wondow_wisher_rear_gear":
				startRearWishWasherDialog(pos);
				break;
			// Returning false here vetoes the change. The matched keys return true, so the list
			// keeps the new selection.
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
	 * Incoming messages are dropped without any effect on the displayed values.
	 */
	@Override
	public void receive(int id, String message) {
		//do nothing
	}

}
