/*
 * Drives three ECG views without a screen: RTSEcgView fed by an EcgPlotter, DragEcgView moved by a
 * fling, and HeartBeatView timed from a rate. The helpers give each view an exact size and then
 * capture what drawWaveform draws. Under the legacy graphics mode the shadow canvas records each
 * drawLine call, so the tests can read line coordinates and counts. The tests also read the views'
 * package-level fields such as points, scrollOffset, scroller and visibleCount directly.
 */
package com.brirotro.cardiacscout.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import app.ecg.live.EcgPlotter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;

/** Live ECG trace (markers, invert), the scrollable event ECG and the heart beat. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class EcgViewsTest {

    /**
     * EXACTLY specs force the measured size to w by h, and layout then sets getWidth and
     * getHeight, which draw needs to size its bitmap.
     */
    private static <V extends View> V laidOut(V view, int w, int h) {
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, w, h);
        return view;
    }

    /**
     * Each call draws onto a new bitmap canvas, so the recorded line history holds only this one
     * drawWaveform pass.
     */
    private static ShadowLegacyCanvas draw(View view, AbsEcgView ecg) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        ecg.drawWaveform(canvas);
        return Shadow.extract(canvas);
    }

    @Test
    public void liveTraceMarksRWavesAndInverts() throws Exception {
        RTSEcgView view = laidOut(new RTSEcgView(RuntimeEnvironment.getApplication()), 600, 300);
        EcgPlotter plotter = new EcgPlotter(view);
        plotter.enable();
        // The second array lists sample indices 1 and 3, the points expected to come back marked.
        plotter.pushSamples(new float[]{0f, 1f, 0f, -1f, 0f}, new int[]{1, 3});
        // Points reach the view asynchronously, so the test polls every 20 ms for up to five
        // seconds until all five have arrived.
        long deadline = System.currentTimeMillis() + 5000;
        while (view.points.size() < 5 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        plotter.stop();
        assertEquals(5, view.points.size());
        assertFalse(view.points.get(0).marked);
        assertTrue(view.points.get(1).marked);
        assertTrue(view.points.get(3).marked);
        // the batch of five samples is taken as the sample rate
        assertEquals(5, view.sampleRate);

        float up = draw(view, view).getDrawnLine(0).stopY;
        view.toggleInverted();
        float down = draw(view, view).getDrawnLine(0).stopY;
        assertTrue(up < view.chartHeight / 2f);
        // Inverting mirrors the trace about the horizontal axis, so the same point lands at
        // chartHeight minus its former y.
        assertEquals(view.chartHeight - up, down, 0.01f);
    }

    @Test
    public void scrollableTraceDrawsFromTheFirstSampleAndFlingsByDistance() {
        DragEcgView view = laidOut(new DragEcgView(RuntimeEnvironment.getApplication()), 800, 300);
        view.setSampleRate(250);
        List<Float> samples = new ArrayList<>();
        // Sixty seconds at 250 samples a second gives 15000 samples.
        for (int i = 0; i < 250 * 60; i++) {
            samples.add((float) Math.sin(i / 10.0));
        }
        final int[] center = {-1};
        view.setOnCenterChangedListener(c -> center[0] = c);
        view.addSamples(samples);
        // The listener reports the second at the middle of the window. With 1000 visible points,
        // for example, 1000 / 2 / 250 gives second 2.
        assertEquals(view.visibleCount / 2 / 250, center[0]);

        // segment 0 starts at the first sample
        ShadowLegacyCanvas canvas = draw(view, view);
        // A window of visibleCount points is joined by visibleCount - 1 segments.
        assertEquals(view.visibleCount - 1, canvas.getLinePaintHistoryCount());
        assertEquals(view.valueToY(samples.get(0)), canvas.getDrawnLine(0).startY, 0.01f);

        // a fling moves by the distance the scroller travels, not by its absolute position per frame
        view.gestureListener.onDown(null);
        // A negative x velocity is a leftward swipe, which moves the window toward later samples.
        view.gestureListener.onFling(null, null, -1500f, 0f);
        // The scroller's final x, divided by the pixel spacing of one sample, is the sample offset
        // the fling should end near.
        int expected = (int) (view.scroller.getFinalX() / view.pointSpacing);
        // Each pass stands in for one 16 ms animation frame in which computeScroll applies the
        // scroller's progress. At most 400 frames run.
        for (int frame = 0; frame < 400 && !view.scroller.isFinished(); frame++) {
            SystemClock.sleep(16);
            view.computeScroll();
        }
        assertTrue(view.scrollOffset > 0);
        assertTrue("offset " + view.scrollOffset + " expected about " + expected,
                Math.abs(view.scrollOffset - expected) <= 400);
        // The offset must stop before the last full window, so the view never scrolls past the
        // final sample.
        assertTrue(view.scrollOffset < view.sampleCount - view.visibleCount);
        assertEquals((view.scrollOffset + view.visibleCount / 2) / 250, center[0]);
    }

    @Test
    public void heartBeatFollowsTheHeartRate() {
        HeartBeatView heart = new HeartBeatView(RuntimeEnvironment.getApplication());
        heart.setFrequency(80);
        // 60000 ms / 80 beats gives 750 ms a beat.
        assertEquals(750L, heart.getBeatDuration());
        // A rate of 0 is ignored, and the earlier 80 stays.
        heart.setFrequency(0);
        assertEquals(80, heart.getFrequency());
        heart.start();
        assertTrue(heart.isBeating());
        heart.stop();
        assertFalse(heart.isBeating());
    }
}
