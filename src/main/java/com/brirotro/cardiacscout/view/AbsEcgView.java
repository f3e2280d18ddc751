package com.brirotro.cardiacscout.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.ColorInt;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.brirotro.cardiacscout.R;

/**
 * Base of the ECG views: lays the trace out at paper speed 25 mm/s and gain 10 mm/mV, with the
 * zero line in the middle of the view. Subclasses draw their samples in drawWaveform.
 */
public abstract class AbsEcgView extends View {

    /** Paper speed, millimetres per second. */
    public static final float MM_PER_SECOND = 25f;
    /** Gain, millimetres per millivolt. */
    public static final float MM_PER_MV = 10f;

    /** Samples per second. */
    public int sampleRate = 250;
    /** Samples that fit across the width. */
    public int visibleCount;
    /** Horizontal distance between two samples, in pixels. */
    public float pointSpacing;
    public float chartHeight;
    public float pixelsPerMm;
    public Paint wavePaint;

    public AbsEcgView(Context context) {
        this(context, null);
    }

    public AbsEcgView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AbsEcgView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle, 0);
    }

    public void init(Context context, AttributeSet attrs, int defStyle, int flags) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        pixelsPerMm = metrics.xdpi / 25.4f;
        wavePaint = createPaint(ContextCompat.getColor(context, R.color.color_ecg_line),
                Math.max(1f, metrics.density * 1.5f));
    }

    public Paint createPaint(@ColorInt int color, float strokeWidth) {
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        return paint;
    }

    public void setSampleRate(int sampleRate) {
        if (sampleRate <= 0 || sampleRate == this.sampleRate) {
            return;
        }
        this.sampleRate = sampleRate;
        layoutChart(getWidth(), getHeight());
    }

    public void layoutChart(int w, int h) {
        chartHeight = h;
        if (w <= 0) {
            return;
        }
        float seconds = w / pixelsPerMm / MM_PER_SECOND;
        visibleCount = Math.max(2, (int) (seconds * sampleRate));
        pointSpacing = (float) w / visibleCount;
    }

    /** Millivolts to a y position: 0 mV in the middle, positive values upwards. */
    public float valueToY(float value) {
        return chartHeight / 2f - value * MM_PER_MV * pixelsPerMm;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutChart(w, h);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawWaveform(canvas);
    }

    public abstract void drawWaveform(Canvas canvas);
}
