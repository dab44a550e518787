/*
 * Shows the main menu as a grid of six entries, each an icon and a label taken from a table in
 * MyArrayAdapter. A tap on an entry passes the label's string id to menueClick, which opens the
 * matching activity. The options menu opens the settings screens and, only when the speech
 * recognition preference is on, offers an item that turns on speech recognition in HappyService.
 * init sends one message through the base activity.
 */
package com.dorritec.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.soltalio.dorritec.common.activities.HappyActionBarActivity;
import com.soltalio.dorritec.common.util.Unit;
import com.dorritec.HappyPreferences;
import com.dorritec.Help;
import com.dorritec.R;
import com.dorritec.bluetooth.HappyService;
import com.dorritec.settings.SettingsAPP;
import com.dorritec.settings.SettingsBluetooth;
import com.dorritec.settings.SettingsCar;
import com.dorritec.settings.SettingsHls;
import com.dorritec.settings.SettingsSpeech;

/**
 * This is the main menue
 * 
 */
public class MainMenu extends HappyActionBarActivity {
	public static final String TAG = "MainMenu";

	@Override
	public void init() {
		send(1, 0, "1");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_menue);
		Toolbar tb = (Toolbar) findViewById(R.id.include);
		if (tb != null) {
			tb.setLogo(R.drawable.logo_land);
			ViewCompat.setElevation(tb, (getResources().getDisplayMetrics().density) * 8);
			setSupportActionBar(tb);
			if (getSupportActionBar() != null) {
				getSupportActionBar().setDisplayShowTitleEnabled(false);
			}
		}

		GridView gridView = (GridView) findViewById(R.id.gridView);
		final MyArrayAdapter myArrayAdapter = new MyArrayAdapter(this, 0);
		if (gridView != null) {
			gridView.setAdapter(myArrayAdapter);

			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The position indexes the same table the adapter draws, so the cell shown and
					// the action taken always agree.
					menueClick(myArrayAdapter.menue[position][0]);
				}
			});
		}

	}

	/**
	 * does the functionallity after clicking the menue buttons
	 * 
	 * @param labelId string resource id of the clicked menue entry
	 */
	private void menueClick(int labelId) {
		// The label's string resource id doubles as the action key; an id with no case here does
		// nothing.
		switch (labelId) {
			case R.string.cockpit:
				Intent cockpit = new Intent(this, Cockpit.class);
				startActivity(cockpit);
				break;
			case R.string.control:
				Intent control = new Intent(this, Control.class);
				startActivity(control);
				break;
			case R.string.extras:
				Intent extras = new Intent(this, SettingsHls.class);
				startActivity(extras);

				break;

			case R.string.fun:
				Intent fun = new Intent(this, Fun.class);
				startActivity(fun);

				break;

			case R.string.track_activity_title:
				Unit unit = HappyPreferences.getUnit(this);
				Intent track = null;
				// Metric units open TrackActivity; any other unit opens MuricaTrackActivity.
				if (unit == Unit.METRIC) {
					track = new Intent(this, TrackActivity.class);
				} else {
					track = new Intent(this, MuricaTrackActivity.class);
				}
				startActivity(track);
				break;

			case R.string.maintenance:
				Intent maintenance = new Intent(this, Maintenance.class);
				startActivity(maintenance);
				break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_menue, menu);

		MenuItem item = menu.findItem(R.id.action_speech_regocnition);
		// The item is hidden unless the speech recognition preference is true; it defaults to
		// false when unset.
		if (item != null)
			item.setVisible(Help.getPref().getBoolean(getString(R.string.setting_speech_recognition), false));

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Starts true so each handled item reports the click as consumed; only the default case
		// defers to the base class.
		boolean result = true;
		switch (item.getItemId()) {
			case R.id.action_speech_regocnition:
				// Does nothing while no service is bound.
				if (service != null)
					((HappyService) service).enableSpeechRecognition();
				break;
			case R.id.action_app_settings:
				startActivity(new Intent(this, SettingsAPP.class));
				break;
			case R.id.action_carsettings:
				startActivity(new Intent(this, SettingsCar.class));
				break;
			case R.id.action_bluetooth:
				startActivity(new Intent(this, SettingsBluetooth.class));
				break;
			case R.id.action_speech:
				startActivity(new Intent(this, SettingsSpeech.class));
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	@Override
	public void setToolBarId() {
		toolBarId = R.id.include;
	}

	@Override
	public void receive(int Id, String value) {

	}

	@Override
	public void receiveRequested(int Id, String value) {

	}

	@Override
	public void setFabId() {
		fabId = R.id.fab;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refresh the menu so the speech recognition item follows the current setting
		supportInvalidateOptionsMenu();
	}

	/**
	 * This class defines what happens in each cell in the menue Each cell has a text and a image
	 */
	class MyArrayAdapter extends ArrayAdapter<String> {
		/**
		 * Column 0 is the label string id, also used as the menueClick key; column 1 is the icon
		 * drawable id. Row order is the grid order.
		 */
		int[][] menue = new int[][] { { R.string.cockpit, R.drawable.ic_tacho },
									 { R.string.control, R.drawable.ic_key }, { R.string.track_activity_title, R.drawable.ic_strecke },
									 { R.string.fun, R.drawable.ic_kalvier },
									 { R.string.maintenance, R.drawable.ic_maintenance },
									 { R.string.extras, R.drawable.ic_toggle_star_outline } };

		/**
		 * The resource id 0 is never inflated, because getView is overridden.
		 */
		public MyArrayAdapter(Context context, int resource) {
			super(context, resource);
		}

		@Override
		public int getCount() {
			// The base list is empty, so the cell count comes from the table instead: six.
			return menue.length;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// A new cell is inflated only when there is no view to reuse; its views are looked up
			// once and kept in a ViewHolder tag.
			if (convertView == null) {
				LayoutInflater inflater = getLayoutInflater();
				convertView = inflater.inflate(R.layout.menue_grid_item, parent, false);

				holder = new ViewHolder();
				holder.image = (ImageView) convertView.findViewById(R.id.grid_item_imageView);
				holder.text = (TextView) convertView.findViewById(R.id.grid_item_textView);

				convertView.setTag(holder);
			} else {

				holder = (ViewHolder) convertView.getTag();
			}

			// Reused cells are always rebound here, so a recycled view never keeps an old icon or
			// label.
			holder.image.setImageDrawable(getContext().getResources().getDrawable(menue[position][1]));
			holder.text.setText(menue[position][0]);

			return convertView;
		}

		class ViewHolder {
			TextView text;
			ImageView image;
		}
	}
}
