/*
 * Single-option screen with one list preference from cc_parkassistent, whose change sends one of
 * two fixed configuration messages chosen by the selected entry's position. It uses the same
 * lookup-then-dispatch pattern as the other car-configuration screens, though only one key is
 * registered.
 */
package com.dorritec.settings.carconfig;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

import com.soltalio.dorritec.common.activities.HappyPreferenceActivity;
import com.soltalio.dorritec.common.data.DorriTecSendMessage;
import com.dorritec.R;

/**
 * Untermenü Autokonfiguration: Fahrzeugeinstellungen -> Parkassistent
 */
public class ParkassistentConfigActivity extends HappyPreferenceActivity implements Preference.OnPreferenceChangeListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.cc_parkassistent);
		// If cc_parkassistent is missing from the XML, findPreference returns null and this call
		// throws.
		findPreference("cc_parkassistent").setOnPreferenceChangeListener(this);

	}

	/**
	 * Positions above 1 send nothing but are still accepted by onPreferenceChange.
	 */
	private void startParkassistentDialog(int pos) {
		switch (pos) {
			case 0:
				updateConfigurationWithoutResponse(new DorriTecSendMessage(5, 1, "03-30-02-02-00-00-00-01"));
				break;
			case 1:
				updateConfigurationWithoutResponse(new DorriTecSendMessage(5, 1, "03-30-02-02-00-00-00-00"));
				break;

		}
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		boolean ret = true;
		ListPreference listPref = (ListPreference) preference;
		int pos = 0;
		CharSequence[] vals = listPref.getEntries();
		CharSequence val = (CharSequence) newValue;

		// A value that matches no entry leaves pos at 0 and sends the first message.
		for (int i = 0; i < vals.length; i++) {
			if (val.equals(vals[i])) {
				pos = i;
			}
		}
		switch (preference.getKey()) {
			case "cc_parkassistent":
				startParkassistentDialog(pos);
				break;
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
