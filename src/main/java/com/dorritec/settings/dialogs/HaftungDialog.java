/*
 * A DialogPreference that only passes its context and XML attributes to the base class and adds no
 * behaviour of its own.
 */
package com.dorritec.settings.dialogs;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

public class HaftungDialog extends DialogPreference {

	public HaftungDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
