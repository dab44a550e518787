/*
 * Combines the clip bar with value, unit and name labels, all inflated from one layout, to show
 * the reading chosen by the identifier inherited from BaseView. identifierChanged loads that
 * identifier's stored bounds from Help into the bar and picks the unit and name strings, so it
 * must follow the findViewById lookups. edit opens a dialog where a spinner switches the
 * identifier at once and a reset button clears the stored bounds immediately. Its OK button
 * validates and stores new bounds typed into two fields.
 */
package com.dorritec.views;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.soltalio.dorritec.common.util.Design;
import com.soltalio.dorritec.common.util.Unit;
import com.dorritec.HappyPreferences;
import com.dorritec.Help;
import com.dorritec.R;

import java.util.ArrayList;
import java.util.List;

public class HappyClipLayout extends BaseView {

	private static final String TAG = "HappyClipLayout";
	private TextView unit;
	private TextView valueTextView;
	private HappyClipImageView clipImage;
	
	/**
	 * Bounds cached from Help; identifierChanged and a successful OK overwrite these starting
	 * values.
	 */
	private float min = 0;
	private float max = 250;
	private TextView name;

	public HappyClipLayout(Context context, int id, int x, int y, int width, int height, ParentRelativLayout parent) {
		super(context, id, x, y, width, height, parent, ParentRelativLayout.HAPPY_CLIP_LAYOUT);
		this.identifier = Help.getCustomViewIdentifier(parent.key, id);
		Log.e(TAG, "Help.getCustomViewIdentifier(layout.key,id):" + Help.getCustomViewIdentifier(parent.key, id));
		Log.e(TAG, "identifier:" + this.identifier);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.happy_clip_layout, this, true);

		this.clipImage = (HappyClipImageView) this.findViewById(R.id.happy_clip_layout_clipImage);
		this.valueTextView = (TextView) this.findViewById(R.id.happy_clip_layout_value);
		this.unit = (TextView) this.findViewById(R.id.happy_clip_layout_unit);
		this.name = (TextView) this.findViewById(R.id.happy_clip_layout_name);
		
		this.unit.setTextColor(Design.getColorLighter(context));
		// Placeholder text shown until the first update arrives.
		this.valueTextView.setText(R.string.aaa);
		this.identifierChanged();
	}

	public HappyClipLayout(Context context, AttributeSet attrs) {
		super(context, attrs, ParentRelativLayout.HAPPY_CLIP_LAYOUT);
		// Unlike the programmatic constructor, the identifier here comes from the view id alone,
		// without a parent key.
		this.identifier = Help.getViewIdentifier(this.getId());
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.happy_clip_layout, this, true);

		this.clipImage = (HappyClipImageView) this.findViewById(R.id.happy_clip_layout_clipImage);
		this.valueTextView = (TextView) this.findViewById(R.id.happy_clip_layout_value);
		this.unit = (TextView) this.findViewById(R.id.happy_clip_layout_unit);
		this.name = (TextView) this.findViewById(R.id.happy_clip_layout_name);

		this.unit.setTextColor(Design.getColorLighter(context));
		this.valueTextView.setText(R.string.aaa);
		this.identifierChanged();
	}

	@Override
	public void update(double value) {
		this.clipImage.update(value);
		// Beyond ±20 the fraction is cut off, e.g. 87.6 shows "87"; within that band the full
		// double string appears, e.g. 12.345 shows "12.345", not rounded to one decimal as in
		// CockpitItemView.
		if (value < -20 || value > 20) {
			this.valueTextView.setText(String.valueOf((int) value));
		} else {
			this.valueTextView.setText(String.valueOf(value));
		}
	}

	private void identifierChanged() {
		this.min = Help.getFixMinValue(this.identifier);
		this.max = Help.getFixMaxValue(this.identifier);
		this.clipImage.setRange(this.min, this.max);
		if (HappyPreferences.getUnit(this.getContext()) == Unit.METRIC) {
			// The identifier indexes both unit arrays and the names array, so it must be in range
			// for each.
			this.unit.setText(this.getResources().getStringArray(R.array.happy_blue_data_unit)[identifier]);
		} else {
			this.unit.setText(this.getResources().getStringArray(R.array.happy_blue_data_unit_murica)[identifier]);
		}
		this.name.setText(this.getResources().getStringArray(R.array.happy_blue_data_names)[identifier]);
	}
	
	@Override
	public void edit() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
		LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View customDialog = inflater.inflate(R.layout.dialog_clip_view_settings, null);
		// Each helper looks up its widgets in customDialog; initMinMaxValues fills the two fields
		// with the bounds Help currently holds for this identifier.
		this.createIdentifierChooser(customDialog);
		this.addResetButtonListener(customDialog);
		this.initMinMaxValues(customDialog);
		builder.setView(customDialog).setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// Runs only on OK, so dismissing the dialog leaves typed bounds unsaved, while
				// identifier and reset changes have already been applied.
				this.saveMinMaxValues(customDialog);
			}

			private void saveMinMaxValues(View customDialog) {
				EditText minValue = (EditText) customDialog.findViewById(R.id.dialog_tacho_min_value);
				EditText maxValue = (EditText) customDialog.findViewById(R.id.dialog_tacho_max_value);
				float newMinValue, newMaxValue;
				try {
					newMinValue = Float.parseFloat(minValue.getText().toString());
					newMaxValue = Float.parseFloat(maxValue.getText().toString());
				} catch (NumberFormatException e) {
					// A parse failure in either field zeroes both, so the check below rejects
					// them: min "10" with max "abc" becomes 0 and 0.
					newMinValue = newMaxValue = 0;
				}

				// Equal or inverted bounds, or an empty or unreadable one, are rejected with a toast,
				// and nothing is stored.
				if (newMinValue >= newMaxValue) {
					Toast.makeText(HappyClipLayout.this.getContext(), R.string.min_max_error, Toast.LENGTH_SHORT).show();
				} else {
					Help.saveFixMinValue(HappyClipLayout.this.identifier, newMinValue);
					Help.saveFixMaxValue(HappyClipLayout.this.identifier, newMaxValue);
					// The cached bounds and the bar range are reloaded from Help rather than taken
					// from the parsed numbers, so they match what Help returns.
					HappyClipLayout.this.min = Help.getFixMinValue(HappyClipLayout.this.identifier);
					HappyClipLayout.this.max = Help.getFixMaxValue(HappyClipLayout.this.identifier);
					HappyClipLayout.this.clipImage.setRange(HappyClipLayout.this.min, HappyClipLayout.this.max);
				}
			}
		}).create().show();
	}

	private void addResetButtonListener(final View customDialog) {
		Button button = (Button) customDialog.findViewById(R.id.dialog_tacho_reset_values);

		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				HappyClipLayout.this.resetMinMaxValues(customDialog);
			}
		});
	}

	private void initMinMaxValues(View customDialog) {
		EditText minValue = (EditText) customDialog.findViewById(R.id.dialog_tacho_min_value);
		EditText maxValue = (EditText) customDialog.findViewById(R.id.dialog_tacho_max_value);

		float min = Help.getFixMinValue(this.identifier);
		float max = Help.getFixMaxValue(this.identifier);
		minValue.setText(String.valueOf(min));
		maxValue.setText(String.valueOf(max));
	}

	private void resetMinMaxValues(View customDialog) {
		EditText minValue = (EditText) customDialog.findViewById(R.id.dialog_tacho_min_value);
		EditText maxValue = (EditText) customDialog.findViewById(R.id.dialog_tacho_max_value);
		// Float.NaN is stored for both bounds; the fields and the bar then show whatever Help
		// returns for this identifier afterwards, and the reset takes effect at once rather than
		// on OK.
		Help.saveFixMinValue(this.identifier, Float.NaN);
		Help.saveFixMaxValue(this.identifier, Float.NaN);
		float min = Help.getFixMinValue(this.identifier);
		float max = Help.getFixMaxValue(this.identifier);
		minValue.setText(String.valueOf(min));
		maxValue.setText(String.valueOf(max));
		min = Help.getFixMinValue(this.identifier);
		max = Help.getFixMaxValue(this.identifier);
		this.clipImage.setRange(min, max);
	}

	@TargetApi(16)
	private void createIdentifierChooser(final View customDialog) {
		final Spinner tachoIdentidfierChooser = (Spinner) customDialog.findViewById(R.id.dialog_tacho_spinner);
		// Grey popup only on API 16 to 20, matching the TargetApi(16) need of
		// setPopupBackgroundDrawable.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			tachoIdentidfierChooser.setPopupBackgroundDrawable(new ColorDrawable(this.getContext().getResources().getColor(R.color.md_grey_700)));
		}
		List<String> list = new ArrayList<String>();
		final String[] possibleTachoIdentifier = this.getResources().getStringArray(R.array.clip_values);
		int actIdentifierPos = 0;
		for (int i = 0; i < possibleTachoIdentifier.length; i++) {
			// clip_values strings are parsed into identifiers that index the names array; the
			// position of the current identifier preselects the spinner, with 0 as the fallback.
			int act = Integer.parseInt(possibleTachoIdentifier[i]);
			if (act == this.identifier)
				actIdentifierPos = i;
			list.add(this.getResources().getStringArray(R.array.happy_blue_data_names)[act]);

		}
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this.getContext(), android.R.layout.simple_spinner_item, list);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		tachoIdentidfierChooser.setAdapter(dataAdapter);
		tachoIdentidfierChooser.setSelection(actIdentifierPos);
		tachoIdentidfierChooser.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				// setIdentifier must run before initMinMaxValues, which reads this.identifier to
				// refill the fields with the new reading's bounds; saveViewIdentifier then
				// persists the choice.
				HappyClipLayout.this.setIdentifier(Integer.parseInt(possibleTachoIdentifier[position]));
				HappyClipLayout.this.initMinMaxValues(customDialog);
				HappyClipLayout.this.saveViewIdentifier();
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});
	}

	/**
	 * Refreshes the bar range and the labels but persists nothing; the spinner listener calls
	 * saveViewIdentifier itself.
	 */
	protected void setIdentifier(int identifier) {
		this.identifier = identifier;
		this.identifierChanged();
	}

}
