/*
 * Checks that the web screens load the right address into their WebView, read through
 * Robolectric's shadow, which records the last loaded URL. The accept screen is built once per
 * page type from its companion's newIntent. A tap on its accept button must set RESULT_OK and
 * finish the screen. The plain web screen just loads the address it was given.
 */
package com.brirotro.cardiacscout.app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

import com.brirotro.cardiacscout.R;
import com.brirotro.cardiacscout.app.AppWebSiteActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The terms and privacy pages, the accept button's answer, and the plain web page. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
    /**
     * The application context from Robolectric, used to build the launch intents.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void termsPageIsLoadedAndAcceptAnswersOk() {
        AcceptWebSiteActivity terms = Robolectric.buildActivity(AcceptWebSiteActivity.class,
                AcceptWebSiteActivity.Companion.newIntent(context, AcceptWebSiteActivity.Companion.getTermsType())).setup().get();
        assertEquals("https://www.medsensor.example/terms",
                shadowOf((WebView) terms.findViewById(R.id.webview)).getLastLoadedUrl());

        // Accept answers the caller: the result code is read from the shadow activity, and the
        // screen must be finishing itself.
        terms.findViewById(R.id.btAccpect).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(terms).getResultCode());
        assertTrue(terms.isFinishing());

        AcceptWebSiteActivity privacy = Robolectric.buildActivity(AcceptWebSiteActivity.class,
                AcceptWebSiteActivity.Companion.newIntent(context, AcceptWebSiteActivity.Companion.getPrivacyType())).setup().get();
        assertEquals("https://www.medsensor.example/privacy",
                shadowOf((WebView) privacy.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void webPageOpensTheGivenAddress() {
        // The given address is passed through unchanged, so the loaded URL must equal it exactly.
        AppWebSiteActivity page = Robolectric.buildActivity(AppWebSiteActivity.class,
                AppWebSiteActivity.Companion.createIntent(context, "http://127.0.0.1/help")).setup().get();
        assertEquals("http://127.0.0.1/help", shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
