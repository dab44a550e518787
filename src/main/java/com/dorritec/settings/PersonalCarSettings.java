/*
 * Lets the user enter eight hex values, shows them joined as a preview, and sends them in decimal
 * form when write is called. Every text change rebuilds both strings in actualiesiereSendString,
 * so sendToCar is current when write passes it to the inherited service. init and onPause send
 * messages that differ only in the value "0" or "1". A reply with id 501 is shown in answerText.
 */
package com.dorritec.settings;

import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.soltalio.dorritec.common.activities.HappyActionBarActivity;
import com.soltalio.dorritec.common.data.DorriTecSendMessage;
import com.dorritec.R;

import java.util.Locale;

public class PersonalCarSettings extends HappyActionBarActivity {
	
	private EditText[] texte;
	private TextView sendText; 
	private TextView answerText;
	private String send = "";
	private String sendToCar;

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
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
	        case android.R.id.home:
	            NavUtils.navigateUpFromSameTask(this);
	            break;
		}
	    return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personla_car_settings);


		sendText = (TextView) findViewById(R.id.sendText);
		answerText = (TextView) findViewById(R.id.car_personal__settings_answer);

		texte = new EditText[8];
		texte[0] = (EditText) findViewById(R.id.editText1);
		texte[1] = (EditText) findViewById(R.id.editText2);
		texte[2] = (EditText) findViewById(R.id.editText3);
		texte[3] = (EditText) findViewById(R.id.editText4);
		texte[4] = (EditText) findViewById(R.id.editText5);
		texte[5] = (EditText) findViewById(R.id.editText6);
		texte[6] = (EditText) findViewById(R.id.editText7);
		texte[7] = (EditText) findViewById(R.id.editText8);
		// Called once before the listeners are added, so the preview and sendToCar exist even if
		// the user never types.
		actualiesiereSendString();
		for (EditText editText : texte) {
			editText.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					actualiesiereSendString();
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					
				}
			});
		}
	}
	/**
	 * An empty field counts as "00" and a single digit gets a leading 0; each value is parsed as
	 * hex and written as three decimal digits. For example, "A", "", "1F" give send "0A-00-1F" and
	 * sendToCar "010-000-031". Text that is not hex makes parseInt throw a NumberFormatException.
	 */
	private void actualiesiereSendString() {
		send = "";
		sendToCar = "";
		String edit = "";
 		for (EditText editText : texte) {
 			edit = editText.getText().toString();
 			if(edit.length() < 1) {
 				edit = "00";
 			} else if (edit.length() < 2) {
 				edit = "0" + edit;
 			}
			send += edit + "-";
 			sendToCar += String.format(Locale.US, "%03d", Integer.parseInt(edit, 16)) + "-";
		}
		// With eight fields there is always a trailing dash to strip.
		send = send.substring(0, send.length()-1);
		sendToCar = sendToCar.substring(0, sendToCar.length()-1);
		sendText.setText(send);
	}

	@Override
	public void receive(int id, String text) {
		
	}
	
	@Override
	public void receiveRequested(final int id, final String value) {
		Log.d("HappyActionBarActivity", "id: " + id + "\nvalue: " + value);
		// runOnUiThread makes the TextView change happen on the UI thread, whatever thread
		// delivered the reply.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(id == 501) {
					answerText.setText(value);
				}
			}
		});
	}
	public void write(View view) {
		service.send("I-05-01|" + sendToCar + "|E");
		Log.d("HappyActionBarActivity", "I-05-01|" + sendToCar + "|E");
	}
	
	@Override
	public void onPause() {
		// The message is sent before super.onPause, while the activity is still active.
		send(new DorriTecSendMessage(1, 0, "1"));
		super.onPause();
	}
  
	@Override
	public void init() {
		send(new DorriTecSendMessage(1, 0, "0"));
	}

}
