package com.dorritec.activities;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;

import com.dorritec.R;

/**
 * Tells that a new module firmware is available; the notice can be switched off for good.
 */
public class DialogActivity extends Activity {

	private CheckBox dontShowAgain;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dialog);
		dontShowAgain = (CheckBox) findViewById(R.id.dialog_dont_show_again);
	}

	/**
	 * OK button: remembers "don't show again" when checked, read by SettingsAPP.
	 */
	public void onOk(View v) {
		if (dontShowAgain.isChecked()) {
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putBoolean(getString(R.string.dont_show_update_info_again), true).commit();
		}
		finish();
	}
}
