/*
 * Gives an ImageView pressed-state feedback through a touch listener that every constructor
 * installs. The image is tinted with the theme colour while pressed and tinted white again on
 * release or cancel. performClick is called only when the finger lifts without ever leaving the
 * view's bounds.
 */
package com.dorritec.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.soltalio.dorritec.common.util.Design;

public class HappyImageView extends ImageView {

	public HappyImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setOnTouchListener(new OnTouchListener());
	}

	public HappyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setOnTouchListener(new OnTouchListener());
	}

	public HappyImageView(Context context) {
		super(context);
		this.setOnTouchListener(new OnTouchListener());
	}

	private class OnTouchListener implements View.OnTouchListener {

		private boolean out;
		private Rect rect;
		/**
		 * Blue remains only in edit mode, where Design is not queried.
		 */
		private int color = Color.BLUE;

		public OnTouchListener() {
			if (!HappyImageView.this.isInEditMode()) {
				this.color = Design.getColor(HappyImageView.this.getContext());
			}
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Passing false leaves the parent free to intercept the gesture, for example to
			// scroll.
			v.getParent().requestDisallowInterceptTouchEvent(false);
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				this.out = false;
				// The bounds are in parent coordinates, so the move check below adds left and top
				// to the view-relative event coordinates.
				this.rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
				HappyImageView.this.setColorFilter(this.color, PorterDuff.Mode.SRC_ATOP);
				break;
			case MotionEvent.ACTION_MOVE:
				if (!this.rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY()) && !this.out) {
					HappyImageView.this.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
					// Once out, the press stays cancelled even if the finger comes back, so
					// release gives no click.
					this.out = true;
				}
				break;
			case MotionEvent.ACTION_UP:
				if (!this.out) {
					HappyImageView.this.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
					HappyImageView.this.performClick();
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				// A parent that takes over the gesture (to scroll) ends the press without a click.
				HappyImageView.this.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
				break;
			}
			// Consuming every event means ordinary click listeners fire only through the
			// performClick call above.
			return true;
		}
	}
}
