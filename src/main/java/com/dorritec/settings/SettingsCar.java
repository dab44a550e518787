/*
 * Shows the car settings screen and keeps each option in step with a connected device. onCreate
 * binds sixteen preferences to fixed slot indexes 0–15. When one changes, onPreferenceChange turns
 * the chosen value into a settings message for that slot and hands it to updateConfiguration.
 * readConfiguration requests slots 0–19, and receiveRequested writes each reply with identifier
 * 303 into the matching preference summary on the UI thread. The brand received for slot 0 is kept
 * in company and decides which model array slot 1 reads; until a slot 0 reply arrives it stays 0.
 */
package com.dorritec.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.util.Log;
import android.widget.Toast;

import com.soltalio.dorritec.common.activities.HappyPreferenceActivity;
import com.soltalio.dorritec.common.data.DorriTecSendMessage;
import com.soltalio.dorritec.common.data.DorriTecSettingsMessage;
import com.dorritec.DorriTec;
import com.dorritec.HappyPreferences;
import com.dorritec.R;

import java.util.ArrayList;
import java.util.Locale;

public class SettingsCar extends HappyPreferenceActivity implements Preference.OnPreferenceChangeListener {

	protected static final String TAG = "SettingsCar";
	DorriTec dorriTec;
	/**
	 * The array index is the slot number sent to and received from the device, so the order of the
	 * findPreference keys below defines that mapping.
	 */
	Preference [] prefs;
	int actPos;
	/**
	 * Brand index from the last slot 0 reply; values 0 to 3 select a model array.
	 */
	protected int company;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings_car);
		
		if (Build.VERSION.SDK_INT > 11)
        {
            mToolBar.setNavigationIcon(R.drawable.ic_car);
        }
		
		dorriTec = (DorriTec) getApplication();
		// Sixteen entries, one per key. Every key must exist in settings_car, because the loop
		// below calls a method on each result.
		prefs = new Preference[16];
		prefs[0] = findPreference("car_company");
		prefs[1] = findPreference("car_modell");
		prefs[2] = findPreference("car_year");
		prefs[3] = findPreference("car_engine");
		prefs[4] = findPreference("car_lights");
		prefs[5] = findPreference("car_day_light");
		prefs[6] = findPreference("car_back_light");
		prefs[7] = findPreference("car_fog_light_2");
		prefs[8] = findPreference("number_electrical_windows");
		prefs[9] = findPreference("car_doors");
		prefs[10] = findPreference("car_trunk");
		prefs[11] = findPreference("car_roof");
		prefs[12] = findPreference("car_wheel_pressure_control_system");
		prefs[13] = findPreference("car_passive_entry");
		prefs[14] = findPreference("car_front_light_wipe_water");
		prefs[15] = findPreference("has_light_sensor");
		
		for (int i = 0; i < prefs.length; i++) {
			prefs[i].setOnPreferenceChangeListener(this);
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Sends command 1, 0 with "1" when the screen leaves view; init sends the same command
		// with "0" when it starts.
		send(1, 0, "1");
	}

	@Override
	public void init() {
		// Issues send(1, 0, "0") before requesting all slots, as the counterpart of the "1" sent
		// in onStop.
		send(1, 0, "0");
		readConfiguration();
		
		// Only warns when ok() is false; the read requests above have already been issued.
		if(!ok()) Toast.makeText(this, R.string.saving_useless_when_not_connected, Toast.LENGTH_LONG).show();
	}

	@Override
	public boolean onPreferenceChange(final Preference preference, Object newValue) {
		int wert;
		int i;
		int pos = 0;
		// Finds the slot of the changed key. If no key matches, pos stays 0, and if a key appeared
		// twice the later index would win.
		for (i = 0; i < prefs.length; i++) {
			if(prefs[i].getKey().equals(preference.getKey())) pos = i;
		}
		if (preference instanceof CheckBoxPreference) {
			// The listener runs before the new state is stored, so isChecked still gives the old
			// state: a box being cleared sends 0 and a box being checked sends 1.
			if (((CheckBoxPreference) preference).isChecked()) {
				ArrayList<DorriTecSendMessage> messages = new ArrayList<DorriTecSendMessage>();
				messages.add(new DorriTecSendMessage(3, 4, new DorriTecSettingsMessage(pos, 0).getValueString()));
				updateConfiguration(messages, false);
			} else {
				ArrayList<DorriTecSendMessage> messages = new ArrayList<DorriTecSendMessage>();
				messages.add(new DorriTecSendMessage(3, 4, new DorriTecSettingsMessage(pos, 1).getValueString()));
				updateConfiguration(messages, false);
			}
		} else if (preference instanceof ListPreference) {
			CharSequence [] entryValues = ((ListPreference) preference).getEntryValues();
			// Slot 2 (year) sends the entry value itself as the number, so "2015" sends 2015.
			// Other lists send the index of the chosen entry value: the third entry sends 2, and a
			// value with no match sends 0.
			if(pos == 2) {
				wert = Integer.parseInt((String) newValue);
			} else {
				wert = 0;
				for (i = 0; i < entryValues.length; i++) {
					if(entryValues[i].equals(newValue)) wert = i;
				}
			}
			ArrayList<DorriTecSendMessage> messages = new ArrayList<DorriTecSendMessage>();
			messages.add(new DorriTecSendMessage(3, 4, new DorriTecSettingsMessage(pos, wert).getValueString()));
			updateConfiguration(messages, false);
		}
		
		// Runs after the setting has already been sent. Choosing "2" windows shows the terms
		// dialog and stores acceptance or refusal; the change is kept either way.
		if(preference.getKey().equals("number_electrical_windows")) {
			if(newValue.equals("2")) {
				new AlertDialog.Builder(this).setTitle(R.string.agb_addition)
						.setMessage(R.string.agb_window_close_without_security)
						.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								HappyPreferences.acceptWindowAGB(getApplicationContext(), true);
							}
						})
						.setNegativeButton(R.string.not_accept, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								HappyPreferences.acceptWindowAGB(getApplicationContext(), false);
							}
						}).create().show();
			}
		}
		
		// Returning true lets the preference store the new value.
		return true;
	}
	
	@Override
	public void receiveRequested(final int identifier, final String value) {
		super.receiveRequested(identifier, value);
		
		Log.d(TAG, "value: " + value);
		
		// Preference views must be changed on the UI thread, so the summary updates are posted
		// there.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Any exception, such as a value past the end of a resource array, is swallowed
				// and leaves that summary unchanged.
				try {
					// Only identifier 303 carries setting replies; getStelle selects the slot and
					// getWert supplies its value.
					if (identifier == 303) {
						DorriTecSettingsMessage dorriTecSettingMessage = new DorriTecSettingsMessage(value);
						Log.e(TAG, "antwort vom gerät: " + value);
						switch (dorriTecSettingMessage.getStelle()) {
						case 0:
							company = dorriTecSettingMessage.getWert();
							prefs[0].setSummary(getResources().getStringArray(R.array.car_company_names)[dorriTecSettingMessage.getWert()]);
							// Swaps slot 1's choices to the model array of the received brand, so
							// later edits of slot 1 send indexes into that array. A brand above 3
							// leaves the list unchanged.
							switch (company) {
							case 0:
								((ListPreference) prefs[1]).setEntryValues(getResources().getStringArray(R.array.car_modell_opel));
								((ListPreference) prefs[1]).setEntries(getResources().getStringArray(R.array.car_modell_opel));
								break;
							case 1:
								((ListPreference) prefs[1]).setEntryValues(getResources().getStringArray(R.array.car_modell_chevrolet));
								((ListPreference) prefs[1]).setEntries(getResources().getStringArray(R.array.car_modell_chevrolet));
								break;
							case 2:
								((ListPreference) prefs[1]).setEntryValues(getResources().getStringArray(R.array.car_modell_buick));
								((ListPreference) prefs[1]).setEntries(getResources().getStringArray(R.array.car_modell_buick));
								break;
							case 3:
								((ListPreference) prefs[1]).setEntryValues(getResources().getStringArray(R.array.car_modell_cadillac));
								((ListPreference) prefs[1]).setEntries(getResources().getStringArray(R.array.car_modell_cadillac));
								break;
							}
							break;
						case 1:
							int modell = dorriTecSettingMessage.getWert();
							switch (company) {
							case 0:
								prefs[1].setSummary(getResources().getStringArray(R.array.car_modell_opel)[modell]);
								break;
							case 3:
								prefs[1].setSummary(getResources().getStringArray(R.array.car_modell_cadillac)[modell]);
								break;
							case 1:
								// For this brand, model indexes above 3 show the first model
								// instead.
								if(modell > 3) modell = 0;
								prefs[1].setSummary(getResources().getStringArray(R.array.car_modell_chevrolet)[modell]);
								break;
							case 2:
								prefs[1].setSummary(getResources().getStringArray(R.array.car_modell_buick)[modell]);
								break;
							}
							break;
						case 2:
							// The year is shown as the raw number.
							prefs[2].setSummary(dorriTecSettingMessage.getWert()+"");
							break;
						case 3:
							prefs[3].setSummary(getResources().getStringArray(R.array.engine_type)[dorriTecSettingMessage.getWert()]); 
							break;
						case 4:
							prefs[4].setSummary(getResources().getStringArray(R.array.car_lights)[dorriTecSettingMessage.getWert()]);
							break;
						case 5:
							prefs[5].setSummary(getResources().getStringArray(R.array.car_day_light)[dorriTecSettingMessage.getWert()]);
							break;
						case 6:
							prefs[6].setSummary(getResources().getStringArray(R.array.car_back_light)[dorriTecSettingMessage.getWert()]);
							break;
						case 7:
							ListPreference listPreference = ((ListPreference) prefs[7]);
							CharSequence [] entries = listPreference.getEntries();
							int index = 0;
							// Values 1 and 2 show that entry; any other value shows the first
							// entry.
							switch(dorriTecSettingMessage.getWert()) {
							case 1:
								index = 1;
								break;
							case 2:
								index = 2;
								break;
							}
							prefs[7].setSummary(entries[index]);
							break;
						case 8:
							prefs[8].setSummary(getResources().getStringArray(R.array.number_electric_window_control)[dorriTecSettingMessage.getWert()]);
							break;
						case 9:
							prefs[9].setSummary(getResources().getStringArray(R.array.car_doors)[dorriTecSettingMessage.getWert()]);
							break;
						case 10:
							prefs[10].setSummary(getResources().getStringArray(R.array.car_trunk)[dorriTecSettingMessage.getWert()]);
							break;
						case 11:
							// Slots 11–15 are on/off: only 1 shows as chosen, and any other value
							// shows as not chosen.
							prefs[11].setSummary(dorriTecSettingMessage.getWert() == 1 ? getString(R.string.choosen) : getString(R.string.not_choosen));
							break;
						case 12:
							prefs[12].setSummary(dorriTecSettingMessage.getWert() == 1 ? getString(R.string.choosen) : getString(R.string.not_choosen));
							break;
						case 13:
							prefs[13].setSummary(dorriTecSettingMessage.getWert() == 1 ? getString(R.string.choosen) : getString(R.string.not_choosen));
							break;
						case 14:
							prefs[14].setSummary(dorriTecSettingMessage.getWert() == 1 ? getString(R.string.choosen) : getString(R.string.not_choosen));
							break;
						case 15:
							prefs[15].setSummary(dorriTecSettingMessage.getWert() == 1 ? getString(R.string.choosen) : getString(R.string.not_choosen));
							break;
						}
					}
				} catch (Exception e) {
				}
			}
		});
	}

	@Override
	public void receive(int identifier, String value) {
	}
	
	@Override
	public void readConfiguration() {
		ArrayList<DorriTecSendMessage> messages = new ArrayList<DorriTecSendMessage>();
		
		int maxPos = 20;
		for(int i = 0; i < maxPos; i++){
			messages.add(new DorriTecSendMessage(3, 3, String.format(Locale.US, "%03d", i)));
		}
		updateConfiguration(messages, true);
	}
}
