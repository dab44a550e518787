/*
 * Draws a gauge needle as a filled triangle and turns the whole view with RotateAnimation so the
 * needle follows smoothed values. The range ends pass through the same rounding as the background
 * face, and a value maps linearly onto 0 to 320° from the range start. update(double) smooths the
 * value, computes the target angle and posts a runnable that animates from the last angle in 400
 * ms steps until the target stops changing. onDetachedFromWindow removes that runnable.
 */
package com.dorritec.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import com.soltalio.dorritec.common.util.Design;

public class HappyTachoPointerView extends View {

    public static final String TAG = "HappyTachoPointerView";
    private Path            path;
    private Paint           paint;
    private boolean         prepared;
    private float           cx;
    private float           cy;
    private float           diameter;
    private float           textSize;
    /**
     * Target angle from the last computed value; oldDegree is where the last started animation
     * ends.
     */
    private float actDegree;
    private float oldDegree=0;
    private float min;
    private float max;
    private int w;
    private int h;
    private Handler handler=new Handler();
    private double newValueSlower;
    private int smoothingFactor;

    public HappyTachoPointerView(Context context) {
        super(context);
    }

    public HappyTachoPointerView(Context context, float min, float max, int smoothingFactor) {
        super(context);
        this.min=findScalingValue(min);
        this.max=findScalingValue(max);
        this.smoothingFactor=smoothingFactor;
    }

    public void updateSmoothingFactor(int smoothingFactor) {
        this.smoothingFactor=smoothingFactor;
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if ((w > 0) && (h > 0)) {
            this.h = h;
            this.w = w;
            cx = (float) ((float) w / 2.);
            cy = (float) ((float) h / 2.);
            textSize = (float) ((cx < cy ? cx : cy) / 8.);
            diameter = Math.min(w-textSize/2, h-textSize/2);
            prepare();
        }
    }

    /**
     * Builds an upward triangle in unrotated coordinates. For 400 by 600 this gives text size 25,
     * diameter 387.5, the tip at (200, 100) and a base from x 191 to 208 at y 170.
     */
    private void prepare() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Design.getSpeedometerPointerColor(getContext()));
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(false);

        this.getPaddingTop();
        Point tip = new Point();
        tip.x = (int )(cx);
        tip.y = (h>w)?(h-w)/2:0;

        Point baseRight = new Point();
        baseRight.x = (int )(cx + (textSize/3));
        baseRight.y = (int )(cy - (diameter/3));

        Point baseLeft = new Point();
        baseLeft.x = (int )(cx - (textSize/3));
        baseLeft.y = (int )(cy - (diameter/3));
        path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.moveTo(tip.x,tip.y);
        path.lineTo(baseRight.x,baseRight.y);
        path.lineTo(baseLeft.x,baseLeft.y);
        path.close();
        prepared =true;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        if (prepared) {
            // Angles run clockwise from three o'clock, so the upward triangle at 270° lands at
            // 110.8°, next to the 110° start of the background's tick arc; animation angles count
            // from there.
            canvas.rotate((float)200.8, w / 2, h / 2);
            canvas.drawPath(path,paint);
        }
        super.draw(canvas);
    }

    /**
     * Sets a new range and target angle without posting the runnable, so the needle only moves
     * when the runnable next runs.
     */
    public void update(float min, float max, float actValue) {
        this.min=findScalingValue(min);
        this.max=findScalingValue(max);
        calculateAngleFromValue(actValue);
    }

    /**
     * Factor 0 divides by 1 and takes the value as is. Factor 10 halves the gap each call, so from
     * 0 toward a steady 100 the value goes 50, then 75.
     */
    public void update(double newValue) {
        // exponential smoothing, a higher factor makes the pointer follow more slowly
        newValueSlower += (newValue - newValueSlower) / (1 + (smoothingFactor * 0.1));

        calculateAngleFromValue(newValueSlower);

        handler.post(runnable);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        handler.removeCallbacks(runnable);
    }

    private Runnable runnable=new Runnable() {
        @Override
        public void run() {
            // The chain stops once the target equals the last animated angle; otherwise it
            // animates and checks again when the 400 ms animation ends.
            if (actDegree != oldDegree) {
                HappyTachoPointerView.this.startAnimation(actDegree);
                handler.postDelayed(this,400);
            }
        }
    };

    private void startAnimation(float toDegree) {
        // Starts from oldDegree so each animation continues where the last one ended. fillAfter
        // keeps the view at the end angle, and the pivot is the view's centre.
        RotateAnimation rotateAnimation = new RotateAnimation(oldDegree, toDegree, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        oldDegree=toDegree;
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setDuration(400);
        rotateAnimation.setFillAfter(true);
        startAnimation(rotateAnimation);
    }

    /**
     * Both branches compute (value - min) / (max - min) × 320, and nothing clamps the result. With
     * 0..250, scaled to 0..260, a value of 130 gives 160°.
     */
    private void calculateAngleFromValue(double value) {
        try {
            if (min<0) {
                actDegree = (float) (((value + Math.abs(min)) / (Math.abs(min) + max)) * 320);
            } else {
                actDegree = (float) (((value - min) / (max - min)) * 320);
            }
        } catch (Exception e) {
            actDegree=oldDegree;
        }
    }


    /**
     * Same rounding as the background face, so the needle's range matches the ticks: 250 becomes
     * 260.
     */
    private float findScalingValue(float value) {
        float actValue=0;
        if (value != 0) {
            int sign = (value < 0) ? -1 : 1;
            value = Math.abs(value);
            actValue = roundSmoothSecond(value, 0);
            actValue = actValue * sign;
        }
        return actValue;
    }


    private float roundSmoothSecond(float value, int counter) {
        if (value >= 100.) return roundSmoothSecond((value / 10), counter + 1);
        if (value < 10.) return roundSmoothSecond((value * 10), counter - 1);
        return countBack(((int) value) + 1, counter);
    }

    private float countBack(float value, int counter) {
        if (counter == 0) return value;
        if (counter > 0) return countBack((10 * value), counter - 1);
        else return countBack((value / 10), counter + 1);
    }

}
