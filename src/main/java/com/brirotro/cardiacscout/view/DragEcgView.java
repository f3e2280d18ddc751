/*
 * Keeps a growing list of ECG samples and draws the window of visibleCount samples starting at
 * scrollOffset, which is a sample index rather than a pixel position. Touch drags and fling frames
 * both pass pixel distances to scrollByDistance. That method divides them by pointSpacing and
 * clamps the offset, letting drags run overscrollDistance samples past either end while flings
 * stop at the data bounds. When the finger lifts, an out-of-range offset is animated back to the
 * nearest bound. Every offset change reports the centre sample divided by sampleRate to an
 * optional listener and requests a redraw.
 */
package com.brirotro.cardiacscout.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws a horizontally scrollable ECG waveform from a growing list of samples.
 * Touch scrolls and flings move the index of the first visible sample; a
 * position scrolled past either end is animated back when the touch ends.
 */
public class DragEcgView extends AbsEcgView {

    /**
     * Built in initScrolling, which the three-argument constructor calls and every other
     * constructor reaches.
     */
    public GestureDetectorCompat gestureDetector;
    /**
     * How many samples a touch drag may run past either end; recomputed as visibleCount / 4 on
     * resize and on sample rate change, e.g. 400 visible samples give 100.
     */
    public int overscrollDistance = 100;
    /**
     * Copy of samples.size() taken in addSamples; serves as the scroll range and as the upper
     * bound when clamping the offset.
     */
    public int sampleCount;

    /**
     * The horizontal scroll position expressed as a sample index.
     */
    public int scrollOffset = 0;

    /**
     * Every received sample in arrival order; also the lock that keeps drawing from reading the
     * list while addSamples appends, which can happen off the UI thread since it redraws through
     * postInvalidate.
     */
    public ArrayList<Float> samples = new ArrayList<>();

    /**
     * When true the waveform is mirrored vertically within chartHeight.
     */
    public boolean inverted;

    public DragEcgView(Context context) {
        this(context, null);
    }

    public DragEcgView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public DragEcgView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initScrolling(context, attrs, defStyle, 0);
    }

    public void initScrolling(Context context, AttributeSet attrs, int defStyle, int flags){
        gestureDetector = new GestureDetectorCompat(getContext(), gestureListener);
        scroller = new OverScroller(getContext());
    }



    /**
     * Produces fling positions in pixels; computeScroll turns their frame-to-frame deltas into
     * sample offsets.
     */
    public OverScroller scroller;
    /** The scroller's X at the previous fling frame. */
    public int lastFlingX;
    /**
     * Kept so that a new touch can cancel a spring-back still in progress.
     */
    public ValueAnimator settleAnimator;

    /**
     * The three scroll metrics are in samples, not pixels, so scrollbars show the visible share of
     * the recording.
     */
    @Override
    public int computeHorizontalScrollExtent() {
        return visibleCount;
    }

    @Override
    public int computeHorizontalScrollOffset() {
        return scrollOffset;
    }

    @Override
    public int computeHorizontalScrollRange() {
        return sampleCount;
    }

    /**
     * While a fling runs, each frame hands the distance the scroller moved since the last frame to
     * scrollByDistance without overscroll, so the result stays inside 0..sampleCount - visibleCount.
     */
    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            int currX = scroller.getCurrX();
            scrollByDistance(currX - lastFlingX, 0, false);
            lastFlingX = currX;
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Reads visibleCount only after the superclass has handled the new size, so the overscroll
        // allowance follows it.
        super.onSizeChanged(w, h, oldw, oldh);
        overscrollDistance = visibleCount / 4;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Settling starts on ACTION_UP before the detector sees the event, so a drag released past
        // an end springs back.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            settleScroll();
        }
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * Returning true from onDown is needed for the detector to deliver the later scroll and fling
     * callbacks.
     */
    public GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // A new touch stops any fling and any spring-back so the finger alone moves the
            // waveform.
            if (!scroller.isFinished()) {
                scroller.abortAnimation();
            }
            cancelSettle();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // The fling may travel the full data width in pixels either way; the resulting offsets
            // are still clamped by scrollByDistance.
            final int maxFlingX = (int)Math.max(0, pointSpacing * samples.size());
            lastFlingX = getScrollX();
            // Velocities are negated to match the sign of onScroll distances, where a leftward
            // finger move advances the offset.
            scroller.fling(getScrollX(), getScrollY(), (int)(-velocityX), (int)(-velocityY),
                    -maxFlingX, maxFlingX, 0, 0);
            // The redraw makes the view call computeScroll, and each step there redraws again,
            // driving the fling frame by frame.
            invalidate();
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            //if:true, 触摸滑动, false:惯性滑动
            scrollByDistance(distanceX, distanceY, true);
            return true;
        }
    };

    /**
     * Receives the centre position in whole seconds, the centre sample index divided by sampleRate
     * with integer division.
     */
    public OnCenterChangedListener centerListener;

    public interface OnCenterChangedListener {
        void onCenterChanged(int center);
    }

    public void setOnCenterChangedListener(OnCenterChangedListener l) {
        this.centerListener = l;
    }

    @Override
    public void setSampleRate(int sampleRate) {
        super.setSampleRate(sampleRate);
        overscrollDistance = visibleCount / 4;
        postInvalidate();
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);
    }

    private void cancelSettle() {
        if(settleAnimator != null) {
            settleAnimator.cancel();
        }
    }

    private void settleScroll() {
        // An offset below 0 returns to 0 and one past sampleCount - visibleCount returns to that
        // value; in-range offsets need no animation. E.g. with 1000 samples and 400 visible, an
        // offset of 760 animates to 600 over 500 ms.
        int startIndex = 0;
        int endIndex = 0;
        if(scrollOffset < 0){
            startIndex = scrollOffset;
            endIndex = 0;
        } else if(scrollOffset >(sampleCount - visibleCount)) {
            startIndex = scrollOffset;
            endIndex = sampleCount - visibleCount;
        } else {
            return;
        }
        // NOTE: Use INT - INT
        settleAnimator = ValueAnimator.ofInt(startIndex, endIndex);
        settleAnimator.setDuration(500);
        settleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // Each frame sets scrollOffset directly, bypassing the clamps in scrollByDistance,
                // and reports the centre just as a drag does.
                scrollOffset = (Integer)valueAnimator.getAnimatedValue();
                final int centerIndex = scrollOffset + visibleCount / 2;
                if(centerListener != null) {
                    // sampleRate must be nonzero here, or the integer division throws.
                    centerListener.onCenterChanged(centerIndex / sampleRate);
                }
                postInvalidate();
            }
        });
        settleAnimator.start();
    }

    /**
     *
     * @param ifTouch :true, 触摸滑动, false:惯性滑动
     */
    private void scrollByDistance(float distanceXDraw, float distanceYDraw, Boolean ifTouch) {
        // Converts pixels to whole samples and drops the remainder: with pointSpacing 10, a 25 px
        // move gives 2 and a 9 px move gives 0.
        int scrollCount = (int)(distanceXDraw/pointSpacing);
        // A positive distance moves forward; zero and negative distances take the backward branch,
        // where a zero count leaves the offset unchanged but still reports the centre.
        if(distanceXDraw > 0) {
            int factor = sampleCount;
            if(ifTouch) {
                factor = sampleCount + overscrollDistance;//触摸滑动可超出一个 overscrollDistance
            } else {
                factor = sampleCount;
            }
            // Already at the limit: return without notifying the listener or redrawing.
            if (scrollOffset + visibleCount >= factor) {
                return;
            }
            // E.g. with 1000 samples, 400 visible and an overscroll of 100, a drag uses factor
            // 1100 and caps the offset at 700, while a fling caps it at 600.
            if (scrollOffset + scrollCount + visibleCount > factor) {
                scrollOffset = factor - visibleCount;
            } else {
                scrollOffset = (scrollOffset + scrollCount);
            }
        } else {
            int factor = 0;

            if(ifTouch){
                factor = factor - overscrollDistance;//触摸滑动可超出一个 overscrollDistance
            } else {
                factor = 0;
            }

            // The backward limit is -overscrollDistance for a drag and 0 for a fling.
            if (scrollOffset <= factor) {
                return;
            }

            if (scrollOffset + scrollCount < factor) {
                scrollOffset = factor;
            } else {
                scrollOffset = (scrollOffset + scrollCount);
            }
        }
        final int centerIndex = scrollOffset + visibleCount / 2;
        if(centerListener != null) {
            centerListener.onCenterChanged(centerIndex / sampleRate);
        }
        postInvalidateOnAnimation();
    }

    @Override
    public void drawWaveform(Canvas canvas){
        synchronized (samples){
            // Column i shows sample i + scrollOffset; at most visibleCount columns are used, fewer
            // when the whole recording is shorter, and each draws one segment to the next sample.
            final int actualSampleCount = Math.min(samples.size(), visibleCount);
            for (int i = 0; i < actualSampleCount - 1; i++) {
                final float x1 = i * pointSpacing;
                final float x2 = x1 + pointSpacing;
                int p1 = i + scrollOffset;
                // Skips indices outside the data, so overscrolled space stays blank.
                if (p1 < 0 || p1 >= samples.size() - 1) {
                    continue;
                }
                float y1 = valueToY(samples.get(p1));
                float y2 = valueToY(samples.get(p1 + 1));
                if (inverted) {
                    // Mirrors within the chart height, e.g. y 20 in a 200 px chart becomes 180.
                    y1 = chartHeight - y1;
                    y2 = chartHeight - y2;
                }
                canvas.drawLine(x1, y1, x2, y2, wavePaint);
            }
        }
    }

    /**
     * Appends under the lock and refreshes sampleCount, then reports the centre and schedules a
     * redraw; scrollOffset is not moved, so the window stays where it was.
     */
    public void addSamples(List<Float> samples){
        synchronized (this.samples){
            this.samples.addAll(samples);
            this.sampleCount = this.samples.size();
        }
        final int center = scrollOffset + visibleCount / 2;
        if(centerListener != null) {
            centerListener.onCenterChanged(center / sampleRate);
        }
        postInvalidate();
    }

    /**
     * Redraws with invalidate rather than postInvalidate, so this must be called on the UI thread.
     */
    public void clearSamples() {
        synchronized (samples) {
            samples.clear();
        }
        invalidate();
    }

    /**
     * Takes effect on the next redraw, which this method does not request.
     */
    public void toggleInverted() {
        inverted = !inverted;
    }
}
