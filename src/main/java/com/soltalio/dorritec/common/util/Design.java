/*
 * Static helpers that read the chosen colors and theme from the default shared preferences and
 * build tinted drawables and darker or lighter shades from them. getColor falls back to opaque
 * blue and getSpeedometerPointerColor to opaque red when their keys are unset. getColorDarker,
 * getColorLighter, getColorDrawable and getStateListDrawable all start from getColor, so changing
 * the stored "color" changes them together.
 */
package com.soltalio.dorritec.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.preference.PreferenceManager;
import android.util.StateSet;

import com.soltalio.dorritec.common.R;

/**
 * Design class
 * colorful interface
 */
public class Design {

	/**
	 * 
	 * @param resID the Drawable ID
	 * @param color the color
	 * @return Drawable
	 */
	public static Drawable getColoredDrawable(Context c, int resID, int color) {
		// The tint is set on the drawable returned from the resources; SRC_ATOP paints the color
		// only over its non-transparent pixels.
		Drawable d = c.getResources().getDrawable(resID);
		
		d.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		return d;
	}

	/**
	 * 
	 * @param c context
	 * @return int color
	 */
	public static int getColor(Context c) {
		// getPref is called twice here; when "color" is unset the result is opaque blue,
		// 0xFF0000FF.
		return getPref(c) != null ? getPref(c).getInt("color",
				Color.argb(255, 0, 0, 255)) : Color.argb(255, 0, 0, 255);
	}

	/**
	 * get the color of Speedometers
	 */
    public static int getSpeedometerPointerColor(Context c) {
        // When "SpeedometerColor" is unset the pointer is opaque red.
        return getPref(c) != null ? getPref(c).getInt("SpeedometerColor",
                Color.argb(255, 255, 0, 0)) : Color.argb(255, 255, 0, 0);
    }
	
	public static int getColorDarker(Context c) {
		int color = getColor(c);

		return darkenColor(color);
	}

	/**
	 * @return a lighter color
	 */
	public static int getColorLighter(Context c) {
		int color = getColor(c);

		return lightenColor(color);
	}

	public static int darkenColor(int clr) {
		int a = Color.alpha(clr);
		int r = Color.red(clr);
		int g = Color.green(clr);
		int b = Color.blue(clr);

		// Each channel drops to 30 percent with alpha kept, so 200 becomes 60; the 255 cap never
		// applies, since the most is 76.
		r = (int) Math.min(255, r * 0.3);
		g = (int) Math.min(255, g * 0.3);
		b = (int) Math.min(255, b * 0.3);

		return Color.argb(a, r, g, b);
	}

	/**
	 * Adds 63.75 to each channel and truncates: 0 becomes 63, and 220 gives 283.75, which is
	 * capped at 255.
	 */
	public static int lightenColor(int clr) {
		int a = Color.alpha(clr);
		int r = Color.red(clr);
		int g = Color.green(clr);
		int b = Color.blue(clr);

		// add a quarter of the full channel range
		r = (int) Math.min(255, r + (255 * 0.25));
		g = (int) Math.min(255, g + (255 * 0.25));
		b = (int) Math.min(255, b + (255 * 0.25));

		return Color.argb(a, r, g, b);
	}

	/**
	 * @return preference
	 */
	public static SharedPreferences getPref(Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c);
	}

	/**
	 * @return ColorDrawable of the selected color
	 */
	public static Drawable getColorDrawable(Context c) {
		return new ColorDrawable(getColor(c));
	}

	/**
	 * @return {@link StateListDrawable} with the selected color
	 */
	public static StateListDrawable getStateListDrawable(Context c) {

		StateListDrawable selectionDrawable = new StateListDrawable();

		// The pressed state shows the darker color.
		selectionDrawable.addState(new int[] { android.R.attr.state_pressed },
				new ColorDrawable(getColorDarker(c)));
		// The darker tint covers every state; with SRC_ATOP the transparent default stays
		// transparent.
		selectionDrawable.setColorFilter(getColorDarker(c), PorterDuff.Mode.SRC_ATOP);
		// WILD_CARD matches any state and a StateListDrawable uses the first match, so it must be
		// added last, after the pressed state.
		selectionDrawable.addState(StateSet.WILD_CARD, new ColorDrawable(0));

		return selectionDrawable;

	}

	/**
	 * @return the selected theme
	 */
	public static String getTheme(Context c) {
		// The key is the string resource R.string.theme, and "blue_grey" is used when it is unset.
		return Design.getPref(c).getString(c.getString(R.string.theme),
				"blue_grey");
	}
}
