/*
 * Draws the fixed face of a round gauge: a dark radial shadow in the middle, a coloured rim, and
 * ticks with numeric labels along a 320° arc. onSizeChanged stores the centre, text size and
 * diameter, then calls init. init builds the paints, the arc paths and the fixed-point step sizes,
 * then sets prepared; onDraw draws nothing before that. setRange also calls init, which does
 * nothing until a non-zero size has been seen. Both range ends go through the same rounding
 * HappyTachoPointerView uses, so needle angles and ticks share one range.
 */
package com.dorritec.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.widget.ImageView;

import com.soltalio.dorritec.common.util.Design;

import java.text.NumberFormat;

public class HappyTachoBackgroundView extends ImageView {

    public static final String TAG = "HappyTachoBackgroundView";

    /**
     * Ticks follow textPath. Labels follow textPath2, a longer arc on the same oval that ends at
     * the same angle, so a tick's distance along textPath plus mTextOffset gives its place on
     * textPath2.
     */
    private Path         textPath;
    private Path         textPath2;
    private Paint        mTextPaint;
    private float        textSize;
    private long         scaleMin;
    private Paint        mTextLinesPaint;
    private Paint        mSmallTextLinesPaint;
    private float        mTextLinesOffset;
    private float        mTextOffset;
    /**
     * Fixed-point distance between labels; smallStep is one tenth of the value init first computes
     * here, and it sets the tick spacing.
     */
    private long         bigStep;
    private long         smallStep;
    private Paint        innerShadowPaint;
    private Paint        outterShadowPaint;
    private boolean      prepared;
    private float        cx;
    private float        cy;
    private float        diameter;
    /**
     * Set on the first non-zero size; before that init returns at once, so a range set earlier is
     * only stored.
     */
    private boolean      measured;
    private float        minValue;
    private float        maxValue;
    private float        w;
    private float        h;
    private long         scaleMax = 1;

    public HappyTachoBackgroundView(Context context) {
        super(context);
        minValue = 0;
        maxValue = 250;
    }

    public HappyTachoBackgroundView(Context context, float min, float max) {
        super(context);
        minValue = min;
        maxValue = max;
    }

    private void init() {
        if (measured) {
            mTextLinesPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mTextLinesPaint.setColor(Color.WHITE);
            mTextLinesPaint.setTextSize(textSize);

            mSmallTextLinesPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mSmallTextLinesPaint.setColor(Color.WHITE);
            mSmallTextLinesPaint.setTextSize(textSize * .75f);

            mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mTextPaint.setColor(Color.WHITE);
            mTextPaint.setTextSize(textSize);

            // The oval is half a text size wider than the shorter side, so the tick arc runs a
            // quarter text size outside the rim gradient's edge at diameter / 2.
            float biggerCircle = diameter + textSize / 2;
            final RectF oval = new RectF((w - biggerCircle) / 2, (h - biggerCircle) / 2,
                    (w - biggerCircle) / 2 + biggerCircle, (h - biggerCircle) / 2 + biggerCircle);

            textPath = new Path();
            // Angles run clockwise from three o'clock, so this arc starts just left of the bottom
            // and ends at 70°, leaving a 40° gap at the bottom.
            textPath.addArc(oval, 110, 320);
            textPath2 = new Path();
            textPath2.addArc(oval, 80, 350);

            // scale values are kept as fixed point (x 10000) so steps can be computed on longs
            scaleMin = (long) (findScalingValue(minValue) * 10000);
            scaleMax = (long) (findScalingValue(maxValue) * 10000);
            long fullRange = scaleMax - scaleMin;

            // With 0..250 scaled to 0..260, fullRange is 2600000 and a tenth is 260000. roundFirst
            // keeps its leading digit, giving 200000, so smallStep is 20000 (2.0) and there are
            // 130 steps.
            bigStep = (int) (roundFirst(fullRange / 10, 0));
            smallStep = bigStep / 10;
            long steps = fullRange / smallStep;

            PathMeasure textPathMeasure = new PathMeasure(textPath, false);
            mTextLinesOffset = textPathMeasure.getLength() / steps;
            PathMeasure textPath2Measure = new PathMeasure(textPath2, false);
            // textPath2 starts 30° before textPath, so this is the length of that 30° stretch.
            mTextOffset = textPath2Measure.getLength() - textPathMeasure.getLength();

            innerShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            innerShadowPaint.setShader(new RadialGradient(cx, cy, diameter / 3, Design.getColorDarker(getContext()), Color.TRANSPARENT,
                                                          Shader.TileMode.CLAMP));
            outterShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            outterShadowPaint.setShader(new RadialGradient(cx, cy, diameter / 2, new int[] { Color.TRANSPARENT, Color.TRANSPARENT,
                                                                                                  Design.getColor(getContext()),
                                                                                                  },
                                                           new float[] { 0f, .7f, 1f }, Shader.TileMode.CLAMP));

            // This runs after the tick spacing is fixed, so it only thins out labels and long
            // ticks: with 0..250, bigStep becomes 400000, giving long ticks every 20 and labels
            // every 40.
            if ((minValue < 10000) || (maxValue > 10000)) {
                bigStep = bigStep * 2;
            }

            prepared = true;
            invalidate();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if ((w > 0) && (h > 0)) {
            this.w = w;
            this.h = h;
            cx = (float) ((float) w / 2.);
            cy = (float) ((float) h / 2.);
            textSize = (float) ((cx < cy ? cx : cy) / 8.);
            diameter = Math.min(w, h);
            measured = true;
            init();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (prepared) {
            canvas.drawCircle(cx, cy, diameter / 3, innerShadowPaint);

            canvas.drawCircle(cx, cy, diameter / 2, outterShadowPaint);
            // The first tick is the first multiple of smallStep from scaleMin on, set in from the
            // scale start by its distance: on 5.1..260 the first tick, 6, sits 0.45 steps in.
            long first = (long) Math.ceil((double) scaleMin / smallStep) * smallStep;
            float offset = (first - scaleMin) * mTextLinesOffset / smallStep;

            // Steps by a quarter of a small step. Quarter positions that are not on a small step
            // draw nothing and leave offset alone, and the loop ends before the range's last small
            // step.
            for (long i = first; i < scaleMax - smallStep - 1; i += smallStep / 4) {
                if (i % (bigStep / 2) == 0) {
                    canvas.drawTextOnPath("|", textPath, offset, textSize, mTextLinesPaint);
                    if (i % bigStep == 0) {
                        // Turns the fixed-point value back into a number formatted for the default
                        // locale.
                        String label = NumberFormat.getInstance().format(i / 10000f);
                        float textWidth = mTextPaint.measureText(label);
                        // Centred on the tick by subtracting half the label width, and set twice
                        // as far from the path as the tick marks.
                        canvas.drawTextOnPath(label, textPath2, mTextOffset + offset - textWidth / 2, textSize * 2, mTextPaint);
                    }
                    offset += mTextLinesOffset;
                } else if (i % smallStep == 0) {
                    canvas.drawTextOnPath("|", textPath, offset, textSize * .9f, mSmallTextLinesPaint);
                    offset += mTextLinesOffset;
                }
            }
        }
    }

    /**
     * Rounds a range end by its magnitude: it is scaled into [10, 100), the fraction is dropped,
     * one is added, and it is scaled back with the sign restored, so 250 gives 260 and 5 gives
     * 5.1. Zero is returned directly because roundSmoothSecond would keep multiplying it by ten.
     */
    private float findScalingValue(float value) {
        float actValue = 0;
        if (value != 0) {
            int sign = value < 0 ? -1 : 1;
            value = Math.abs(value);
            actValue = roundSmoothSecond(value, 0);
            actValue = actValue * sign;
        }
        return actValue;
    }

    /**
     * Keeps only the leading digit: the value is scaled into [1, 10) while powers of ten are
     * counted, then truncated and scaled back, so 254900 becomes 2.549, then 2, then 200000.
     */
    private float roundFirst(float value, int counter) {
        if (value == 0) return 0;
        if (value >= 10.) return roundFirst((value / 10), counter + 1);
        if (value < 1.) return roundFirst((value * 10), counter - 1);
        return countBack((int) value, counter);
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

    /**
     * Returns false and rebuilds nothing when the range is unchanged. A max of exactly zero is
     * stored as 0.1 before init.
     */
    public boolean setRange(float min, float max) {
        if (minValue == min && maxValue == max)
            return false;
        minValue = min;
        maxValue = (max == 0) ? (float) 0.1 : max;
        init();
        return true;
    }
}
