/*
 * Lets the user type a code, sends it as a custom request through send, and shows the reply in the
 * answer text when receiveRequested gets identifier 600. The toolbar serves as the action bar,
 * with an up button that returns to the parent activity.
 */
package com.dorritec.activities;

import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.soltalio.dorritec.common.activities.HappyActionBarActivity;
import com.dorritec.DorriTec;
import com.dorritec.R;

public class PidActivity extends HappyActionBarActivity {

	private DorriTec dorriTec;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pid_reader);

        Toolbar toolBar = (Toolbar) findViewById(R.id.include);
        toolBar.setTitle(getTitle().toString());

        setSupportActionBar(toolBar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final int elevation = 8;
        // Elevation is given in dp and converted to pixels with the display density, e.g. 8 × 2.0
        // = 16 px.
        ViewCompat.setElevation(toolBar, elevation * getResources().getDisplayMetrics().density);

        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavUtils.navigateUpFromSameTask(PidActivity.this);
            }
        });

		dorriTec = (DorriTec) getApplication();
	}

    @Override
    public void setToolBarId() {
        toolBarId = R.id.include;
    }

    @Override
    public void setFabId() {
        fabId = R.id.fab;
    }

    @Override
	public void init() {

	}

	@Override
	public void receiveRequested(int identifier, final String value) {
		switch (identifier) {
		// answer to a custom PID request
		case 600:
			runOnUiThread(new Runnable() {
				public void run() {
					TextView tv = (TextView) findViewById(R.id.pid_answer);
					// The reply value is appended to the localized answer label.
					tv.setText(getResources().getString(R.string.answer) + value);
				}
			});
			break;
		}
	}

	@Override
	public void receive(int identifier, String value) {
	}
	
	public void readPid(View v) {
		EditText et = (EditText) findViewById(R.id.pid_input);
		
		String message = "";
		if(et.getText() != null) {
			message = et.getText().toString();
		}
		
		// Left-pads the input with zeros to at least four characters: "C" becomes "000C" and empty
		// input becomes "0000". Longer input is sent unchanged.
		while(true) {
			if(message.length() < 4) {
				message = "0" + message;
			} else {
				break;
			}
		}
		
		send(6, 0, "7E0-" + message);
	}

}
