/*
 * Draws a live ECG trace from a list of at most visibleCount points that is written like a ring.
 * Points are appended until the list holds visibleCount - 1, then each new point overwrites the
 * slot at nextIndex, which wraps back to 0. Drawing runs left to right by list index, so new data
 * sweeps across the old trace instead of scrolling it. Points flagged as marked get a short tick
 * rising from the chart bottom, and the list itself is the lock shared by addPoint and drawing.
 */
package com.brirotro.cardiacscout.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.brirotro.cardiacscout.R;

import app.ui.util.AppUtils;

import java.util.ArrayList;

public class RTSEcgView extends AbsEcgView {

    public final ArrayList<EcgSample> points = new ArrayList<>();

    public Paint labelPaint;
    public boolean inverted;
    /**
     * Tick length in pixels, set to 6dp in init.
     */
    public int markerHeight;

    /**
     * Slot that the next overwrite goes to once appending has stopped.
     */
    public int nextIndex = 0;

    public RTSEcgView(Context context) {
        super(context);
    }

    public RTSEcgView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RTSEcgView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void init(Context context, AttributeSet attrs, int defStyle, int flags) {
        super.init(context, attrs, defStyle, flags);


        markerHeight = AppUtils.INSTANCE.dpToPx(context, 6.0F);
        labelPaint = createPaint(getContext().getResources().getColor(R.color.color_ecg_text),
                AppUtils.INSTANCE.dpToPx(context, 2.0F));
    }

    public void toggleInverted() {
        inverted = !inverted;
    }

    public void clearPoints() {
        synchronized (points){
            points.clear();
        }
        invalidate();
    }

    @Override
    public void drawWaveform(Canvas canvas) {
        synchronized (points){
            final int actualSampleCount = Math.min(points.size(), visibleCount);
            for (int i = 0; i < actualSampleCount - 1; i++) {
                final float x1 = i * pointSpacing;
                final float x2 = x1 + pointSpacing;

                final EcgSample point1 = points.get(i);
                final EcgSample point2 = points.get(i + 1);

                float y1 = valueToY(point1.value);
                float y2 = valueToY(point2.value);

                // Clamps before mirroring so that both the trace and its mirror stay within
                // 0..chartHeight.
                if (y1 < 0) {
                    y1 = 0;
                }
                if (y1 > chartHeight) {
                    y1 = chartHeight;
                }
                if (y2 < 0) {
                    y2 = 0;
                }
                if (y2 > chartHeight) {
                    y2 = chartHeight;
                }
                if (inverted) {
                    y1 = chartHeight - y1;
                    y2 = chartHeight - y2;
                }
                canvas.drawLine(x1, y1, x2, y2, wavePaint);
                // A null marked flag counts as unmarked.
                if(point1.marked != null && point1.marked) {
                    canvas.drawLine(x1, chartHeight, x1, chartHeight - markerHeight, labelPaint);
                }
                if(point2.marked != null && point2.marked) {
                    canvas.drawLine(x2, chartHeight, x2, chartHeight - markerHeight, labelPaint);
                }
            }
        }
    }

    public void addPoint(EcgSample point) {
        synchronized (points){
           // E.g. with visibleCount 5, the first 4 points fill indices 0 to 3, the fifth
           // overwrites index 0, the sixth index 1, and the ninth wraps back to 0.
           if(points.size() < visibleCount - 1){
               points.add(point);
           } else if(visibleCount > 0){
               if((nextIndex >= visibleCount) || (nextIndex >= points.size())){
                   nextIndex = 0;
               }
               points.set(nextIndex, point);
               nextIndex++;
           }
            // Trims from the end if visibleCount has become smaller than the list.
            while(points.size() > visibleCount){
                points.remove(points.size() - 1);
            }
        }
        // postInvalidate lets producers call this from any thread.
        postInvalidate();
    }

    public static class EcgSample {
        public Float value;
        public Boolean marked;

    }
}
