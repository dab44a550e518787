/*
 * Plays the car's lights as a piano: the piano view is handed this activity in init, and addLights
 * and removeLights keep a per-light counter for the 16 lights while mustPlayLight marks each light
 * pressed since the last send. From onResume until onPause, playRunnable snapshots that state
 * every 180 ms and sends it to HappyService, with lights 0–9 as on/off flags and 10–15 as dimmable
 * pairs at 100 or 0. The lights each key plays are stored as JSON in shared preferences per key.
 * The menu toggles a persisted sound flag and an unpersisted edit mode.
 */
package com.dorritec.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.soltalio.dorritec.common.activities.HappyActionBarActivity;
import com.dorritec.DorriTec;
import com.dorritec.Help;
import com.dorritec.R;
import com.dorritec.bluetooth.HappyService;
import com.dorritec.fun.Piano;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Special functions for "fun"-menu
 * 
 */
public class LightPiano extends HappyActionBarActivity{
	public  boolean		sound_off;
	public boolean		editMode;
	Piano				piano;
	DorriTec			dorriTec;
	private String pianoNonDimmableLights;
	
	/**
	 * Per-light press counters; a light stays lit while its counter is above zero, so two held
	 * keys sharing light 3 give a count of 2, and releasing one still leaves it lit.
	 */
	private int[] lights = new int[16];
	

	/**
	 * Set on each press and cleared after every send, so a key pressed and released between two
	 * ticks still lights for one tick.
	 */
	private boolean[] mustPlayLight = new boolean[16];
	private Handler pianoPlayer;
	
	
	/**
	 * The argument needs at least 16 entries; only true entries count, and each one raises its
	 * counter and flags the light.
	 */
	public void addLights(boolean[] lights){
		for(int i=0;i<16;i++){
			if(lights[i] == true){
				mustPlayLight[i]=true;
				this.lights[i]++;
			}
		}
	}
	
	/**
	 * Lowers the counters only; mustPlayLight stays set until the next tick clears it.
	 */
	public void removeLights(boolean[] lights){
		for(int i=0;i<16;i++){
			if(lights[i] == true){
				this.lights[i]--;
			}
		}
	}
	
	/**
	 * Stores every entry of the array in order under "piano_key_<key>", e.g.
	 * {"lights":[true,false,...]}; getLights reads it back.
	 */
	public void setLights(int key, boolean[] lights){
		JSONObject lightObject = new JSONObject();
		JSONArray arrayParams = new JSONArray();
		for(int i = 0; i < lights.length;i++){
			arrayParams.put(lights[i]);
		}
		try {
			lightObject.put("lights", arrayParams);
			Help.getPref().edit().putString("piano_key_"+key, lightObject.toString()).commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * With nothing stored, key must be 0–15 so it can light its own index. A stored array shorter
	 * than 16 throws on the first missing index, and the JSONException is caught, so the entries
	 * already read are kept and the rest stay false.
	 */
	public boolean[] getLights(int key){
		// Will possibly be null if no light settings set for the key
		String lightSetting = Help.getPref().getString("piano_key_"+key, null);
		boolean[] keyLights = new boolean[16];
		if(lightSetting == null){
			//If nothing set, choose the same light as the piano key
			keyLights[key]=true;
		}else{
			try {
				JSONArray storedLights = (new JSONObject(lightSetting)).getJSONArray("lights");
				for(int i=0;i<16;i++){
					keyLights[i]=storedLights.getBoolean(i);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return keyLights;
	}
	
	
	@Override
	public void init() {
		// Paired with sendTesterAway in onStop.
		sendTesterPresent();
		piano.setLightPiano(this);
	}
	@Override
	public void setToolBarId() {
		toolBarId = R.id.include;
		
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_light_piano);
		Toolbar tb = (Toolbar) findViewById(R.id.include);
		tb.setTitle(getTitle().toString());
		setSupportActionBar(tb);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		ViewCompat.setElevation(tb,8*getResources().getDisplayMetrics().density);
		dorriTec = (DorriTec) this.getApplication();
		this.piano = (Piano)findViewById(R.id.dorritec_lightpiano);
		// The sound flag lives in this activity's own preferences, not in the Help.getPref store
		// that holds the key lights.
		this.sound_off =this.getPreferences(MODE_PRIVATE).getBoolean("sound_off", false);
		// Runs on the main thread, so playRunnable and the press handlers do not overlap.
		pianoPlayer = new Handler();
		pianoNonDimmableLights="000000000000"; // The bit string for all non dimmable lights.
	}
	@Override
	public void setFabId() {
		fabId = R.id.fab;;
		
	}
	/*
	 * Activate the menu option
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.light_piano, menu);
		menu.findItem(R.id.sound).setIcon(this.getPreferences(MODE_PRIVATE).getBoolean("sound_off", false)?getResources().getDrawable(R.drawable.ic_sound_off):getResources().getDrawable(R.drawable.ic_sound));
		return super.onCreateOptionsMenu(menu);
	}
	/*
	 * Action to perform when the action bar is clicked
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch(item.getItemId()){
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			result=true;
			break;
		case R.id.sound:
			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			// The new value is saved with commit, so onCreate and onCreateOptionsMenu read it back
			// next time; the icon then shows the state.
			this.sound_off = this.sound_off?false:true;
			if(this.sound_off){
				prefs.edit().putBoolean("sound_off",this.sound_off).commit();
				item.setIcon(getResources().getDrawable(R.drawable.ic_sound_off));
			}else{
				prefs.edit().putBoolean("sound_off",this.sound_off).commit();
				item.setIcon(getResources().getDrawable(R.drawable.ic_sound));
			}
			result=true;
			break;
		case R.id.piano_settings:
			// Not saved, so each new instance starts outside edit mode.
			this.editMode = this.editMode?false:true;
			if(this.editMode){
				item.setIcon(getResources().getDrawable(R.drawable.ic_action_settings_cancel));
			}else{
				item.setIcon(getResources().getDrawable(R.drawable.ic_action_settings));
			}
			result=true;
			break;
		
		default:
			result=super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	public void receive(int Id, String value) {
		   
		
	}

	@Override
	public void onPause() {
		super.onPause();
		// playRunnable posts itself again, so without this the lights would keep being sent while
		// the activity is paused.
		this.pianoPlayer.removeCallbacks(playRunnable);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Restarts the send loop after 250 ms.
		this.pianoPlayer.postDelayed(playRunnable,250);
	}
	@Override
	protected void onStop() {
		super.onStop();
		sendTesterAway();
	}
	private Runnable playRunnable = new Runnable(){

		@Override
		public void run() {
			boolean playLight[] = new boolean[16];
			// The counts are copied so one send works on a single snapshot.
			int[] lightCounts = LightPiano.this.lights.clone();
			for(int i=0;i<16;i++){
				if(lightCounts[i]>0 || LightPiano.this.mustPlayLight[i]){
					playLight[i]=true;
				}
			}
			((HappyService)service).nonDimmableLightRequest(
					playLight[0x1], 
					playLight[0x0], 
					playLight[0x4], 
					playLight[0x2], 
					playLight[0x3], 
					playLight[0x5], 
					playLight[0x6], 
					playLight[0x9], 
					playLight[0x8], 
					playLight[0x7]);
			((HappyService)service).dimmableLowbeam(playLight[0xB]?100:0, playLight[0xA]?100:0);
			((HappyService)service).dimmableDayTimeRunningLigths(playLight[0xD]?100:0, playLight[0xC]?100:0);
			((HappyService)service).dimmableRearLight(playLight[0xF]?100:0, playLight[0xE]?100:0);
			// Clear light flags
			LightPiano.this.mustPlayLight = new boolean[16];
			// Posts itself again every 180 ms; the loop ends only when onPause removes the
			// callback.
			LightPiano.this.pianoPlayer.postDelayed(LightPiano.this.playRunnable, 180);
		}
	};
	@Override
	public void receiveRequested(int Id, String value) {
		
	}

	public String getPianoNonDimmableLights(){
		return this.pianoNonDimmableLights;
	}
	
}
