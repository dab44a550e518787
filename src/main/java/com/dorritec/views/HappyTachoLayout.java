/*
 * Hosts one gauge: a background face, a centred numeric readout with its unit below, and a pointer
 * stacked on top, all rebuilt by init from the range and smoothing factor stored per identifier. A
 * size change sets the text size and calls init. update then feeds every value to the readout and
 * every second value to the pointer. edit opens a settings dialog whose identifier chooser, reset
 * button and OK button each write stored settings and call init again, so the gauge is rebuilt
 * from what is stored.
 */
package com.dorritec.views;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.soltalio.dorritec.common.util.Unit;
import com.dorritec.HappyPreferences;
import com.dorritec.Help;
import com.dorritec.R;

import java.util.ArrayList;
import java.util.List;

public class HappyTachoLayout extends BaseView {

    public static final String TAG       = "HappyTachoLayout";
    private              int   textSize;
    private              int   scaleValue;
    private              int   w;
    private              int   h;
    private              float min;
    private              float max;
    /**
     * Seek bar progress passed on to the pointer; 0 means the pointer takes each value unsmoothed.
     */
    private int smoothingFactor;

    private HappyTachoPointerView pointerView;
    private boolean               ready;
    private TextView              value;
    private TextView              unit;
    private HappyTachoBackgroundView    happyTachoView;
    private static final int             UNIT_ID = 0x7c2;

    /**
     * Used for gauges created in code; the identifier comes from the parent layout's key and this
     * id.
     */
    public HappyTachoLayout(Context context, int id, int x, int y, int width, int height, ParentRelativLayout layout) {
        super(context, id, x, y, width, height, layout, ParentRelativLayout.HAPPY_TACHO_LAYOUT);
        identifier = Help.getCustomViewIdentifier(layout.key, id);
    }

    /**
     * Used when inflated from XML; the identifier is derived from the view id.
     */
    public HappyTachoLayout(Context context, AttributeSet attrs) {
        super(context, attrs, ParentRelativLayout.HAPPY_TACHO_LAYOUT);
        identifier = Help.getViewIdentifier(this.getId());
    }

    /**
     * Rebuilds the gauge from the stored range and smoothing factor for the current identifier.
     * removeAllViews keeps repeated calls from stacking children, and the new pointer starts again
     * with its smoothed value and angle at zero. Children are added back to front, so the pointer
     * draws over the readout.
     */
    private synchronized void init() {
        removeAllViews();
        min = Help.getFixMinValue(identifier);
        max = Help.getFixMaxValue(identifier);
        smoothingFactor=Help.getViewSmoothFactor(identifier);

        happyTachoView = new HappyTachoBackgroundView(getContext(), min, max);
        // The face and the pointer both get the full size, so their centres coincide with this
        // layout's.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
        addView(happyTachoView, params);

        RelativeLayout.LayoutParams paramsValue = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        paramsValue.addRule(RelativeLayout.CENTER_IN_PARENT);
        paramsValue.topMargin = 0;
        paramsValue.bottomMargin = 0;
        paramsValue.rightMargin = 0;
        paramsValue.leftMargin = 0;

        value = new TextView(getContext());
        value.setTextSize(textSize);
        // A dash shows until the first value arrives after each rebuild.
        value.setText("-");
        value.setTextColor(Color.WHITE);
        value.setId(R.id.cockpit_item_value);
        addView(value, paramsValue);

        RelativeLayout.LayoutParams paramsUnit = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        paramsUnit.addRule(RelativeLayout.BELOW, value.getId());
        paramsUnit.addRule(RelativeLayout.CENTER_HORIZONTAL);
        paramsUnit.topMargin = 0;
        paramsUnit.bottomMargin = 0;
        paramsUnit.rightMargin = 0;
        paramsUnit.leftMargin = 0;
        unit = new TextView(getContext());
        unit.setTextSize(textSize / 2);
        unit.setId(R.id.cockpit_item_unit);
        // In the layout editor preview, resources and preferences are skipped and the unit stays
        // blank. Otherwise identifier indexes a metric or a non-metric unit array, picked by the
        // unit preference.
        if (!isInEditMode()) {
            unit.setTextColor(getResources().getColor(R.color.textHint));
            if (HappyPreferences.getUnit(getContext()) == Unit.METRIC)
                unit.setText(getResources().getStringArray(R.array.happy_blue_data_unit)[identifier]);
            else
                unit.setText(getResources().getStringArray(R.array.happy_blue_data_unit_murica)[identifier]);
        }
        addView(unit, paramsUnit);

        RelativeLayout.LayoutParams paramsPointer = new RelativeLayout.LayoutParams(w, h);
        pointerView = new HappyTachoPointerView(getContext(), min, max, smoothingFactor);
        addView(pointerView, paramsPointer);

        // update ignores values until the first rebuild has made the children.
        ready = true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            this.w = w;
            this.h = h;

            // Example: 400 by 600 pixels at density 2 gives scaleValue 400 and textSize 400 / 8 =
            // 50, so the unit text is 25.
            scaleValue = (w >= h) ? h : w;

            textSize = (int) (scaleValue / (4 * getResources().getDisplayMetrics().density));
            init();
            // Posted so the layout request runs after the current layout pass, in which init has
            // just replaced the children.
            post(new Runnable() {
                @Override
                public void run() {
                    requestLayout();
                }
            });
        }
    }

    @Override
    public void update(double value) {
        if (ready) {
            this.value.setText(String.valueOf((int) value));
            // the pointer is only moved on every second update
            if (toggle) {
                this.pointerView.update(value);
            }
            toggle = !toggle;
        }
    }

    @Override
    public void edit() {
        // Fills the dialog from stored settings before showing it. Changing the identifier or
        // pressing reset writes settings and rebuilds the gauge at once. Only the range and the
        // smoothing factor wait for OK, and the dialog has no cancel button.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View customDialog = inflater.inflate(R.layout.dialog_tacho_settings, null);
        createIdentifierChooser(customDialog);
        addResetButtonListener(customDialog);
        initMinMaxValues(customDialog);
        initSeekBar(customDialog);

        builder.setView(customDialog).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                saveMinMaxValues(customDialog);
            }

            private void saveMinMaxValues(View view) {
                EditText minValue = (EditText) view.findViewById(R.id.dialog_tacho_min_value);
                EditText maxValue = (EditText) view.findViewById(R.id.dialog_tacho_max_value);
                float newMinValue, newMaxValue;
                // Both parses share one try, so an unreadable min also discards a readable max.
                try {
                    newMinValue = Float.parseFloat(minValue.getText().toString());
                    newMaxValue = Float.parseFloat(maxValue.getText().toString());
                } catch (NumberFormatException e) {
                    newMinValue = newMaxValue = 0;
                }
                saveSmoothingFactor(view);
                // The smoothing factor is already saved above even when the range is rejected. A
                // rejected range (an empty or unreadable bound counts as equal bounds) leaves the
                // stored values in place, and init still rebuilds from them.
                if (newMinValue >= newMaxValue) {
                    Toast.makeText(getContext(), R.string.min_max_error, Toast.LENGTH_SHORT).show();
                } else {
                    Help.saveFixMinValue(identifier, newMinValue);
                    Help.saveFixMaxValue(identifier, newMaxValue);
                }
                init();
            }
        });

        builder.create().show();
    }

    /**
     * Stores the seek bar position and hands it to the live pointer. The init that follows on OK
     * builds a new pointer, which reads the stored factor back.
     */
    private void saveSmoothingFactor(View customDialog) {
        SeekBar smoothingFactorSeekBar = (SeekBar) customDialog.findViewById(R.id.dialog_tacho_seekBar);
        this.smoothingFactor = smoothingFactorSeekBar.getProgress();
        Help.saveViewSmoothFactor(identifier, smoothingFactor);
        if (pointerView!=null)
            pointerView.updateSmoothingFactor(smoothingFactor);
    }

    /**
     * Shows the in-memory factor, which onItemSelected reloads for a new identifier before calling
     * this.
     */
    private void initSeekBar(View customDialog) {
        SeekBar smoothingFactorSeekBar = (SeekBar) customDialog.findViewById(R.id.dialog_tacho_seekBar);
        smoothingFactorSeekBar.setProgress(smoothingFactor);
    }

    private void addResetButtonListener(final View customDialog) {
        Button resetButton = (Button) customDialog.findViewById(R.id.dialog_tacho_reset_values);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetMinMaxValues(customDialog);
            }
        });
    }

    /**
     * Shows the stored range as text, so a stored 250 appears as 250.0.
     */
    private void initMinMaxValues(View customDialog) {
        EditText minValue = (EditText) customDialog.findViewById(R.id.dialog_tacho_min_value);
        EditText maxValue = (EditText) customDialog.findViewById(R.id.dialog_tacho_max_value);

        float min = Help.getFixMinValue(identifier);
        float max = Help.getFixMaxValue(identifier);

        minValue.setText(String.valueOf(min));
        maxValue.setText(String.valueOf(max));
    }

    /**
     * Takes effect at once, without OK. The range is cleared by saving NaN and the smoothing
     * factor is set to 0. The fields then show whatever Help returns for the cleared range, and
     * the gauge is rebuilt.
     */
    private void resetMinMaxValues(View customDialog) {
        EditText minValue = (EditText) customDialog.findViewById(R.id.dialog_tacho_min_value);
        EditText maxValue = (EditText) customDialog.findViewById(R.id.dialog_tacho_max_value);

        Help.saveFixMinValue(identifier, Float.NaN);
        Help.saveFixMaxValue(identifier, Float.NaN);
        Help.saveViewSmoothFactor(identifier, 0);
        smoothingFactor=0;
        if (pointerView!=null)
            pointerView.updateSmoothingFactor(smoothingFactor);


        float min = Help.getFixMinValue(identifier);
        float max = Help.getFixMaxValue(identifier);

        minValue.setText(String.valueOf(min));
        maxValue.setText(String.valueOf(max));

        SeekBar smoothingFactorSeekBar = (SeekBar) customDialog.findViewById(R.id.dialog_tacho_seekBar);
        smoothingFactorSeekBar.setProgress(smoothingFactor);

        init();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void createIdentifierChooser(final View customDialog) {
        Spinner tachoIdentidfierChooser = (Spinner) customDialog.findViewById(R.id.dialog_tacho_spinner);

        if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) && Build.VERSION.SDK_INT < Build
                .VERSION_CODES.LOLLIPOP) {
            tachoIdentidfierChooser.setPopupBackgroundDrawable(new ColorDrawable(getContext().getResources().getColor(R.color
                    .md_grey_700)));
        }

        // Each tacho_values entry is an integer index into happy_blue_data_names, and a spinner
        // position maps back through the same array. An identifier not in the list leaves the
        // first entry selected.
        List<String> list = new ArrayList<String>();
        final String[] possibleTachoIdentifier = getResources().getStringArray(R.array.tacho_values);
        int actIdentifierPos = 0;
        for (int i = 0; i < possibleTachoIdentifier.length; i++) {
            int act = Integer.parseInt(possibleTachoIdentifier[i]);
            if (act == identifier)
                actIdentifierPos = i;
            list.add(getResources().getStringArray(R.array.happy_blue_data_names)[act]);
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        tachoIdentidfierChooser.setAdapter(dataAdapter);
        tachoIdentidfierChooser.setSelection(actIdentifierPos);

        tachoIdentidfierChooser.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                identifier = Integer.parseInt(possibleTachoIdentifier[pos]);
                initMinMaxValues(customDialog);
                smoothingFactor=Help.getViewSmoothFactor(identifier);
                initSeekBar(customDialog);
                saveViewIdentifier();
                init();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }
}
