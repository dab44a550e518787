/*
 * A settings screen for app-wide options that also reads and writes values on a connected device.
 * onCreate loads the layout, wires the listeners, and fills in the version and change-log entries.
 * When connected, init locks the language picker and asks the device for its firmware version and
 * unit setting 150 ms later. Replies arrive in receiveRequested, which updates summaries on the UI
 * thread. Unit changes, the dongle reset and onStop send commands to the device, and hidden tap
 * counters on the version and firmware entries open the debugger and car-config screens.
 */
package com.dorritec.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.soltalio.dorritec.common.activities.HappyPreferenceActivity;
import com.soltalio.dorritec.common.data.DorriTecSendMessage;
import com.soltalio.dorritec.common.util.Unit;
import com.dorritec.DorriTec;
import com.dorritec.HappyPreferences;
import com.dorritec.Help;
import com.dorritec.R;
import com.dorritec.activities.DebuggerActivity;
import com.dorritec.activities.DialogActivity;
import com.dorritec.settings.carconfig.CarConfigActivity;

import java.util.ArrayList;

/**
 * The main settings
 */
public class SettingsAPP extends HappyPreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
	public static final String TAG = "SettingsAPP";

	/**
	 * These are kept as fields because the language entry is enabled and disabled again later in
	 * init.
	 */
	Preference firma;
	Preference appVersion;
	Preference language;

	DorriTec dorriTec;
	/**
	 * This starts false and is set once in receiveRequested, so the firmware-update dialog opens
	 * at most once per activity instance.
	 */
	protected boolean notAsked;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings_app);
		final Preference pref = findPreference("UNIT_AS_STRING");
		pref.setOnPreferenceChangeListener(this);
		if (Build.VERSION.SDK_INT > 11) {
			mToolBar.setNavigationIcon(R.drawable.ic_app);
		}
		// Holds the application object, which provides loadLocale and the remote service used by
		// the reset dialog.
		dorriTec = (DorriTec) getApplication();
		Preference numberCustomCockpitPreference = findPreference("custom_cockpits");
		numberCustomCockpitPreference.setOnPreferenceClickListener(this);

		firma = findPreference("firma");
		appVersion = findPreference("app_version");
		language = findPreference(getString(R.string.pref_locale));
		language.setOnPreferenceChangeListener(this);
		firma.setOnPreferenceClickListener(this);

		// If the package lookup fails, the exception is only logged and the version entry keeps
		// the summary from its XML.
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			String appVersionValue = pInfo.versionName;
			appVersion.setSummary(appVersionValue);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		appVersion.setOnPreferenceClickListener(this);

		// The entries are joined with a blank line between them, and the last two characters cut
		// off the trailing separator; with entries "a" and "b" this gives "a\n\nb". The array
		// needs at least one entry, because an empty string cannot be cut by two.
		DialogPreference dialogPreference = (DialogPreference) findPreference("change_log");
		String[] chLog = getResources().getStringArray(R.array.change_log_array);
		String changeLog = "";
		for (String entry : chLog) {
			changeLog += entry + "\n\n";
		}
		changeLog = changeLog.substring(0, changeLog.length() - 2);
		dialogPreference.setDialogMessage(changeLog);
		
		// The reset entry may be missing from the XML, so the listener is attached only when it is
		// found.
		Preference p = findPreference("reset_dongle");
		if(p!=null)
			p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
					openResetDongleDialog();
					return true;
				}
			});
	}

	private void openResetDongleDialog() {
		// Nothing is sent unless ok() holds; otherwise only the not-connected toast appears.
		if(ok()){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.reset_dongle);
			builder.setMessage(R.string.reset_dongle_info);
			builder.setCancelable(true);
			// The reset action is on the negative button and the cancel label is on the positive
			// button, whose handler does nothing beyond closing the dialog.
			builder.setNegativeButton(R.string.reset_dongle, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The send queue writes the command a moment later, so the disconnect waits for it
					// to go out over the open connection.
					send(1, 2, String.valueOf(6));
					new Handler().postDelayed(new Runnable() {
						public void run() {
							dorriTec.getRemoteService().disconnect();
						}
					}, 150);
					// The toast is shown right away, before the delayed disconnect has run.
					Toast.makeText(SettingsAPP.this, R.string.not_connected, Toast.LENGTH_LONG).show();
				}
			});
			builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

				}
			});

			AlertDialog alertDialog = builder.create();
			alertDialog.show();	
		}else{
			Toast.makeText(SettingsAPP.this, R.string.not_connected, Toast.LENGTH_LONG).show();

		}
	}

	@Override
	public void init() {
		Log.d(TAG, "before happyService.iConnected");
		// While connected, the language cannot be changed. The firmware request is put off by 150
		// ms and runs through a Handler on the main thread.
		if (ok()) {
			language.setEnabled(false);
			language.setSelectable(false);
		    new Handler().postDelayed(new Runnable() {					
				@Override
				public void run() {
					getFirmwareVersionsInfo();
				}
			},150);
		} else {
			// When not connected, the language summary is cleared and the picker is unlocked
			// again.
			language.setSummary(null);
			language.setEnabled(true);
			language.setSelectable(true);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// This message goes out every time the screen stops, whether or not it was ever connected.
		send(1, 0, "1");
	}

	/**
	 * The first message matches the one readConfiguration sends, and the second asks for item
	 * "006", which receiveRequested shows as the unit summary.
	 */
	private void getFirmwareVersionsInfo() {
		ArrayList<DorriTecSendMessage> sendMessages = new ArrayList<>(2);
		sendMessages.add(new DorriTecSendMessage(3, 5, "000"));
		sendMessages.add(new DorriTecSendMessage(3, 1, "006"));
		updateConfiguration(sendMessages, true);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String key = preference.getKey();

		if (key.equals(getString(R.string.pref_locale))) {

			String lang = (String) newValue;

			// commit() writes synchronously, so loadLocale reads the new value. The activity then
			// starts itself again with CLEAR_TOP so that its strings reload in the new language.
			Help.getPref().edit().putString(getString(R.string.pref_locale), lang).commit();

			dorriTec.loadLocale();

			Intent intent = new Intent(this, SettingsAPP.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			startActivity(intent);
		}

		if (key.equals("UNIT_AS_STRING")) {

			if (ok()) {
				try {
					// For example, a stored value of "0" becomes a Unit. If that is METRIC,
					// "006-00000" is written; any other unit writes "006-00001". A value that is
					// not an int is only logged.
					Unit unit = Unit.unit(Integer.parseInt(newValue.toString()));
					if (unit == Unit.METRIC) {
						DorriTecSendMessage message = new DorriTecSendMessage(3, 2, "006-00000");
						updateConfiguration(message, false);
					} else {
						DorriTecSendMessage message = new DorriTecSendMessage(3, 2, "006-00001");
						updateConfiguration(message, false);
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(this, R.string.saving_useless_when_not_connected, Toast.LENGTH_LONG).show();

			}
		}
		// This always returns true, so the new value is stored locally even when nothing could be
		// sent to the device.
		return true;
	}
	/**
	 * The counter only ever goes up within this activity instance, so the debugger opens on the
	 * 13th tap and on every tap after it.
	 */
	private int debugg_counter;

	@Override
	public boolean onPreferenceClick(Preference preference) { 
		boolean ret;
		switch (preference.getKey()) {
		case "firma":
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example"));
			startActivity(browserIntent);
			ret = true;
			break;
		case "app_version":{
			// tapping the version repeatedly opens the debugger
			debugg_counter++;
			if(debugg_counter>12){
				if(Build.VERSION.SDK_INT>11)
					startActivity(new Intent(this, DebuggerActivity.class));
			}
			ret = true;			
			break;
		}
		case "custom_cockpits":
			setCustomCockpitScreens();
			ret = true;
			break;
		default:
			ret = false;
			break;
		}
		return ret;
	}

	private void setCustomCockpitScreens() {
		View v = getLayoutInflater().inflate(R.layout.dialog_seekbar_text, null);
		final SeekBar seekBar = (SeekBar) v.findViewById(R.id.dialog_seekBar_seekBar);
		final TextView countText = (TextView) v.findViewById(R.id.dialog_seekBar_text);
		// The range is 0 to 9. The saved value is the label text, which mirrors the bar's
		// progress, so it is stored as a string such as "4".
		seekBar.setMax(9);
		seekBar.setProgress(HappyPreferences.getCustomCockpitNumber(this));
		countText.setText("" + seekBar.getProgress());
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {
			}

			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				countText.setText("" + progress);

			}
		});
		new android.app.AlertDialog.Builder(this).setTitle(R.string.cockpit_sum).setView(v).setNegativeButton(android.R.string.cancel, null).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				HappyPreferences.saveCustomCockpitNumber(SettingsAPP.this, countText.getText().toString());
			}
		}).create().show();
	}

	/**
	 * Messages that were not requested are ignored here.
	 */
	@Override
	public void receive(int identifier, String value) {

	}

	@Override
	public void receiveRequested(final int identifier, final String value) {
		super.receiveRequested(identifier, value);

		// Preferences are UI objects, so updates that come from the receiving side are posted to
		// the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				int unitIndex;
				if (identifier == 305) {
					// The first three characters pick the item, and the text from index 4 on is
					// its value. For example, "000-1.2" gives item 0 and firmware "1.2".
					switch (Integer.parseInt(value.substring(0, 3))) {
					case 0: {
						Preference preference = findPreference(getString(R.string.firmware_version));
						String firmware_version = value.substring(4);
						preference.setSummary(firmware_version);
						if (!firmware_version.equals(getString(R.string.act_firmware))) {
							if (!notAsked) {
								notAsked = true;
								if (!Help.getPref().getBoolean(getString(R.string.dont_show_update_info_again), false)) {
									startActivity(new Intent(SettingsAPP.this, DialogActivity.class));
								}
							}
						}
						// A new listener with a fresh counter is attached for each reply, so car
						// config opens from the sixth tap after the latest reply. Because it
						// returns false, the click is not marked as handled.
						preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
							int counter = 0;

							@Override
							public boolean onPreferenceClick(Preference preference) {
								counter++;
								if (counter > 5) {
									startActivity(new Intent(SettingsAPP.this, CarConfigActivity.class));
								}
								return false;
							}
						});

						break;
					}
					default:
						break;
					}
				}

				if (identifier == 301) {
					int settingsRead = Integer.parseInt(value.substring(0, 3));
					switch (settingsRead) {
					case 6:
						Preference unitPreference = findPreference("UNIT_AS_STRING");
						// "006-00001" gives index 1, and any other number gives 0, which selects
						// the matching name from the units array.
						unitIndex = Integer.parseInt(value.substring(4)) == 1 ? 1 : 0;
						unitPreference.setSummary(getResources().getStringArray(R.array.units)[unitIndex]);
						break;
					default:
						break;
					}
				}
			}
		});
	}

	@Override
	public void readConfiguration() {
		ArrayList<DorriTecSendMessage> messages = new ArrayList<DorriTecSendMessage>();
		messages.add(new DorriTecSendMessage(3, 5, "000"));
		updateConfiguration(messages, true);

	}

}
