/*
 * Shows and hides the button by scaling it between 0 and 1 over DURATION milliseconds. Each method
 * first cancels the running animation, so the most recent call decides the button's final state.
 */
package com.soltalio.dorritec.common.views;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.View;

/**
 * The round connect button of the screens: shown while not connected, hidden once connected.
 */
public class Fab extends AppCompatButton {

    private static final int DURATION = 200;

    public Fab(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showFab() {
        // A cancelled hide never runs its end action, so it cannot set GONE after this show.
        animate().cancel();
        setVisibility(View.VISIBLE);
        animate().scaleX(1).scaleY(1).setDuration(DURATION);
    }

    public void hideFab() {
        animate().cancel();
        // The view stays in the layout while it shrinks and becomes GONE only after the animation
        // ends.
        animate().scaleX(0).scaleY(0).setDuration(DURATION).withEndAction(new Runnable() {
            @Override
            public void run() {
                setVisibility(View.GONE);
            }
        });
    }

    public void hideFabWithoutAnimation() {
        animate().cancel();
        // Scale is set to 0 here so that a later showFab grows the button from nothing.
        setScaleX(0);
        setScaleY(0);
        setVisibility(View.GONE);
    }
}
