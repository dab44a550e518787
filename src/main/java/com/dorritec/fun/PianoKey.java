/*
 * Holds one key's hit rectangle, position and light selection, and applies that selection through
 * LightPiano while the key is pressed; press returns false when the key is already down.
 */
package com.dorritec.fun;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;

import com.dorritec.activities.LightPiano;

public class PianoKey {
	private static final String TAG = "PIANOKEY";
	boolean pressed;
	Rect rect;
	int position;
	boolean[] lights = new boolean[16];
	Context context;
	boolean white;
	private LightPiano lightPiano;
	
	
	public PianoKey(Rect rect, int position, LightPiano lightPiano, boolean white) {
		this.rect = rect;
		this.position = position;
		this.context = lightPiano;
		this.white = white;
		this.lightPiano = lightPiano;
		lights = lightPiano.getLights(position);
	}
	
	public Rect getRect() {
		return rect;
	}
	
	public boolean press() {
		if(pressed) return false;
		pressed = true;
		lightPiano.addLights(lights);
		return true;
	}
	
	/**
	 * A release without an earlier press only logs an error and changes no lights.
	 */
	public void release() {
		if(pressed) {
			lightPiano.removeLights(lights);
			pressed = false;
		} else {
			Log.e(TAG, "release without press");
		}
	}
	
}
