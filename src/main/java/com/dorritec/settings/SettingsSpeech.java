package com.dorritec.settings;

import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;

import com.soltalio.dorritec.common.activities.HappyPreferenceActivity;
import com.dorritec.R;
import com.dorritec.bluetooth.HappyService;

/**
 * The voice control settings: speech recognition on or off, and starting it by the car's call button.
 */
public class SettingsSpeech extends HappyPreferenceActivity implements Preference.OnPreferenceChangeListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings_speech);
		if (Build.VERSION.SDK_INT > 11) {
			mToolBar.setNavigationIcon(R.drawable.ic_microphone);
		}

		findPreference(getString(R.string.setting_speech_recognition)).setOnPreferenceChangeListener(this);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// A service started later reads the stored value itself, so only a bound one is switched.
		if (service instanceof HappyService) {
			if ((Boolean) newValue) {
				((HappyService) service).prepareSpeechRecognition();
			} else {
				((HappyService) service).disableSpeechRecognition();
			}
		}
		return true;
	}

	@Override
	public void init() {
	}

	@Override
	public void readConfiguration() {
	}

	@Override
	public void receive(int identifier, String value) {
	}
}
