/*
 * Turns the choices of two list preferences into fixed configuration messages. When a choice
 * changes, the new value is matched to its position in the list's shown entries. That position
 * then selects one hard-coded string for the chosen preference, which is sent through
 * updateConfigurationWithoutResponse with DorriTecSendMessage(5, 1, ...). Positions with no
 * matching case send nothing.
 */
package com.dorritec.settings.carconfig;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

import com.soltalio.dorritec.common.activities.HappyPreferenceActivity;
import com.soltalio.dorritec.common.data.DorriTecSendMessage;
import com.dorritec.R;

public class WttcConfigActivity extends HappyPreferenceActivity implements Preference.OnPreferenceChangeListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.cc_wttc);
		findPreference("cc_wttc_time").setOnPreferenceChangeListener(this);
		findPreference("cc_wttc_with_opening").setOnPreferenceChangeListener(this);

	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// The cast assumes that both registered preferences are ListPreferences.
		ListPreference listPreference = (ListPreference) preference;
		CharSequence[] entries = listPreference.getEntries();
		// The new value is compared with the shown entries, not with entryValues. If no entry is
		// equal to it, the position stays 0.
		CharSequence entry = (CharSequence) newValue;
		int which = 0;
		for (int i = 0; i < entries.length; i++) {
			if (entry.equals(entries[i])) {
				which = i;
			}
		}
		switch (preference.getKey()) {
		case "cc_wttc_time":
			startWttcTimeDialog(which);
			return true;
		case "cc_wttc_with_opening":
			startWttcWithOpening(which);
			return true;

		default:
			return false;
		}

	}

	/**
	 * Positions 0 to 3 set the last byte to 00 to 03. Any other position sends no message.
	 */
	private void startWttcTimeDialog(int which) {

		switch (which) {
		case 0:
			updateConfigurationWithoutResponse(new DorriTecSendMessage(5, 1, "03-28-05-02-00-00-00-00"));
			break;

		case 1:
			updateConfigurationWithoutResponse(new DorriTecSendMessage(5, 1, "03-28-05-02-00-00-00-01"));
			break;

		case 2:
			updateConfigurationWithoutResponse(new DorriTecSendMessage(5, 1, "03-28-05-02-00-00-00-02"));
			break;

		case 3:
			updateConfigurationWithoutResponse(new DorriTecSendMessage(5, 1, "03-28-05-02-00-00-00-03"));
			break;
		default:
			break;
		}
	}

	/**
	 * Note the order: position 0 sends a last byte of 01, and position 1 sends 00.
	 */
	private void startWttcWithOpening(int which) {

		switch (which) {
		case 0:
			updateConfigurationWithoutResponse(new DorriTecSendMessage(5, 1, "03-28-02-02-00-00-00-01"));
			break;

		case 1:
			updateConfigurationWithoutResponse(new DorriTecSendMessage(5, 1, "03-28-02-02-00-00-00-00"));
			break;

		default:
			break;
		}
	}

	@Override
	public void init() {

	}

	@Override
	public void receive(int id, String data) {

	}

	@Override
	public void readConfiguration() {

	}
}
