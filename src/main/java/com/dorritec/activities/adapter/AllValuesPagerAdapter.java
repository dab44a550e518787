package com.dorritec.activities.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.soltalio.dorritec.common.util.Unit;
import com.dorritec.HappyPreferences;
import com.dorritec.R;

/**
 * List of every value the cockpit received: one row per identifier with its name, latest value
 * and unit, ordered by identifier.
 */
public class AllValuesPagerAdapter extends BaseAdapter {

	private final Context context;
	private final int resource;
	private final String[] names;
	private final String[] metricUnits;
	private final String[] imperialUnits;
	private String[] units;

	/**
	 * Latest value per identifier, written by the Bluetooth thread. Guarded by itself.
	 */
	private final SparseArray<String> received = new SparseArray<String>();

	/**
	 * The rows shown, copied from received on the UI thread in notifyDataSetChanged, so the list
	 * never changes between two notifications.
	 */
	private int[] identifiers = new int[0];
	private String[] values = new String[0];

	/**
	 * @param resource row layout with the text views cockpit_item_name, _value and _unit
	 */
	public AllValuesPagerAdapter(Context context, int resource) {
		this.context = context;
		this.resource = resource;
		names = context.getResources().getStringArray(R.array.happy_blue_data_names);
		metricUnits = context.getResources().getStringArray(R.array.happy_blue_data_unit);
		imperialUnits = context.getResources().getStringArray(R.array.happy_blue_data_unit_murica);
		units = metricUnits;
	}

	/**
	 * Keeps the latest value of an identifier. Safe from any thread; the list shows it after the
	 * next notifyDataSetChanged.
	 */
	public void update(int identifier, String value) {
		synchronized (received) {
			received.put(identifier, value);
		}
	}

	/**
	 * Takes over the values received so far, then redraws. Call on the UI thread.
	 */
	@Override
	public void notifyDataSetChanged() {
		synchronized (received) {
			int size = received.size();
			identifiers = new int[size];
			values = new String[size];
			for (int i = 0; i < size; i++) {
				identifiers[i] = received.keyAt(i);
				values[i] = received.valueAt(i);
			}
		}
		units = HappyPreferences.getUnit(context) == Unit.METRIC ? metricUnits : imperialUnits;
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return identifiers.length;
	}

	@Override
	public String getItem(int position) {
		return values[position];
	}

	@Override
	public long getItemId(int position) {
		return identifiers[position];
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = LayoutInflater.from(context).inflate(resource, parent, false);
		}
		int identifier = identifiers[position];
		// Identifiers without a name (or outside the arrays) show their number and no unit.
		boolean known = identifier >= 0 && identifier < names.length && names[identifier].length() > 0;
		((TextView) row.findViewById(R.id.cockpit_item_name)).setText(known ? names[identifier] : String.valueOf(identifier));
		((TextView) row.findViewById(R.id.cockpit_item_value)).setText(values[position]);
		((TextView) row.findViewById(R.id.cockpit_item_unit)).setText(known && identifier < units.length ? units[identifier] : "");
		return row;
	}
}
