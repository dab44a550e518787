/*
 * An ImageView subclass that adds no behavior of its own to the inherited image display.
 */
package com.dorritec.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class DisplaySpectrumView extends ImageView{
	
	/**
	 * The Context-and-AttributeSet constructor lets layout XML inflation create this view.
	 */
	public DisplaySpectrumView(Context context, AttributeSet attributeSet){
        super(context, attributeSet);
	}

}
