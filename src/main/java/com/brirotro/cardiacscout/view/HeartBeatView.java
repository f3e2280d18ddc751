/*
 * Pulses the view's alpha from 1 down to 0.4 and back once per beat, repeating without end, with
 * the beat length taken from a beats-per-minute value. start builds the animator on first use and
 * reuses it afterwards. setFrequency retimes that animator if it exists, and stop cancels it and
 * restores full opacity. frequency only ever holds positive values, so the beat-length division
 * always has a non-zero divisor.
 */
package com.brirotro.cardiacscout.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * Heart icon that pulses once per beat at the heart rate it is given.
 */
public class HeartBeatView extends AppCompatImageView {

    /**
     * Defaults to 60 bpm, which is a 1000 ms beat, until setFrequency is given a positive value.
     */
    private int frequency = 60;
    private ObjectAnimator animator;

    public HeartBeatView(Context context) {
        super(context);
    }

    public HeartBeatView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeartBeatView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Beats per minute; values of 0 and below are ignored. */
    public void setFrequency(int beatsPerMinute) {
        if (beatsPerMinute <= 0) {
            return;
        }
        frequency = beatsPerMinute;
        if (animator != null) {
            animator.setDuration(getBeatDuration());
        }
    }

    public int getFrequency() {
        return frequency;
    }

    /** One beat in milliseconds, e.g. 750 ms at 80 bpm. */
    public long getBeatDuration() {
        // At 120 bpm this gives 60000 / 120 = 500 ms per pulse.
        return 60000L / frequency;
    }

    public boolean isBeating() {
        return animator != null && animator.isStarted();
    }

    public void start() {
        if (animator == null) {
            // Built only once. The "alpha" property makes the animator drive this view's alpha
            // through 1, 0.4 and 1 within one duration.
            animator = ObjectAnimator.ofFloat(this, "alpha", 1f, 0.4f, 1f);
            animator.setRepeatCount(ValueAnimator.INFINITE);
        }
        animator.setDuration(getBeatDuration());
        if (!animator.isStarted()) {
            animator.start();
        }
    }

    public void stop() {
        if (animator != null) {
            animator.cancel();
        }
        // cancel leaves alpha wherever the pulse was, for example 0.4 mid-beat, so it is reset to
        // fully opaque. This also runs when start was never called.
        setAlpha(1f);
    }
}
