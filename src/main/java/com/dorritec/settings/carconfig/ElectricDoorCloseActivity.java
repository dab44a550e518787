/*
 * Configures electric door opening and closing through three list preferences from
 * cc_electric_door_close. A change looks up the chosen entry's position and sends the one fixed
 * message that a key-specific helper assigns to that position. Nothing is read from the car, and
 * incoming messages are ignored.
 */
package com.dorritec.settings.carconfig;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

import com.soltalio.dorritec.common.activities.HappyPreferenceActivity;
import com.soltalio.dorritec.common.data.DorriTecSendMessage;
import com.dorritec.R;

/**
 * Untermenü Autokonfiguration: Fahrzeugeinstellungen -> Elektrisches Schließen bzw. Öffnen
 */
public class ElectricDoorCloseActivity extends HappyPreferenceActivity implements Preference.OnPreferenceChangeListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.cc_electric_door_close);
		findPreference("cc_automatic_door_open").setOnPreferenceChangeListener(this);
		findPreference("cc_automatic_door_close").setOnPreferenceChangeListener(this);
		findPreference("cc_auto_door_close_not_if_door_open").setOnPreferenceChangeListener(this);
	}

	/**
	 * The only helper here with three cases; the other two send nothing for position 2 or higher.
	 */
	private void startAutoDoorOpeningDialog(int pos) {
		switch (pos) {
			case 0:
				updateConfigurationWithoutResponse(new DorriTecSendMessage(5, 1, "03-2C-03-02-00-00-00-02"));
				break;
			case 1:
				updateConfigurationWithoutResponse(new DorriTecSendMessage(5, 1, "03-2C-03-02-00-00-00-01"));
				break;
			case 2:
				updateConfigurationWithoutResponse(new DorriTecSendMessage(5, 1, "03-2C-03-02-00-00-00-00"));
				break;
		}
	}

	private void startAutoDoorClosingDialog(int pos) {
		switch (pos) {
			case 0:
				updateConfigurationWithoutResponse(new DorriTecSendMessage(5, 1, "03-2C-02-02-00-00-00-01"));
				break;
			case 1:
				updateConfigurationWithoutResponse(new DorriTecSendMessage(5, 1, "03-2C-02-02-00-00-00-00"));
				break;

		}
	}

	/**
	 * Handles positions 0 and 1 only. A value that matches no entry maps to position 0 and sends
	 * the first message.
	 */
	private void startAutoDoorClosingNotWithOpenDoorDialog(int pos) {
		switch (pos) {
			case 0:
				updateConfigurationWithoutResponse(new DorriTecSendMessage(5, 1, "03-2C-0F-02-00-00-00-01"));
				break;
			case 1:
				updateConfigurationWithoutResponse(new DorriTecSendMessage(5, 1, "03-2C-0F-02-00-00-00-00"));
				break;

		}
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		boolean ret = true;
		// Throws ClassCastException if a preference registered in onCreate is not a
		// ListPreference.
		ListPreference listPref = (ListPreference) preference;
		int pos = 0;
		CharSequence[] vals = listPref.getEntries();
		CharSequence val = (CharSequence) newValue;

		// For entries {X, Y, Z} and newValue "Z", pos ends at 2, so startAutoDoorOpeningDialog
		// sends its third message; the other two helpers would send nothing for that position.
		for (int i = 0; i < vals.length; i++) {
			if (val.equals(vals[i])) {
				pos = i;
			}
		}
		switch (preference.getKey()) {
			case "cc_automatic_door_open":
				startAutoDoorOpeningDialog(pos);
				break;
			case "cc_automatic_door_close":
				startAutoDoorClosingDialog(pos);
				break;
			case "cc_auto_door_close_not_if_door_open":
				startAutoDoorClosingNotWithOpenDoorDialog(pos);
				break;
			// Unknown keys keep the old value by returning false.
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
