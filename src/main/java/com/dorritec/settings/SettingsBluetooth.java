/*
 * A settings screen for the Bluetooth pairing PIN and for automatic connection. Choosing to enable
 * auto-connect gets the phone's MAC address, either from the adapter or typed in by the user.
 * enableAutoConnect checks it, splits it into six encoded values "022" to "027" and then turns on
 * "021". Disabling writes "021-00000" and removes the stored adapter MAC. readConfiguration asks
 * for item "021", and the reply updates the auto-connect summary. A valid new PIN is sent to the
 * device, which is then unpaired. The save-PIN option, which is on unless the user turns it off,
 * decides whether the PIN text survives: when it is off, the stored PIN is wiped in onCreate, in
 * init and on click.
 */
package com.dorritec.settings;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.soltalio.dorritec.common.activities.HappyPreferenceActivity;
import com.soltalio.dorritec.common.data.DorriTecSendMessage;
import com.soltalio.dorritec.common.data.DorriTecSettingsMessage;
import com.dorritec.Help;
import com.dorritec.R;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

public class SettingsBluetooth extends HappyPreferenceActivity implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

	private Preference auto_connect;
	private EditTextPreference btPairing;
	private Preference saveBtPin;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings_bluetooth);
		if (Build.VERSION.SDK_INT > 11) {
			mToolBar.setNavigationIcon(R.drawable.ic_bt);
		}

		auto_connect = findPreference("auto_connect");
		auto_connect.setOnPreferenceClickListener(this);

		btPairing = (EditTextPreference) findPreference(getString(R.string.bt_pairing_pin));
		saveBtPin = findPreference(getString(R.string.save_bt_pairing_pin));
		saveBtPin.setOnPreferenceClickListener(this);
		if(!Help.getPref().getBoolean(getString(R.string.save_bt_pairing_pin), true)){
			Help.saveString(getString(R.string.bt_pairing_pin),"");
			btPairing.setText("");
		}
		btPairing.setOnPreferenceChangeListener(this);
		btPairing.setOnPreferenceClickListener(this);
	}

	@Override
	public void init() {
		if(!Help.getPref().getBoolean(getString(R.string.save_bt_pairing_pin), true)){
			btPairing.setText("");
		}
		// Only a connected session reads the device's auto-connect state and enables that entry.
		if (ok()) {
			readConfiguration();
			auto_connect.setEnabled(true);
		}
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		boolean ret = false;
		// True is returned only for auto-connect. By the time this listener runs, the checkbox has
		// already toggled, so "unchecked" means the user just turned saving off, and the stored
		// PIN is wiped at once.
		if (preference.getKey().equals("auto_connect")) {
			startMarryDialog();
			ret = true;
		}else if(preference.getKey().equals(getString(R.string.save_bt_pairing_pin))){
			if(!((CheckBoxPreference)preference).isChecked()){
				Help.saveString(getString(R.string.bt_pairing_pin),"");
				btPairing.setText("");
			}
		}
		return ret;
	}

	private void startMarryDialog() {
		new AlertDialog.Builder(this).setTitle(R.string.app_settings_auto_connect).setMessage(R.string.app_settings_auto_connect_info).setPositiveButton(R.string.enable, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				getMacAddress();
			}

		}).setNegativeButton(R.string.disable, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				disableAutoConnect();
			}
		}).create().show();
	}

	private void getMacAddress() {
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Without a Bluetooth adapter, only a toast is shown and nothing is sent.
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, getString(R.string.no_bt_avaible), Toast.LENGTH_SHORT).show();
		} else {
			String address = mBluetoothAdapter.getAddress();
			// newer Android versions hide the own MAC address, so ask the user for it
			if (address==null || address.equals("02:00:00:00:00:00")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				final EditText input = new EditText(this);
				input.setInputType(InputType.TYPE_CLASS_TEXT);
				// The input is prefilled with the last phone MAC that passed validation. Whatever
				// is typed goes unchecked to enableAutoConnect, which does the validation.
				String savedAddress = Help.getPref().getString(getString(R.string.settings_handy_mac_adress), null);
				if(savedAddress != null)	input.setText(savedAddress);
				builder.setTitle(R.string.get_bt_mac).setMessage(R.string.get_bt_mac_info)
		        .setView(input)
		        .setPositiveButton(R.string.enable,  new DialogInterface.OnClickListener() {
		        	@Override
					public void onClick(DialogInterface dialog, int which) {
		        		enableAutoConnect(input.getText().toString());
					}
				}).setNegativeButton(R.string.disable, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						disableAutoConnect();
					}
				}).create().show();

			} else {
				enableAutoConnect(address);
			}
		}
	}

	private void enableAutoConnect(String address) {
		// The pattern allows exactly six hex pairs split by ':' or '-', 17 characters in all. The
		// fixed indexes below (0/1, 3/4, ... 15/16) rely on that layout.
		Pattern p = Pattern.compile("^([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})$");

		// The adapter MAC is stored before the phone address is checked. If the check fails,
		// disableAutoConnect removes it again.
		String mac =  service.getDorriTecAdapterMacAdresse();
		Help.getPref().edit().putString(getString(R.string.settings_mac_adress), mac).commit();
		Log.d("HappyActionBarActivity", "DorriTec MAC: " + mac);
		
		ArrayList<DorriTecSendMessage> messages = new ArrayList<DorriTecSendMessage>();

		if (p.matcher(address).matches()) {
			Help.getPref().edit().putString(getString(R.string.settings_handy_mac_adress), address).commit();
			Log.d("HappyActionBarActivity", "Handy MAC: " + address);
			// each MAC byte is sent as the character codes of its two hex digits
			int highDigit = address.charAt(0);
			int lowDigit = address.charAt(1);
			int save22 = highDigit * 256 + lowDigit;
			messages.add(new DorriTecSendMessage(3, 2, "022-" + String.format(Locale.US,"%05d", save22)));

			highDigit = address.charAt(3);
			lowDigit = address.charAt(4);
			int save23 = highDigit * 256 + lowDigit;
			messages.add(new DorriTecSendMessage(3, 2, "023-" + String.format(Locale.US,"%05d", save23)));
			highDigit = address.charAt(6);
			lowDigit = address.charAt(7);
			int save24 = highDigit * 256 + lowDigit;
			messages.add(new DorriTecSendMessage(3, 2, "024-" + String.format(Locale.US,"%05d", save24)));
			highDigit = address.charAt(9);
			lowDigit = address.charAt(10);
			int save25 = highDigit * 256 + lowDigit;
			messages.add(new DorriTecSendMessage(3, 2, "025-" + String.format(Locale.US,"%05d", save25)));
			highDigit = address.charAt(12);
			lowDigit = address.charAt(13);
			int save26 = highDigit * 256 + lowDigit;
			messages.add(new DorriTecSendMessage(3, 2, "026-" + String.format(Locale.US,"%05d", save26)));
			highDigit = address.charAt(15);
			lowDigit = address.charAt(16);
			int save27 = highDigit * 256 + lowDigit;
			messages.add(new DorriTecSendMessage(3, 2, "027-" + String.format(Locale.US,"%05d", save27)));
			// The enable flag is queued last, after all six address parts.
			messages.add(new DorriTecSendMessage(3, 2, "021-00001"));
			int i = 0;
			for (DorriTecSendMessage message : messages) {
				Log.d("HappyActionBarActivity", "messageNr.: " + i++ + "" + message.getMessage());
			}
			// The false flag is the same one disableAutoConnect uses, while reads pass true.
			updateConfiguration(messages, false);
		} else {
			Toast.makeText(this, getString(R.string.get_bt_mac_error_info), Toast.LENGTH_LONG).show();
			disableAutoConnect();
		}
	}

	private void disableAutoConnect() {
		Help.getPref().edit().remove(getString(R.string.settings_mac_adress)).commit();
		ArrayList<DorriTecSendMessage> messages = new ArrayList<DorriTecSendMessage>();
		messages.add(new DorriTecSendMessage(3, 2, "021-00000"));
		updateConfiguration(messages, false);
	}

	@Override
	public void receive(int identifier, String value) {

	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String key = preference.getKey();
		boolean ret = false;
		// A PIN needs 4 to 12 characters and must parse as a number. Non-digits are dropped
		// without any message. Only a PIN that was sent is kept.
		if (key.equals(getString(R.string.bt_pairing_pin))) {
			if (ok()) {
				// ret stays false for a short, long, non-numeric or unconnected PIN, so the old
				// value stays in the field.
				final String newPin = (String)newValue;
				if (newPin.length() < 4) {
					Toast.makeText(this, getString(R.string.app_settings_bt_pin_short), Toast.LENGTH_SHORT).show();
				} else if (newPin.length() > 12) {
					Toast.makeText(this, getString(R.string.app_settings_bt_pin_long), Toast.LENGTH_SHORT).show();
				} else {
					try {
						// The parsed number is thrown away, since the call serves only as a check.
						// Twelve digits fit well inside a long.
						Long.parseLong((String) newValue);
						send(1, 1, newPin);
						Toast.makeText(this, R.string.app_settings_bt_pin_info, Toast.LENGTH_SHORT).show();
					    new Handler().postDelayed(new Runnable() {					
							@Override
							public void run() {
								// The unpair is put off by 150 ms, after the PIN send has been
								// queued.
								SettingsBluetooth.this.service.unpairDevice();
							}
						},150);
						// Whether the sent PIN is kept depends on the save option; while not
						// connected it is never kept.
						ret = Help.getPref().getBoolean(getString(R.string.save_bt_pairing_pin),true);
					} catch (NumberFormatException ex) {

					}
				}
			} else {
				
				Toast.makeText(this, getString(R.string.not_connected), Toast.LENGTH_SHORT).show();
			}

		}
		return ret;

	}

	@Override
	public void receiveRequested(int identifier, final String value) {
		super.receiveRequested(identifier, value);

		// Only replies with identifier 301 are handled, and the preference update runs on the UI
		// thread.
		if (identifier == 301) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					DorriTecSettingsMessage settingsMessage = new DorriTecSettingsMessage(value);
					// Position 21 is the same item that readConfiguration asks for as "021". A
					// value of 1 shows "enabled", and any other value shows "disabled".
					if (settingsMessage.getStelle() == 21) {
						String summary = settingsMessage.getWert() == 1 ? getString(R.string.enabled) : getString(R.string.disabled);

						Preference autoConnect = SettingsBluetooth.this.findPreference("auto_connect");
						autoConnect.setSummary(summary);
					}
				}
			});
		}
	}

	@Override
	public void readConfiguration() {
		ArrayList<DorriTecSendMessage> messages = new ArrayList<DorriTecSendMessage>();
		messages.add(new DorriTecSendMessage(3, 1, "021"));
		updateConfiguration(messages, true);
	}
}
