/*
 * Shows one live reading as a large number above a smaller unit label, both against the left or
 * right edge of this BaseView. The identifier inherited from BaseView picks the reading: it
 * indexes the unit arrays (metric or the other set, chosen by HappyPreferences) and the names
 * array. That identifier comes from XML attributes or from Help before init builds the two labels.
 * Callers push readings through the update overloads, and edit opens a dialog whose spinner
 * changes the identifier at once, relabels the unit and persists the choice through
 * saveViewIdentifier.
 */
package com.dorritec.views;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.soltalio.dorritec.common.util.Design;
import com.soltalio.dorritec.common.util.Unit;
import com.dorritec.HappyPreferences;
import com.dorritec.Help;
import com.dorritec.R;

import java.util.ArrayList;
import java.util.List;

public class CockpitItemView extends BaseView {

	/**
	 * True places both labels against the parent's left edge with left gravity, false against the
	 * right edge; only the XML constructor changes it.
	 */
	private boolean left = true;
	private TextView value;
	private TextView unit;

	public CockpitItemView(Context context, AttributeSet attrs) {
		super(context, attrs, ParentRelativLayout.HAPPY_ITEM_LAYOUT);
		// Attributes are read before init because init uses both left and identifier; the typed
		// array is recycled once both values are taken.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CockpitItemView, 0, 0);
		this.left = a.getBoolean(R.styleable.CockpitItemView_alignment, true);
		this.identifier = a.getInt(R.styleable.CockpitItemView_identifier, 260);
		a.recycle();
		this.init(context);
	}

	public CockpitItemView(Context context, int id, int x, int y, int width, int height, ParentRelativLayout parent) {
		super(context, id, x, y, width, height, parent, ParentRelativLayout.HAPPY_ITEM_LAYOUT);
		// The identifier comes from the parent's key and this view's id, and must be set before
		// init uses it to index the unit arrays.
		this.identifier = Help.getCustomViewIdentifier(parent.key, super.getId());
		this.init(context);
	}

	private void init(Context context) {
		this.value = new TextView(context);
		// The value label needs an id so the unit label's BELOW rule can refer to it; the
		// identifier is reused as that id.
		this.value.setId(identifier);
		this.value.setText("-");
		this.value.setTextColor(Color.WHITE);
		this.value.setTextSize(32);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		if (this.left) {
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			this.value.setGravity(Gravity.LEFT);
		} else {
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			this.value.setGravity(Gravity.RIGHT);
		}
		this.addView(this.value, params);

		this.unit = new TextView(context);
		this.unit.setText("km/h");
		// The identifier must be a valid index into both unit arrays, or the lookup throws
		// ArrayIndexOutOfBoundsException; the km/h text set just above is always replaced here.
		if (HappyPreferences.getUnit(this.getContext()) == Unit.METRIC) {
			this.unit.setText(this.getResources().getStringArray(R.array.happy_blue_data_unit)[this.identifier]);
		} else {
			this.unit.setText(this.getResources().getStringArray(R.array.happy_blue_data_unit_murica)[this.identifier]);
		}
		this.unit.setTextColor(Design.getColorLighter(this.getContext()));
		this.unit.setTextSize(16);
		RelativeLayout.LayoutParams unitParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		unitParams.addRule(RelativeLayout.BELOW, this.value.getId());
		if (this.left) {
			unitParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			this.unit.setGravity(Gravity.LEFT);
		} else {
			unitParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			this.unit.setGravity(Gravity.RIGHT);
		}
		this.addView(this.unit, unitParams);
	}

	public void update(int newValue) {
		this.value.setText(String.valueOf(newValue));
	}

	@Override
	public void update(double newValue) {
		// Readings beyond ±20 lose their fraction by int truncation, e.g. 23.7 shows "23" and
		// -25.9 shows "-25"; smaller ones keep one decimal, e.g. 5.24 shows "5.2", formatted in
		// the default locale.
		if (newValue > 20 || newValue < -20) {
			this.update((int) newValue);
		} else {
			this.value.setText(String.format("%.1f", newValue));
		}
	}

	public void update(String newValue) {
		// Tries an int first, then a double, so "42" shows "42", "3.14" shows "3.1" and "n/a" is
		// shown exactly as given.
		try {
			this.update(Integer.parseInt(newValue));
		} catch (NumberFormatException se) {
			try {
				this.update(Double.parseDouble(newValue));
			} catch (NumberFormatException ne) {
				this.value.setText(newValue);
			}
		}
	}

	public void setUnit(String unit) {
		this.unit.setText(unit);
	}

	@Override
	public void edit() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
		LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View customDialog = inflater.inflate(R.layout.dialog_item_view_settings, null);

		this.createIdentifierChooser(customDialog);
		// The OK button has no listener because spinner picks are applied and saved as they are
		// made; closing the dialog commits nothing further.
		builder.setView(customDialog).setPositiveButton(android.R.string.ok, null).create().show();
	}

	@TargetApi(16)
	private void createIdentifierChooser(View customDialog) {
		final Spinner tachoIdentidfierChooser = (Spinner) customDialog.findViewById(R.id.dialog_tacho_spinner);
		List<String> list = new ArrayList<String>();
		// clip_values holds identifiers as numeric strings; each is parsed and used as an index
		// into the names array, and the matching position preselects the current identifier,
		// falling back to position 0 when none matches.
		final String[] possibleTachoIdentifier = this.getResources().getStringArray(R.array.clip_values);
		int actIdentifierPos = 0;
		for (int i = 0; i < possibleTachoIdentifier.length; i++) {
			int act = Integer.parseInt(possibleTachoIdentifier[i]);
			if (act == this.identifier)
				actIdentifierPos = i;
			list.add(this.getResources().getStringArray(R.array.happy_blue_data_names)[act]);

		}
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this.getContext(), android.R.layout.simple_spinner_item, list);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Only API levels 16 to 20 get the grey popup background; setPopupBackgroundDrawable needs
		// API 16, hence the TargetApi annotation.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			tachoIdentidfierChooser.setPopupBackgroundDrawable(new ColorDrawable(this.getContext().getResources().getColor(R.color.md_grey_700)));
		}
		tachoIdentidfierChooser.setAdapter(dataAdapter);
		tachoIdentidfierChooser.setSelection(actIdentifierPos);
		tachoIdentidfierChooser.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				// The position maps back through the same clip_values array the list was built
				// from, so list order and identifiers stay aligned.
				CockpitItemView.this.identifier = Integer.parseInt(possibleTachoIdentifier[position]);
				if (HappyPreferences.getUnit(CockpitItemView.this.getContext()) == Unit.METRIC) {
					CockpitItemView.this.unit.setText(CockpitItemView.this.getResources().getStringArray(R.array.happy_blue_data_unit)[identifier]);
				} else {
					CockpitItemView.this.unit.setText(CockpitItemView.this.getResources().getStringArray(R.array.happy_blue_data_unit_murica)[identifier]);
				}
				CockpitItemView.this.saveViewIdentifier();
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});
	}
}
