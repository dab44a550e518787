/*
 * Touch handler for a button-like view that calls methods on an Activity by reflection: actionDown
 * on press and actionUp on release, each given pos as its only argument. On press it records the
 * view's bounds in parent coordinates, and moves mark the gesture as out while the finger is
 * outside them. A release while out skips actionUp, and every event is consumed.
 */
package com.dorritec.activities.listener;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

import java.lang.reflect.Method;

public class DorriTecOnTouchListener implements OnTouchListener {
	Method actionUp;
	Method actionDown;
	Activity activity;
	View view;
	int color;
	int pos;
	private Rect rect;
	private boolean out;
	boolean stayColored;
	
	public DorriTecOnTouchListener(View view, int color, Method actionDown,
			Method actionUp, Activity activity, int pos, boolean stayColored) {
		super();
		this.view = view;
		this.color = color;
		this.actionDown = actionDown;
		this.actionUp = actionUp;
		this.activity = activity;
		this.pos = pos;
		this.stayColored = stayColored;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			v.setPressed(true);
			v.getParent().requestDisallowInterceptTouchEvent(true);
			try {
				if(actionDown != null){
					// The Method must be callable on activity with one int argument; any failure,
					// including an exception thrown inside it, is printed and otherwise ignored.
					actionDown.invoke(activity, pos);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			out = false;
			rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
			break;
		case MotionEvent.ACTION_UP:
			v.getParent().requestDisallowInterceptTouchEvent(false);
			if(!out){
				if (stayColored) {
					v.invalidate();
				}
				try {
					if(actionUp != null){
						actionUp.invoke(activity, pos);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			v.setPressed(false);
			break;
		case MotionEvent.ACTION_MOVE:
			if (pos<=99) {
				// getX and getY are relative to the view, so adding getLeft and getTop puts the
				// point in rect's parent coordinates. Only pos values up to 99 are tracked; for
				// higher ones out stays false, and release always calls actionUp.
				if(!rect.contains(v.getLeft()+(int)event.getX(), v.getTop()+(int)event.getY()) && !out){
					out = true;
				}
				else if(rect.contains(v.getLeft()+(int)event.getX(), v.getTop()+(int)event.getY()) && out){
					out = false;
				}
			}
			break;
		default:
			break;
		}
		return true;
	}

}
