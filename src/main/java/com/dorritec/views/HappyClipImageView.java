/*
 * Draws a horizontal bar filled from the left with a dark-to-light gradient in the theme colours,
 * its clipped width showing a reading as a share of a range. setRange must be called before
 * update, which turns the absolute reading into a clip level from 0 to 10000. The bar then
 * animates toward that level in ten steps posted on a Handler, first snapping any unfinished
 * animation to its target.
 */
package com.dorritec.views;

import android.content.Context;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;

import com.soltalio.dorritec.common.util.Design;

public class HappyClipImageView extends ImageView {

	private ClipDrawable clipDrawable;
	private double range;
	private int step;
	private int newPos;
	private int oldPos = 0;
	private double oldValue = 0;
	private Handler handler;
	// Moves the clip level by one step every 25 ms until it reaches oldPos
	private Runnable runnable = new Runnable() {

		@Override
		public void run() {
			int newLevel = clipDrawable.getLevel() + step;
			clipDrawable.setLevel(newLevel);
			if (newLevel != oldPos) {
				handler.postDelayed(this, 25);
			}
		}
	};

	public HappyClipImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The Handler binds to the looper of the thread that constructs the view, and the runnable
		// runs there.
		this.handler = new Handler();
		this.init(context);
	}

	private void init(Context context) {
		GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] { Design.getColorDarker(context), Design.getColor(context),
				Design.getColorLighter(context) });
		clipDrawable = new ClipDrawable(drawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
		this.setImageDrawable(clipDrawable);
		clipDrawable.setLevel(0);
	}

	public void update(double value) {
		if (value != this.oldValue) {
			value = Math.abs(value);
			this.handler.removeCallbacks(runnable);
			this.clipDrawable.setLevel(this.oldPos);
			this.oldValue = value;
			// For example, range 250 and value 125 give 0.5 and newPos 5000; negative readings
			// fill the bar like positive ones.
			double percentage = value / this.range;
			if (percentage < 0.0001) {
				percentage = 0;
			} else if (percentage > 1) {
				percentage = 1;
			}
			this.newPos = ((int) (percentage * 10000));
			this.updateClipDrawable();
		}
	}

	public void setRange(double minValue, double maxValue) {
		// The range is the larger absolute bound, e.g. bounds -40 and 30 give 40.
		this.range = (Math.abs(maxValue) > Math.abs(minValue)) ? Math.abs(maxValue) : Math.abs(minValue);
	}

	private void updateClipDrawable() {
		int diff = this.newPos - this.oldPos;
		// Integer division drops the remainder, and oldPos moves exactly ten steps so the
		// runnable's stop check matches: from 0 toward 5005 the step is 500 and the bar ends at
		// 5000, while a change under 10 gives step 0 and one unchanged tick.
		this.step = diff / 10;
		this.oldPos = this.oldPos + this.step * 10;
		this.handler.post(runnable);
	}
}
