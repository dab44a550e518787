/*
 * Shows one row per entry of the light_show_lights string array, each with low, mid and high check
 * boxes, and keeps the choices in a boolean grid loaded from HappyPreferences. Grid rows 0, 1 and
 * 2 map to low, mid and high, and the column is the list position. Binding a row clears its
 * listeners, copies the grid into the boxes and installs one CheckedListener per box. A tick by
 * the user then clears the other two boxes, rewrites that column and saves the whole grid back
 * through HappyPreferences.
 */
package com.dorritec.activities.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dorritec.HappyPreferences;
import com.dorritec.R;

public class LightSelectorAdapter extends RecyclerView.Adapter {
    Context context;
    /**
     * Shared by every CheckedListener of this adapter. It is set while a listener unticks the
     * sibling boxes, so their own listeners, fired by setChecked, return at once instead of
     * rewriting the grid again.
     */
    boolean fromCode =false;
    /**
     * Indexed [level][position]. It must have at least getItemCount() columns, or binding that
     * position throws ArrayIndexOutOfBoundsException.
     */
    boolean[][] lightSelection;

    public LightSelectorAdapter(Context context) {
        this.context = context;
        this.lightSelection = HappyPreferences.getLightSelection(context);
    }

    public Context getContext() {
        return context;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.fft_light_selection_item, parent, false);
        LightSelect light = new LightSelect(v);
        // Fills the new holder using viewType as a position; onBindViewHolder binds it again to
        // its real position before it is shown.
        light.setLight(viewType);
        return light;
    }

    /**
     * Makes the three boxes of one row a choice of at most one: ticking a box unticks the other
     * two, and unticking leaves the row with none. ton is the grid row (0 low, 1 mid, 2 high) of
     * the box the listener is attached to.
     */
    private class CheckedListener implements CompoundButton.OnCheckedChangeListener{
        CheckBox otherOne;
        CheckBox otherTwo;
        int position;
        int ton;

        public CheckedListener(CheckBox otherOne, CheckBox otherTwo, int position, int ton) {
            this.otherOne = otherOne;
            this.otherTwo = otherTwo;
            this.position = position;
            this.ton = ton;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (!LightSelectorAdapter.this.fromCode) {
                LightSelectorAdapter.this.fromCode=true;
                otherOne.setChecked(false);
                otherTwo.setChecked(false);
                // Clearing the whole column first and then writing only this level keeps at most
                // one true value per position; e.g. ticking mid at position 4 leaves [0][4] false,
                // [1][4] true and [2][4] false.
                LightSelectorAdapter.this.lightSelection[0][position] = false;
                LightSelectorAdapter.this.lightSelection[1][position] = false;
                LightSelectorAdapter.this.lightSelection[2][position] = false;
                LightSelectorAdapter.this.lightSelection[ton][position] = isChecked;
                // Every change writes the full grid, so the stored copy matches what the boxes
                // show.
                HappyPreferences.saveLightSelection(LightSelectorAdapter.this.getContext(), LightSelectorAdapter.this.lightSelection);
                buttonView.setChecked(isChecked);
                LightSelectorAdapter.this.fromCode=false;
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((LightSelect) holder).setLight(position);
    }

    @Override
    public int getItemCount() {
        // The count comes from the resource array, not from lightSelection, so the two must agree
        // in length.
        return getContext().getResources().getStringArray(R.array.light_show_lights).length;
    }

    public String getItem(int position) {
        return getContext().getResources().getStringArray(R.array.light_show_lights)[position];
    }

    public class LightSelect  extends RecyclerView.ViewHolder{
        TextView textView;
        CheckBox low;
        CheckBox mid;
        CheckBox high;

        public LightSelect(View view) {
            super(view);
            textView = view.findViewById(R.id.light_title);
            low = view.findViewById(R.id.low);
            mid = view.findViewById(R.id.mid);
            high = view.findViewById(R.id.high);
        }

        public void setLight(int position){
            textView.setText(getItem(position));
            // Listeners are removed before setChecked so that restoring a recycled row does not
            // fire the listener left from its previous position and overwrite that position's
            // choices.
            low.setOnCheckedChangeListener(null);
            mid.setOnCheckedChangeListener(null);
            high.setOnCheckedChangeListener(null);
            low.setChecked(lightSelection[0][position]);
            mid.setChecked(lightSelection[1][position]);
            high.setChecked(lightSelection[2][position]);
            low.setOnCheckedChangeListener(new CheckedListener(mid,high, position, 0));
            mid.setOnCheckedChangeListener(new CheckedListener(low,high, position, 1));
            high.setOnCheckedChangeListener(new CheckedListener(low,mid, position, 2));
        }
    }
}
