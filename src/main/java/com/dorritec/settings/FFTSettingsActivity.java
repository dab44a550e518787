/*
 * Shows a settings screen with a toolbar that navigates up to the parent activity and a
 * RecyclerView filled by LightSelectorAdapter. The toolbar and FAB ids reach
 * HappyActionBarActivity through setToolBarId and setFabId. The receive callbacks and init are
 * empty, so this screen does not react to incoming messages.
 */
package com.dorritec.settings;

import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.soltalio.dorritec.common.activities.HappyActionBarActivity;
import com.dorritec.R;
import com.dorritec.activities.adapter.LightSelectorAdapter;

public class FFTSettingsActivity extends HappyActionBarActivity {

    @Override
    public void setToolBarId() {
	// Referenzieren auf toolbar
	toolBarId = R.id.include;
    }

    @Override
    public void setFabId() {
	// Referenzieren auf fab button
	fabId = R.id.fab;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_fftsettings);

	Toolbar toolBar = (Toolbar) findViewById(R.id.include);
	toolBar.setTitle(getTitle().toString());
	setSupportActionBar(toolBar);

	if (getSupportActionBar() != null) {
	    getSupportActionBar().setHomeButtonEnabled(true);
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	// Elevation is 8 dp multiplied by the display density to get pixels; for example, a density of
	// 2 gives 16.
	ViewCompat.setElevation(toolBar,
		8 * getResources().getDisplayMetrics().density);

	// The navigation icon goes up to the parent activity within the same task.
	toolBar.setNavigationOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View view) {
		NavUtils.navigateUpFromSameTask(FFTSettingsActivity.this);
	    }
	});

	RecyclerView lightList = (RecyclerView) findViewById(R.id.light_list_view);
	lightList.setAdapter(new LightSelectorAdapter(this));
	lightList.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    public void receive(int id, String text) {
    }

    @Override
    public void receiveRequested(int id, String value) {

    }

    @Override
    public void init() {

    }

}
