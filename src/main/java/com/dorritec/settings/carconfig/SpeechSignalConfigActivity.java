/*
 * Shows two list preferences, speech and signal loudness, and sends one combined message whenever
 * either one changes. The changed preference gives its new value parsed as an integer. The other
 * preference gives the position of its current entry in its entries array. The speech number is
 * padded to two digits, joined to the signal number with a hyphen and sent through
 * updateConfigurationWithoutResponse with DorriTecSendMessage(5, 2, ...). The lifecycle callbacks
 * init, readConfiguration and receive are left empty.
 */
package com.dorritec.settings.carconfig;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.util.Log;

import com.soltalio.dorritec.common.activities.HappyPreferenceActivity;
import com.soltalio.dorritec.common.data.DorriTecSendMessage;
import com.dorritec.R;

public class SpeechSignalConfigActivity extends HappyPreferenceActivity implements
		Preference.OnPreferenceChangeListener {

	private ListPreference signal;
	private ListPreference speech;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.speech_signal_config);
		signal = (ListPreference) findPreference("cc_signal_loudness");
		signal.setOnPreferenceChangeListener(this);
		speech = (ListPreference) findPreference("cc_speech");
		speech.setOnPreferenceChangeListener(this);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object valObj) {
		Log.d("HappyActionBarActivity", valObj.toString() + " - " + valObj.getClass().getSimpleName());
		int speachInt = 0;
		int signalInt = 0;
		switch (preference.getKey()) {
		case "cc_signal_loudness":
			// The speech side, which did not change, is read as the index of its shown entry
			// within its entries; if nothing matches, the number stays 0.
			CharSequence[] speechEntries = speech.getEntries();
			CharSequence speechEntry = speech.getEntry();
			for (int i = 0; i < speechEntries.length; i++) {
				if (speechEntry.equals(speechEntries[i])) {
					speachInt = i;
				}
			}
			// A new value that is not a decimal integer string makes Integer.parseInt throw
			// NumberFormatException.
			signalInt = Integer.parseInt((String) valObj);
			break;
		case "cc_speech":
			CharSequence[] signalEntries = signal.getEntries();
			CharSequence signalEntry = signal.getEntry();
			for (int i = 0; i < signalEntries.length; i++) {
				if (signalEntry.equals(signalEntries[i])) {
					signalInt = i;
				}
			}
			speachInt = Integer.parseInt((String) valObj);
			break;
		default:
			break;

		}
		// Only values below 10 are padded. For example, speech 3 and signal 1 give "03-1", and
		// speech 12 gives "12-1".
		String speechString = speachInt < 10 ? ("0" + speachInt) : (speachInt + "");
		updateConfigurationWithoutResponse(new DorriTecSendMessage(5, 2, speechString + "-" + signalInt));
		return true;

	}

	@Override
	public void init() {

	}

	@Override
	public void readConfiguration() {

	}

	@Override
	public void receive(int id, String result) {

	}


}
