/*
 * Draws a one-octave keyboard of seven white and five black keys, plays a sound for each touched
 * key and switches lights through LightPiano. The constructor loads twelve sounds into a SoundPool
 * and records the view size after the first layout. draw scales the key bitmaps and rebuilds the
 * PianoKey objects with their hit rectangles. onTouchEvent routes each pointer to pianoEvent,
 * which records in heldKeys the key each finger holds. In edit mode a touched key opens a dialog
 * that picks the lights for its position instead of being pressed.
 */
package com.dorritec.fun;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.SoundPool;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import com.dorritec.R;
import com.dorritec.activities.LightPiano;

public class Piano extends View {


	Paint paint;

	int viewWidth;
	int viewHeight;

	public PianoKey[] whiteKeys;
	public PianoKey[] blackKeys;
	/**
	 * Indexed by pointer id: the key that finger currently holds, or null if it holds none.
	 */
	PianoKey[] heldKeys = new PianoKey[25];
	boolean[] hit = new boolean[25];
	SoundPool sounds;
	Bitmap whiteKey;
	Bitmap blackKey;
	Context context;
	/**
	 * Sound ids returned by SoundPool.load; whiteKeySound and blackKeySound pick from them by key
	 * index.
	 */
	int c,d,e,f,g,h,a,cis,dis,fis,gis,ais;
	private LightPiano lightPiano;
	
	public Piano(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		paint = new Paint();
		// Up to 25 sounds can play at once; the heldKeys and hit arrays below also have 25 slots.
		sounds = new SoundPool(25, AudioManager.STREAM_MUSIC, 0);
		c = sounds.load(context, R.raw.c, 1);
		d = sounds.load(context, R.raw.d, 1);
		e = sounds.load(context, R.raw.e, 1);
		f = sounds.load(context, R.raw.f, 1);
		g = sounds.load(context, R.raw.g, 1);
		h = sounds.load(context, R.raw.h, 1);
		a = sounds.load(context, R.raw.a, 1);
		cis = sounds.load(context, R.raw.cis, 1);
		dis = sounds.load(context, R.raw.dis, 1);
		fis = sounds.load(context, R.raw.fis, 1);
		gis = sounds.load(context, R.raw.gis, 1);
		ais = sounds.load(context, R.raw.ais, 1);
		ViewTreeObserver viewTreeObserver = getViewTreeObserver();
		if (viewTreeObserver.isAlive()) {
		    viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		        @Override
		        public void onGlobalLayout() {
		            // The listener removes itself, so the size is read only once after the first
		            // layout and later size changes are not picked up.
		            getViewTreeObserver().removeGlobalOnLayoutListener(this);
		            viewWidth = getWidth();
		            viewHeight = getHeight();
		        }
		    });
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		sounds.release();
	}
	
	/**
	 * Readable label for a masked touch action; actions not listed give an empty string.
	 */
	public static String actionToString(int action) {
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                return "Down";
            case MotionEvent.ACTION_MOVE:
                return "Move";
            case MotionEvent.ACTION_POINTER_DOWN:
                return "Pointer Down";
            case MotionEvent.ACTION_UP:
                return "Up";
            case MotionEvent.ACTION_POINTER_UP:
                return "Pointer Up";
            case MotionEvent.ACTION_OUTSIDE:
                return "Outside";
            case MotionEvent.ACTION_CANCEL:
                return "Cancel";
        }
        return "";
    }
	
	@Override
	public void draw(Canvas canvas) {
		// Worked example: for a 700x600 view, white keys are 100 wide and 600 high, and black keys
		// are 66 wide and 400 high.
		final int white_width = viewWidth / 7;
		final int white_height = viewHeight;
		final int black_width = white_width * 2 / 3;
		final int black_height = white_height * 2 / 3;
		// Bitmaps are decoded and scaled only on the first draw, using the sizes from that pass.
		if (whiteKey == null) {
			this.whiteKey = BitmapFactory.decodeResource(getResources(), R.drawable.whitekey);
			this.whiteKey = Bitmap.createScaledBitmap(whiteKey, white_width, white_height, true);
		}
		if (blackKey == null) {
			this.blackKey = BitmapFactory.decodeResource(getResources(), R.drawable.blackkey);
			this.blackKey = Bitmap.createScaledBitmap(blackKey, black_width, black_height, true);
		}
		// position numbers the keys 0-6 for white and 7-11 for black. getPianoKey and the light
		// settings rely on this numbering.
		int keyIndex = 0;
		int position = 0;
		// Fresh arrays on every draw; onTouchEvent ignores touches until the first draw has filled
		// them.
		whiteKeys = new PianoKey[7];
		blackKeys = new PianoKey[5];
		for(int i=0; i<7; i++) {
			canvas.drawBitmap(whiteKey, i*white_width, 0, paint);
			whiteKeys[keyIndex++] = new PianoKey(new Rect(i*white_width, i, (i+1)*white_width, white_height), position++, lightPiano, true);
		}
		keyIndex = 0;
		// Black keys sit centred on the boundaries between white keys. In the range 1 to 6 only i
		// == 3 is skipped, so boundaries 1, 2, 4, 5 and 6 get keys, exactly filling the five slots
		// of blackKeys.
		for(int i=1; i<7; i++) {
			if (!(i == 3 || i == 7 || i == 10 || i == 14)) {
				canvas.drawBitmap(blackKey, i*white_width-black_width/2, 0, paint);
				blackKeys[keyIndex++] = new PianoKey(new Rect(i*white_width-black_width/2,keyIndex,i*white_width+black_width/2, black_height), position++, lightPiano, false);
			}
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false before the first draw leaves the gesture unconsumed.
		if (blackKeys == null || whiteKeys == null) return false;
		
		// For POINTER_DOWN and POINTER_UP, the action index points at the finger that changed, not
		// at the first finger.
		final int action = MotionEventCompat.getActionMasked(event);
	    final int index = MotionEventCompat.getActionIndex(event);
	    final int xPos = (int)MotionEventCompat.getX(event, index);
	    final int yPos = (int)MotionEventCompat.getY(event, index);
	    int fingernm = MotionEventCompat.getPointerId(event, index);
	    
		switch(action) {
		case MotionEvent.ACTION_DOWN:
			pianoEvent(xPos, yPos, fingernm);
			break;
		case MotionEvent.ACTION_MOVE:
			// A MOVE event carries every pointer, so each one is checked for sliding onto a new
			// key. In edit mode this is skipped, so dragging does not open further dialogs.
			for (int unten=0; unten < event.getPointerCount(); unten++) {
				fingernm = MotionEventCompat.getPointerId(event, unten);
				int xunten = (int)MotionEventCompat.getX(event, unten);
				int yunten = (int)MotionEventCompat.getY(event, unten);
				if (!lightPiano.editMode)pianoEvent(xunten, yunten, fingernm);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (heldKeys[fingernm] != null) {
				heldKeys[fingernm].release();
				heldKeys[fingernm] = null;
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			pianoEvent(xPos, yPos, fingernm);
			break;
		case MotionEvent.ACTION_POINTER_UP:
			if (heldKeys[fingernm] != null) {
				heldKeys[fingernm].release();
				heldKeys[fingernm] = null;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			// The gesture was taken away: every finger lets go of its key.
			for (int i = 0; i < heldKeys.length; i++) {
				if (heldKeys[i] != null) {
					heldKeys[i].release();
					heldKeys[i] = null;
				}
			}
			break;
		}
		
		return true;
	}
	
	/**
	 * Black keys are tested first because their rectangles overlay the top of the white keys, so a
	 * point over both belongs to the black key. Staying on the same key does nothing, and moving
	 * to another key releases the old one first. A point on no key leaves the held key as it is.
	 */
	private void pianoEvent(int xunten, int yunten, int fingernm) {
		for (int i = 0; i < blackKeys.length; i++) {
			if (blackKeys[i].getRect().contains(xunten, yunten)) {
				if (heldKeys[fingernm] != blackKeys[i]) {
					if (heldKeys[fingernm] != null) {
						heldKeys[fingernm].release();
						heldKeys[fingernm] = null;
					}
					// In edit mode the key sounds and opens the light chooser but is never
					// pressed, so heldKeys stays empty for this finger.
					if (lightPiano.editMode) {
						// SoundPool.play arguments: volume 0.8 on both channels, priority 0, no
						// loop, normal rate.
						if (!lightPiano.sound_off) sounds.play(blackKeySound(i), 0.8f, 0.8f, 0, 0, 1);
						createLightChooserDialg(blackKeys[i].position);
					} else {
						// press returns false if the key is already down, for example under
						// another finger; then no sound plays and this finger records nothing.
						if (blackKeys[i].press()) {
							if (!lightPiano.sound_off) sounds.play(blackKeySound(i), 0.8f, 0.8f, 0, 0, 1);
							heldKeys[fingernm] = blackKeys[i];
						}
					}
				}
				return;
			}
		}
		for (int i = 0; i < whiteKeys.length; i++) {
			if (whiteKeys[i].getRect().contains(xunten, yunten)) {
				if (heldKeys[fingernm] != whiteKeys[i]) {
					if (heldKeys[fingernm] != null) {
						heldKeys[fingernm].release();
						heldKeys[fingernm] = null;
					}
					if (lightPiano.editMode) {
						if (!lightPiano.sound_off) sounds.play(whiteKeySound(i), 0.8f, 0.8f, 0, 0, 1);
						createLightChooserDialg(whiteKeys[i].position);
					} else {
						if (whiteKeys[i].press()) {
							if (!lightPiano.sound_off) sounds.play(whiteKeySound(i), 0.8f, 0.8f, 0, 0, 1);
							heldKeys[fingernm] = whiteKeys[i];
						}
					}
				}
				return;
			}
		}
	}
	
	/**
	 * Maps a position back to its key: 0-6 are white keys, 7-11 are black keys, and any other
	 * value gives null.
	 */
	private PianoKey getPianoKey(int position){
		PianoKey pianoKey = null;
		switch(position) {
		case 0:
			pianoKey = whiteKeys[0];
			break;
		case 1:
			pianoKey = whiteKeys[1];
			break;
		case 2:
			pianoKey = whiteKeys[2];
			break;
		case 3:
			pianoKey = whiteKeys[3];
			break;
		case 4:
			pianoKey = whiteKeys[4];
			break;
		case 5:
			pianoKey= whiteKeys[5];
			break;
		case 6:
			pianoKey = whiteKeys[6];
			break;
		case 7:
			pianoKey = blackKeys[0];
			break;
		case 8:
			pianoKey = blackKeys[1];
			break;
		case 9:
			pianoKey = blackKeys[2];
			break;
		case 10:
			pianoKey = blackKeys[3];
			break;
		case 11:
			pianoKey = blackKeys[4];
			break;
		}
		return  pianoKey;
	}
	
	private void createLightChooserDialg(final int position) {
		lightPiano.setLights(position, lightPiano.getLights(position));
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		String[] possible_lights =  getResources().getStringArray(R.array.possible_lights_wo_license_plate);
		builder.setTitle(R.string.choose_ligths)
		.setMultiChoiceItems(possible_lights, lightPiano.getLights(position), new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				// Toggles one entry, stores it, and gives the key the updated array so its next
				// press uses the new choice.
				boolean[] lights = lightPiano.getLights(position);
				lights[which] = isChecked;
				lightPiano.setLights(position, lights);
				getPianoKey(position).lights = lights;
			}
		})
	       .create().show();
	}
	
	/**
	 * Maps white index 0-6 to c, d, e, f, g, a, h in that order; an index out of range falls back
	 * to c.
	 */
	public int whiteKeySound(int i){
		int soundId = c;
		
		switch(i){
		case 0:
			soundId = c;
			break;
		case 1: 
			soundId = d;
			break;
		case 2:
			soundId = e;
			break;
		case 3:
			soundId = f;
			break;
		case 4:
			soundId = g;
			break;
		case 5:
			soundId = a;
			break;
		case 6:
			soundId = h;
			break;
		}
		return soundId;
	}
	
	/**
	 * Maps black index 0-4 to cis, dis, fis, gis, ais; an index out of range falls back to cis.
	 */
	public int blackKeySound(int i){
		int soundId = cis;
		
		switch(i){
		case 0:
			soundId = cis;
			break;
		case 1: 
			soundId = dis;
			break;
		case 2:
			soundId = fis;
			break;
		case 3:
			soundId = gis;
			break;
		case 4:
			soundId = ais;
			break;
		}
		return soundId;
	}

	/**
	 * Must be set before the first draw, because draw passes it to every PianoKey constructor,
	 * which reads the lights from it; pianoEvent also reads editMode and sound_off from it.
	 */
	public void setLightPiano(LightPiano lightPiano) {
		this.lightPiano = lightPiano;
	}
}
