/*
 * Lets the user pick climate and air options from five list preferences, and on each change sends
 * one fixed configuration message for the chosen list position. onPreferenceChange turns the new
 * value into a position by searching the list's entries, then switches on the key to a helper that
 * switches on that position. Helpers send nothing for positions they have no case for. The entry
 * order in cc_clima_air therefore decides which message each displayed choice sends.
 */
package com.dorritec.settings.carconfig;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

import com.soltalio.dorritec.common.activities.HappyPreferenceActivity;
import com.soltalio.dorritec.common.data.DorriTecSendMessage;
import com.dorritec.R;

/**
 * Untermenü Autokonfiguration: Fahrzeugeinstellungen -> Klima und Luft.
 */
public class ClimaAirActivity extends HappyPreferenceActivity implements Preference.OnPreferenceChangeListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.cc_clima_air);
		findPreference("cc_temp_car_start").setOnPreferenceChangeListener(this);
		findPreference("cc_clima_on_start").setOnPreferenceChangeListener(this);
		findPreference("cc_automatic_dry").setOnPreferenceChangeListener(this);
		findPreference("cc_automatic_rear_window_heater").setOnPreferenceChangeListener(this);
		findPreference("cc_auto_fan").setOnPreferenceChangeListener(this);
	}

	/**
	 * Positions 0 to 2 each send their own fixed message; any other position sends nothing.
	 */
	private void startAutoFanDialog(int pos) {
		switch (pos) {
			case 0:
				updateConfigurationWithoutResponse(new DorriTecSendMessage(5, 1, "03-2A-04-02-00-00-00-02"));
				break;
			case 1:
				updateConfigurationWithoutResponse(new DorriTecSendMessage(5, 1, "03-2A-04-02-00-00-00-01"));
				break;
			case 2:
				updateConfigurationWithoutResponse(new DorriTecSendMessage(5, 1, "03-2A-04-02-00-00-00-00"));
				break;
		}
	}

	private void startTwoClimaZoneDialog(int pos) {
		switch (pos) {
			case 0:
				updateConfigurationWithoutResponse(new DorriTecSendMessage(5, 1, "03-2A-06-02-00-00-00-00"));
				break;
			case 1:
				updateConfigurationWithoutResponse(new DorriTecSendMessage(5, 1, "03-2A-06-02-00-00-00-01"));
				break;
			case 2:
				updateConfigurationWithoutResponse(new DorriTecSendMessage(5, 1, "03-2A-06-02-00-00-00-02"));
				break;
		}
	}

	/**
	 * This helper accepts three choices, while the dry and rear-heater helpers below accept only
	 * positions 0 and 1.
	 */
	private void startClimaOnStartDialog(int pos) {
		switch (pos) {
			case 0:
				updateConfigurationWithoutResponse(new DorriTecSendMessage(5, 1, "03-2A-08-02-00-00-00-01"));
				break;
			case 1:
				updateConfigurationWithoutResponse(new DorriTecSendMessage(5, 1, "03-2A-08-02-00-00-00-00"));
				break;
			case 2:
				updateConfigurationWithoutResponse(new DorriTecSendMessage(5, 1, "03-2A-08-02-00-00-00-02"));
				break;

		}
	}

	private void startAutoDryDialog(int pos) {
		switch (pos) {
			case 0:
				updateConfigurationWithoutResponse(new DorriTecSendMessage(5, 1, "03-2A-09-02-00-00-00-01"));
				break;
			case 1:
				updateConfigurationWithoutResponse(new DorriTecSendMessage(5, 1, "03-2A-09-02-00-00-00-00"));
				break;

		}
	}

	private void startAutoRearHeatingDialog(int pos) {
		switch (pos) {
			case 0:
				updateConfigurationWithoutResponse(new DorriTecSendMessage(5, 1, "03-2A-0C-02-00-00-00-01"));
				break;
			case 1:
				updateConfigurationWithoutResponse(new DorriTecSendMessage(5, 1, "03-2A-0C-02-00-00-00-00"));
				break;

		}
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		boolean ret = true;
		// Every registered preference must be a ListPreference and newValue must be a
		// CharSequence, or these casts throw.
		ListPreference listPref = (ListPreference) preference;
		int pos = 0;
		CharSequence[] vals = listPref.getEntries();
		CharSequence val = (CharSequence) newValue;

		// pos becomes the index of the entry equal to newValue. The loop does not stop at a match,
		// so with duplicate entries the last one wins. With no match, pos stays 0 and the first
		// option's message is sent. Example: entries {A, B, C} with value "B" give pos 1.
		for (int i = 0; i < vals.length; i++) {
			if (val.equals(vals[i])) {
				pos = i;
			}
		}
		switch (preference.getKey()) {
			case "cc_temp_car_start":
				startTwoClimaZoneDialog(pos);
				break;
			case "cc_clima_on_start":
				startClimaOnStartDialog(pos);
				break;
			case "cc_automatic_dry":
				startAutoDryDialog(pos);
				break;
			case "cc_automatic_rear_window_heater":
				startAutoRearHeatingDialog(pos);
				break;
			case "cc_auto_fan":
				startAutoFanDialog(pos);
				break;
			// Returning false for an unknown key rejects the change, so the stored value stays as
			// it was. Known keys return true even when their helper sent nothing.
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
