/*
 * Runs the app from its launcher intent and walks through up to five screens. Each pass idles the
 * main looper and dumps the visible texts and a 480x800 PNG of the current activity. It then
 * builds and sets up whichever activity that screen started. The walk ends when an activity starts
 * nothing or after the fifth screen. AppConfig must point at the local server before the first
 * activity is built.
 */
package com.brirotro.cardiacscout;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.config.AppConfig;

import cloud.CloudServer;

import com.brirotro.cardiacscout.app.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a start: the cloud stand-in runs on this machine and the app is pointed at it,
 * Robolectric creates the Application from the manifest, the launcher
 * opens SplashActivity with its MAIN/LAUNCHER intent (and the deep link given as -Dlink=URI),
 * follows each activity it starts, prints it and saves a screenshot under target/screens.
 * Run: mvn -B test -Dtest=Launcher [-Dlink=URI]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        CloudServer cloud = CloudServer.start();
        // The three URLs are set before SplashActivity is built, so they are in place when the app
        // starts.
        AppConfig.baseUrl = cloud.url();
        AppConfig.tenantUrl = cloud.tenantUrl();
        AppConfig.deviceBindUrl = cloud.deviceBindUrl();
        Intent intent = SplashActivity.Companion.create(RuntimeEnvironment.getApplication());
        String link = System.getProperty("link");
        if (link != null && !link.isEmpty()) {
            intent.setData(Uri.parse(link));
        }
        File dir = new File("target/screens");
        dir.mkdirs();
        // setup drives create, start, postCreate, resume and visible in order.
        Activity activity = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        for (int screen = 1; activity != null && screen <= 5; screen++) {
            // Runs whatever is posted to the main looper before the screen is captured and its
            // next intent is read.
            ShadowLooper.idleMainLooper();
            show(screen, activity, dir);
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null) {
                break;
            }
            // The started intent's component name is resolved to a class, and that class is built
            // with the same intent, so its data and extras reach the next screen.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, next);
            activity = controller.setup().get();
        }
    }

    private static void show(int screen, Activity activity, File dir) throws Exception {
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("screen " + screen + ": " + activity.getClass().getName() + " " + texts);
        // The view is measured and laid out at exactly 480x800 first, because a decor view that
        // was never laid out has zero size to draw.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The file is named by screen number and class, for example 1-SplashActivity.png, and
        // written as a PNG at quality 100.
        File file = new File(dir, screen + "-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getPath());
    }

    private static void collectTexts(View view, List<String> texts) {
        // A view that is not visible is skipped along with its whole subtree, and texts are
        // collected in depth-first order.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
