/*
 * Settings screen that reads and writes the bord computer configuration of a connected device as
 * numbered settings positions. On create it disables the screen preferences and builds a sorted
 * list of data names from identifiers 0 to 306 that have a value length. init then calls
 * readConfiguration, which requests positions 40 and 41 and the identifier parts of each of the
 * five screens. Answers with identifier 301 arrive in receiveRequested: position 40 enables the
 * preferences, 41 sets the screen count, and pairs of parts rebuild the id table. Checkbox changes
 * and preference clicks set settingsChanged and send their values through updateConfiguration, so
 * leaving with Back resets the bord computer through the service and finishes the activity.
 */
package com.dorritec.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.soltalio.dorritec.common.activities.HappyPreferenceActivity;
import com.soltalio.dorritec.common.data.DorriTecSendMessage;
import com.soltalio.dorritec.common.data.DorriTecSettingsMessage;
import com.soltalio.dorritec.common.util.Unit;
import com.dorritec.HappyPreferences;
import com.dorritec.Help;
import com.dorritec.R;
import com.dorritec.bluetooth.HappyService;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the click listener for the count and screen preferences; the enabled checkbox gets its
 * own change listener in initOnClick.
 */
public class SettingsBordComputer extends HappyPreferenceActivity implements Preference.OnPreferenceClickListener {
	private CheckBoxPreference enabledPreference;
	private Preference numberPreference, screen1, screen2, screen3, screen4, screen5;
	private boolean enabled, settingsChanged;
	private int number;
	private EditText editOne, editTwo, editThree;

	/**
	 * Indexed by data identifier, so it must hold at least 307 entries for the loop in onCreate
	 * and for every id value up to 306.
	 */
	private String[] happy_blue_data_names;
	/**
	 * Only names whose identifier has a value length greater than zero, sorted alphabetically;
	 * spinner positions index this list, not identifiers.
	 */
	List<String> happy_blue_data_strings;
	/**
	 * Maps a name from the sorted list back to its identifier; if two identifiers share a name,
	 * the higher one wins because it is put last.
	 */
	HashMap<String, Integer> positions = new HashMap<String, Integer>();
	/**
	 * id[screen][slot] holds the identifier shown in each of the three slots of the five screens,
	 * joined from a low part below 100 and a high part counted in hundreds.
	 */
	int[][] id = new int[5][3];

	@Override
	/*
	 * Erzeugt alle Preferences die notwendig sind
	 */
	public void onCreate(Bundle savedInstanceState) {
		// Superconstructor
		super.onCreate(savedInstanceState);
		// Must run before initPointer, because findPreference only finds keys from this loaded
		// hierarchy and the titles are set on the results without a null check.
		addPreferencesFromResource(R.xml.settings_bordcomputer);

		initPointer();
		initOnClick();
		// Preferences stay disabled until the device reports position 40 with value 1.
		disableAllPreferences();

		happy_blue_data_names = getResources().getStringArray(R.array.happy_blue_data_names);
		happy_blue_data_strings = new ArrayList<String>();

		// Identifiers with no value length are left out of both the map and the spinner list.
		for (int i = 0; i < 307; i++) {
			if (Help.getValueLength(i) > 0) {
				positions.put(happy_blue_data_names[i], i);
				happy_blue_data_strings.add(happy_blue_data_names[i]);
			}
		}
		// Sorting breaks the link between list index and identifier, which is why the positions
		// map is needed to translate a selection back.
		Collections.sort(happy_blue_data_strings);
		ImageButton info = (ImageButton) getLayoutInflater().inflate(R.layout.info_layout, null);
		info.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				infoDialog();
			}
		});
		Toolbar.LayoutParams lp = new Toolbar.LayoutParams(Gravity.RIGHT);
		// The info button is only placed in the toolbar above API level 11; below that it is
		// inflated but not shown.
		if (Build.VERSION.SDK_INT > 11) {
			mToolBar.addView(info, lp);
		}
	}

	/*
	 * Weist alle Pointer den Preferences zu
	 */
	private void initPointer() {
		screen1 = findPreference("bc_screen1");
		screen2 = findPreference("bc_screen2");
		screen3 = findPreference("bc_screen3");
		screen4 = findPreference("bc_screen4");
		screen5 = findPreference("bc_screen5");
		screen1.setTitle("1. " + getString(R.string.screen));
		screen2.setTitle("2. " + getString(R.string.screen));
		screen3.setTitle("3. " + getString(R.string.screen));
		screen4.setTitle("4. " + getString(R.string.screen));
		screen5.setTitle("5. " + getString(R.string.screen));
		enabledPreference = (CheckBoxPreference) findPreference("bc_enabled");
		numberPreference = findPreference("bc_number");
	}

	/*
	 * Weist den Preferences einen OnPreferenceClickListener
	 */
	private void initOnClick() {
		// BcEnabled Erstellen
		enabledPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Marks the session so that onBackPressed resets the bord computer instead of a
				// plain back navigation.
				settingsChanged = true;
				ArrayList<DorriTecSendMessage> messages = new ArrayList<DorriTecSendMessage>();
				// Writes position 40 as 1 for checked and 0 for unchecked, using the same 3, 2
				// form as every write in this file.
				DorriTecSendMessage message = new DorriTecSendMessage(3, 2, new DorriTecSettingsMessage(40,
						(Boolean) newValue ? 1 : 0).getValueString());
				messages.add(message);
				updateConfiguration(messages, false);
				// Returning true lets the checkbox keep the new state; the enabled field and the
				// other preferences change only when receiveRequested reports position 40.
				return true;
			}
		});
		numberPreference.setOnPreferenceClickListener(this);

		// Bildschirme Erstellen
		screen1.setOnPreferenceClickListener(this);
		screen2.setOnPreferenceClickListener(this);
		screen3.setOnPreferenceClickListener(this);
		screen4.setOnPreferenceClickListener(this);
		screen5.setOnPreferenceClickListener(this);
	}

	/**
	 * Shows a slider for the number of screens, with slider progress 0 to 4 standing for 1 to 5
	 * screens.
	 */
	private void startBcNumberDialog() {
		// Alert Builder erzeugen
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Layout
		View view = getLayoutInflater().inflate(R.layout.dialog_seekbar_text, null);
		final SeekBar seekbar = (SeekBar) view.findViewById(R.id.dialog_seekBar_seekBar);
		final TextView text = (TextView) view.findViewById(R.id.dialog_seekBar_text);
		text.setText("" + number);
		// A count of 3 puts the slider at 2; a count of 0 gives -1, which the slider holds at 0.
		seekbar.setProgress(number - 1);
		// Limits the slider to five steps, so the count written on OK stays between 1 and 5.
		seekbar.setMax(4);
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only the label follows the slider; number takes the slider's count on OK, so
				// Cancel leaves it as the device has it.
				text.setText("" + (progress + 1));
			}
		});
		builder.setTitle(R.string.bc_number).setView(view)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						saveNewBcNumber();
					}

					private void saveNewBcNumber() {
						// Array zum verschicken an den BC vorbereiten
						ArrayList<DorriTecSendMessage> messages = new ArrayList<DorriTecSendMessage>();
						// Converts back from slider steps, for example progress 2 is saved and
						// sent as 3 screens to position 41.
						number = seekbar.getProgress() + 1;
						messages.add(new DorriTecSendMessage(3, 2, new DorriTecSettingsMessage(41, number)
								.getValueString()));
						updateConfiguration(messages, false);
					}
				}).setNegativeButton(R.string.cancel, null).create().show();
	}

	/*
	 * Deaktiviert alle Preferences
	 */
	private void disableAllPreferences() {
		// The enabled checkbox itself is left active so the user can still switch the feature on.
		numberPreference.setEnabled(false);
		screen1.setEnabled(false);
		screen2.setEnabled(false);
		screen3.setEnabled(false);
		screen4.setEnabled(false);
		screen5.setEnabled(false);
	}

	/**
	 * Only screen 1 and the count are opened unconditionally; the other screens follow the current
	 * count through addScreenPreferences.
	 */
	private void enableAllPreferences() {
		numberPreference.setEnabled(true);
		screen1.setEnabled(true);
		addScreenPreferences();
	}

	@Override
	public void readConfiguration() {
		// Array zum verschicken an den BC vorbereiten
		ArrayList<DorriTecSendMessage> messages = new ArrayList<DorriTecSendMessage>();
		// Werte
		messages.add(new DorriTecSendMessage(3, 1, "040"));
		messages.add(new DorriTecSendMessage(3, 1, "041"));
		// Alle Bildschirme
		for (int i = 0; i < 5; i++) {
			// For screen i these six requests cover the low and high identifier parts of its three
			// slots; for i = 1 they are 121, 122, 124, 125, 127 and 128, matching the cases in
			// receiveRequested and the positions saveBcScreen writes at 34 to 41 past its offset.
			messages.add(new DorriTecSendMessage(3, 1, String.format(Locale.US, "%03d", 76 + i * 45)));
			messages.add(new DorriTecSendMessage(3, 1, String.format(Locale.US, "%03d", 77 + i * 45)));
			messages.add(new DorriTecSendMessage(3, 1, String.format(Locale.US, "%03d", 79 + i * 45)));
			messages.add(new DorriTecSendMessage(3, 1, String.format(Locale.US, "%03d", 80 + i * 45)));
			messages.add(new DorriTecSendMessage(3, 1, String.format(Locale.US, "%03d", 82 + i * 45)));
			messages.add(new DorriTecSendMessage(3, 1, String.format(Locale.US, "%03d", 83 + i * 45)));
		}
		// The only call in this file that passes true as the second argument; all writes pass
		// false.
		updateConfiguration(messages, true);
	}

	@Override
	public void receiveRequested(final int identifier, final String value) {
		super.receiveRequested(identifier, value);
		// The preference and view updates below are posted to the UI thread, since this callback
		// may not run on it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Only answers with identifier 301 are parsed as settings; any other identifier is
				// handled by the superclass call alone.
				if (identifier == 301) {
					DorriTecSettingsMessage settingsMessage = new DorriTecSettingsMessage(value);
					switch (settingsMessage.getStelle()) {
					// Aktivierungsstatus
					case 40:
						if (settingsMessage.getWert() == 1) {
							// enabled is set before enableAllPreferences because
							// addScreenPreferences reads it to decide which screens to open.
							enabled = true;
							enableAllPreferences();
							enabledPreference.setChecked(true);
						} else {
							disableAllPreferences();
							enabled = false;
							enabledPreference.setChecked(false);
						}
						break;

					// Anzahl Bildschirme
					case 41:
						// Counts above 5 are cut to 5 so that no more than the five existing
						// screens are offered.
						int numberTemp = settingsMessage.getWert();
						if (numberTemp > 5) {
							numberTemp = 5;
						}
						number = numberTemp;
						numberPreference.setSummary(number + "");
						addScreenPreferences();
						break;
					// Erster Bild B1
					case 76:
						// Each slot is built from two answers, the low part assigning and the high
						// part adding, so a slot's low part must arrive before its high part, as
						// readConfiguration requests them; a high part received first is
						// overwritten.
						setIdentifierPart(0, 0, true, settingsMessage.getWert());
						break;
					case 77:
						setIdentifierPart(0, 0, false, settingsMessage.getWert());
						break;
					case 79:
						setIdentifierPart(0, 1, true, settingsMessage.getWert());
						break;
					case 80:
						setIdentifierPart(0, 1, false, settingsMessage.getWert());
						break;
					case 82:
						setIdentifierPart(0, 2, true, settingsMessage.getWert());
						break;
					case 83:
						setIdentifierPart(0, 2, false, settingsMessage.getWert());
						break;
					// Zweiter Bild
					case 121:
						setIdentifierPart(1, 0, true, settingsMessage.getWert());
						break;
					case 122:
						setIdentifierPart(1, 0, false, settingsMessage.getWert());
						break;
					case 124:
						setIdentifierPart(1, 1, true, settingsMessage.getWert());
						break;
					case 125:
						setIdentifierPart(1, 1, false, settingsMessage.getWert());
						break;
					case 127:
						setIdentifierPart(1, 2, true, settingsMessage.getWert());
						break;
					case 128:
						setIdentifierPart(1, 2, false, settingsMessage.getWert());
						break;
					// Dritter Bild
					case 166:
						setIdentifierPart(2, 0, true, settingsMessage.getWert());
						break;
					case 167:
						setIdentifierPart(2, 0, false, settingsMessage.getWert());
						break;
					case 169:
						setIdentifierPart(2, 1, true, settingsMessage.getWert());
						break;
					case 170:
						setIdentifierPart(2, 1, false, settingsMessage.getWert());
						break;
					case 172:
						setIdentifierPart(2, 2, true, settingsMessage.getWert());
						break;
					case 173:
						setIdentifierPart(2, 2, false, settingsMessage.getWert());
						break;
					// Vierter Bild
					case 211:
						setIdentifierPart(3, 0, true, settingsMessage.getWert());
						break;
					case 212:
						setIdentifierPart(3, 0, false, settingsMessage.getWert());
						break;
					case 214:
						setIdentifierPart(3, 1, true, settingsMessage.getWert());
						break;
					case 215:
						setIdentifierPart(3, 1, false, settingsMessage.getWert());
						break;
					case 217:
						setIdentifierPart(3, 2, true, settingsMessage.getWert());
						break;
					case 218:
						setIdentifierPart(3, 2, false, settingsMessage.getWert());
						break;
					// Fünfter Bild
					case 256:
						setIdentifierPart(4, 0, true, settingsMessage.getWert());
						break;
					case 257:
						setIdentifierPart(4, 0, false, settingsMessage.getWert());
						break;
					case 259:
						setIdentifierPart(4, 1, true, settingsMessage.getWert());
						break;
					case 260:
						setIdentifierPart(4, 1, false, settingsMessage.getWert());
						break;
					case 262:
						setIdentifierPart(4, 2, true, settingsMessage.getWert());
						break;
					case 263:
						setIdentifierPart(4, 2, false, settingsMessage.getWert());
						break;
					}
				}
			}
		});
	}

	/**
	 * Joins an identifier from two received parts. A low part of 15 stores 15 and a following high
	 * part of 2 adds 200, giving 215. A low part outside 0 to 99 stores 6 instead, and a high part
	 * outside that range adds 300; such values are later capped at 306 by createIdentifierChooser.
	 */
	private void setIdentifierPart(int bcPos, int pos, boolean firstPart, int value) {
		if (firstPart) {
			if (value > -1 && value < 100) {
				id[bcPos][pos] = value;
			} else
				id[bcPos][pos] = 6;
		} else {
			if (value > -1 && value < 100) {
				id[bcPos][pos] += value * 100;
			} else
				id[bcPos][pos] += 300;
		}
	}

	/*
	 * Blendet die Bildschirm-Preferences ein/aus
	 */
	protected void addScreenPreferences() {
		// Screen k is available only when the feature is enabled and the count is at least k; with
		// a count of 3 screens 1 to 3 are enabled and 4 and 5 are not.
		screen5.setEnabled(number > 4 && enabled ? true : false);
		screen4.setEnabled(number > 3 && enabled ? true : false);
		screen3.setEnabled(number > 2 && enabled ? true : false);
		screen2.setEnabled(number > 1 && enabled ? true : false);
		screen1.setEnabled(enabled ? true : false);
	}

	/**
	 * Called only from onBackPressed, so the reset is sent once when the user leaves after making
	 * a change.
	 */
	private void settingsChanged() {
		((HappyService) service).resetBordComputer();
		// Activity beenden
		finish();
		// Überblendungs - Animation
		overridePendingTransition(R.anim.hold, R.anim.push_out_to_right);
	}

	@Override
	public void onBackPressed() {
		// Without a change, Back leaves without resetting the bord computer.
		if (settingsChanged) {
			settingsChanged();
		} else {
			super.onBackPressed();
		}

	}

	@Override
	public void receive(int identifier, String value) {
	}

	@Override
	public void init() {
		readConfiguration();
		// The requests are queued even when ok() is false; the toast only warns that changes will
		// not take effect without a connection.
		if (!ok())
			Toast.makeText(this, R.string.saving_useless_when_not_connected, Toast.LENGTH_LONG).show();
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Set for every click, including clicks that end in a cancelled dialog or an unknown key.
		settingsChanged = true;
		switch (preference.getKey()) {
		// Anzahl der anzuzeigenden Bildschirme
		case "bc_number":
			startBcNumberDialog();
			break;
		// Erster Bildschirm
		case "bc_screen1":
			startBcScreenEditorDialog(0);
			break;
		// Zweiter Bildschirm
		case "bc_screen2":
			startBcScreenEditorDialog(1);
			break;
		// Dritter Bildschirm
		case "bc_screen3":
			startBcScreenEditorDialog(2);
			break;
		// Vierter Bildschirm
		case "bc_screen4":
			startBcScreenEditorDialog(3);
			break;
		// Fünfter Bildschirm
		case "bc_screen5":
			startBcScreenEditorDialog(4);
			break;

		default:
			return false;
		}
		return true;
	}

	/**
	 * Opens the editor for one screen with a spinner and a text field per slot; the text fields
	 * are stored in fields so that the spinner listeners and saveBcScreen can reach them.
	 */
	private void startBcScreenEditorDialog(final int bcPos) {
		// Layout
		View view = getLayoutInflater().inflate(R.layout.dialog_bc, null);
		Spinner spinner1 = (Spinner) view.findViewById(R.id.dialog_bc_spinner1);
		Spinner spinner2 = (Spinner) view.findViewById(R.id.dialog_bc_spinner2);
		Spinner spinner3 = (Spinner) view.findViewById(R.id.dialog_bc_spinner3);
		editOne = (EditText) view.findViewById(R.id.bc_item_one);
		editTwo = (EditText) view.findViewById(R.id.bc_item_two);
		editThree = (EditText) view.findViewById(R.id.bc_item_three);

		createIdentifierChooser(spinner1, bcPos, 0);
		createIdentifierChooser(spinner2, bcPos, 1);
		createIdentifierChooser(spinner3, bcPos, 2);
		// The dialog has no cancel button, so only OK sends anything; dismissing it discards the
		// choices, though spinner changes already made remain in id.
		new AlertDialog.Builder(this).setTitle(R.string.choose_values).setView(view)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						saveBcScreen(bcPos);
					}
				}).create().show();
		// Each field is filled 400 ms later with the text saved for that slot, or, when none is
		// saved, with the shortened name of the slot's identifier; the spinner listeners also
		// write these fields, so whichever write comes last is shown.
		editOne.postDelayed(new Runnable() {
			@Override
			public void run() {
				String text = HappyPreferences.getBcString(SettingsBordComputer.this, bcPos, 0);
				if (text == null)
					text = getNameString(id[bcPos][0]);
				editOne.setText(text);
			}
		}, 400);
		editTwo.postDelayed(new Runnable() {
			@Override
			public void run() {
				String text = HappyPreferences.getBcString(SettingsBordComputer.this, bcPos, 1);
				if (text == null)
					text = getNameString(id[bcPos][1]);
				editTwo.setText(text);
			}
		}, 400);
		editThree.postDelayed(new Runnable() {
			@Override
			public void run() {
				String text = HappyPreferences.getBcString(SettingsBordComputer.this, bcPos, 2);
				if (text == null)
					text = getNameString(id[bcPos][2]);
				editThree.setText(text);
			}
		}, 400);
	}

	/**
	 * Packs the three slots of one screen into a text buffer and sends it as a block of 45
	 * positions starting at 42 + 45 * bcPos; for screen 0 that is 42 to 86, and screen 1 starts at
	 * 87.
	 */
	protected void saveBcScreen(int bcPos) {
		try {
			byte[] name1;
			byte[] value1;
			byte[] name2;
			byte[] value2;
			byte[] name3;
			byte[] value3;
			byte[] unit1;
			byte[] unit2;
			byte[] unit3;

			// The typed texts are stored first, so they are kept even if encoding fails below.
			HappyPreferences.saveBcString(this, bcPos, 0, editOne.getText().toString());
			HappyPreferences.saveBcString(this, bcPos, 1, editTwo.getText().toString());
			HappyPreferences.saveBcString(this, bcPos, 2, editThree.getText().toString());
			// Each name and unit but the last ends in a newline; the value strings have none, and
			// the last unit ends the buffer.
			name1 = (editOne.getText().toString() + "\n").getBytes("UTF-8");
			value1 = (Help.getValueAsxString(id[bcPos][0])).getBytes("UTF-8");
			unit1 = (getUnitString(id[bcPos][0]) + "\n").getBytes("UTF-8");
			name2 = (editTwo.getText().toString() + "\n").getBytes("UTF-8");
			value2 = (Help.getValueAsxString(id[bcPos][1])).getBytes("UTF-8");
			unit2 = (getUnitString(id[bcPos][1]) + "\n").getBytes("UTF-8");
			name3 = (editThree.getText().toString() + "\n").getBytes("UTF-8");
			value3 = (Help.getValueAsxString(id[bcPos][2])).getBytes("UTF-8");
			unit3 = (getUnitString(id[bcPos][2])).getBytes("UTF-8");
			byte[][] bytes = { name1, value1, unit1, name2, value2, unit2, name3, value3, unit3 };
			// Each value position is the byte offset where that slot's value starts in the buffer;
			// with a first name of Speed plus a newline, 6 bytes, valueOnePos is 6.
			int valueOnePos = name1.length;
			int valueTwoPos = name1.length + value1.length + unit1.length + name2.length;
			int valueThreePos = name1.length + value1.length + unit1.length + name2.length + value2.length
					+ unit2.length + name3.length;
			// Total byte count of all nine parts, which can exceed the 63 bytes actually copied
			// into the buffer.
			int length = valueThreePos + value3.length + unit3.length;
			int position = 0;
			// 64 entries so the buffer splits into 32 pairs; anything not filled stays 0.
			int[] complete = new int[64];
			// Bytes als vorzeichenlose Werte übernehmen, höchstens 63 Zeichen
			for (byte[] b : bytes) {
				// Bytes at or below zero have 256 added, so negative UTF-8 bytes such as -61
				// become 195.
				for (int byteValue : b) {
					if (position < 63) {
						complete[position++] = byteValue > 0 ? byteValue : byteValue + 256;
					}
				}
			}
			Log.d("HappyActionBarActivity", Arrays.toString(complete));
			Log.d("HappyActionBarActivity", "length: " + length);
			Log.d("HappyActionBarActivity", "valueOnePos: " + valueOnePos);
			Log.d("HappyActionBarActivity", "valueTwoPos: " + valueTwoPos);
			Log.d("HappyActionBarActivity", "valueThreePos: " + valueThreePos);

			ArrayList<DorriTecSendMessage> messages = new ArrayList<DorriTecSendMessage>();
			// Positions from offset to offset + 31 receive the 32 buffer words, offset + 32 the
			// length, and offset + 33 to offset + 41 the value positions and identifier parts.
			int offset = 42 + 45 * bcPos;
			// Two bytes form one word with the first byte high; the letters A (65) and b (98)
			// become 65 * 256 + 98 = 16738.
			for (int i = 0; i < 64; i += 2) {
				int value = complete[i] * 256 + complete[i + 1];
				messages.add(new DorriTecSendMessage(3, 2, new DorriTecSettingsMessage(offset + i / 2, value)
						.getValueString()));
			}
			// The length sent is the full byte count computed above, not the number of bytes that
			// fit into the buffer.
			messages.add(new DorriTecSendMessage(3, 2, new DorriTecSettingsMessage(32 + offset, length)
					.getValueString()));
			messages.add(new DorriTecSendMessage(3, 2, new DorriTecSettingsMessage(33 + offset, valueOnePos)
					.getValueString()));
			// The identifier is split back into the two parts that setIdentifierPart joins. For example, 215
			// is sent as 15 and 2.
			messages.add(new DorriTecSendMessage(3, 2, new DorriTecSettingsMessage(34 + offset, id[bcPos][0] % 100)
					.getValueString()));
			messages.add(new DorriTecSendMessage(3, 2, new DorriTecSettingsMessage(35 + offset, id[bcPos][0] / 100)
					.getValueString()));
			messages.add(new DorriTecSendMessage(3, 2, new DorriTecSettingsMessage(36 + offset, valueTwoPos)
					.getValueString()));
			messages.add(new DorriTecSendMessage(3, 2, new DorriTecSettingsMessage(37 + offset, id[bcPos][1] % 100)
					.getValueString()));
			messages.add(new DorriTecSendMessage(3, 2, new DorriTecSettingsMessage(38 + offset, id[bcPos][1] / 100)
					.getValueString()));
			messages.add(new DorriTecSendMessage(3, 2, new DorriTecSettingsMessage(39 + offset, valueThreePos)
					.getValueString()));
			messages.add(new DorriTecSendMessage(3, 2, new DorriTecSettingsMessage(40 + offset, id[bcPos][2] % 100)
					.getValueString()));
			messages.add(new DorriTecSendMessage(3, 2, new DorriTecSettingsMessage(41 + offset, id[bcPos][2] / 100)
					.getValueString()));
			// The last three positions of each screen block are written as 0.
			messages.add(new DorriTecSendMessage(3, 2, new DorriTecSettingsMessage(42 + offset, 0).getValueString()));
			messages.add(new DorriTecSendMessage(3, 2, new DorriTecSettingsMessage(43 + offset, 0).getValueString()));
			messages.add(new DorriTecSendMessage(3, 2, new DorriTecSettingsMessage(44 + offset, 0).getValueString()));
			updateConfiguration(messages, false);
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this branch is not expected;
			// if it ran, nothing would be sent for the screen.
			e.printStackTrace();
		}
	}

	public void infoDialog() {
		new AlertDialog.Builder(this).setTitle(R.string.info).setMessage(R.string.bc_info)
				.setPositiveButton(android.R.string.ok, null).create().show();
	}

	/**
	 * @param valueSpinner
	 *            Der Spinner in welchen Daten geschrieben werden sollen
	 * @param bcPos
	 *            Der Bildschirm
	 * @param pos
	 *            Die Position in der Auflistung
	 */
	private void createIdentifierChooser(Spinner valueSpinner, final int bcPos, final int pos) {
		// Keeps the lookup inside the names array for joined values such as 315 from an
		// out-of-range high part.
		if (id[bcPos][pos] > 306) {
			id[bcPos][pos] = 306; // Wird weiter unten dann auf default gesetzt
		}
		String act = happy_blue_data_names[id[bcPos][pos]];
		int actIdentifierPos = 0; // default
		// Finds the sorted list index of the slot's current name; if the name is not in the list
		// the spinner stays on the first entry, and with duplicates the last match is used.
		for (int i = 0; i < happy_blue_data_strings.size(); i++) {
			if (act.equals(happy_blue_data_strings.get(i))) {
				actIdentifierPos = i;
			}
		}

		final ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, happy_blue_data_strings);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		valueSpinner.setAdapter(dataAdapter);
		valueSpinner.setSelection(actIdentifierPos);
		valueSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long rowId) {
				// Every entry in the adapter came from the positions map, so the lookup always
				// finds an identifier; the slot's text field is then replaced by the shortened
				// default name, discarding any typed text.
				id[bcPos][pos] = positions.get(dataAdapter.getItem(position));
				switch (pos) {
				case 0:
					editOne.setText(getNameString(positions.get(dataAdapter.getItem(position))));
					break;
				case 1:
					editTwo.setText(getNameString(positions.get(dataAdapter.getItem(position))));
					break;
				case 2:
					editThree.setText(getNameString(positions.get(dataAdapter.getItem(position))));
					break;

				default:
					break;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	/**
	 * Default label for a slot, taken from the names array by identifier.
	 */
	private String getNameString(int id) {
		String name = happy_blue_data_names[id];
		// Names are cut to 9 characters, so a 12-character name keeps its first 9.
		if (name.length() >= 9)
			name = name.substring(0, 9);
		return name;
	}

	/**
	 * The unit comes from the metric or the non-metric array depending on the stored unit setting;
	 * both are indexed by identifier.
	 */
	private String getUnitString(int id) {
		String name;
		if (HappyPreferences.getUnit(this) == Unit.METRIC) {
			name = getResources().getStringArray(R.array.happy_blue_data_unit)[id];
		} else {
			name = getResources().getStringArray(R.array.happy_blue_data_unit_murica)[id];
		}
		// Units are cut to 11 characters before they are encoded into the screen buffer.
		if (name.length() >= 11)
			name = name.substring(0, 11);
		return name;
	}
}
