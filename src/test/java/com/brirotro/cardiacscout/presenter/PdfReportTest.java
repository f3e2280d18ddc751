/*
 * Builds PDF reports through PDFMakePresenter and opens them again with PdfReader to check size,
 * encryption and page count. A FilterActivity started by Robolectric is the presenter's host, one
 * account and one thirty-second event go into each report, and seconds(n) supplies the n
 * one-second ECG entries. Forty entries give two pages (32 and 8). Two hundred entries are cut to
 * 120, which need four pages (32, 32, 32, 24).
 */
package com.brirotro.cardiacscout.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.brirotro.cardiacscout.app.settings.FilterActivity;
import com.brirotro.cardiacscout.contract.PDFMakeContract;
import com.brirotro.cardiacscout.model.Account;
import com.brirotro.cardiacscout.model.EventModel;
import com.brirotro.cardiacscout.model.HealthData;
import com.lowagie.text.pdf.PdfReader;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** PDF report: 32 one-second entries a page, cut at two minutes, encrypted with the given password. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PdfReportTest {

    /**
     * Makes n entries, each holding 250 samples of a sine wave, with record times 0, 1000, 2000 …
     * ms so that neighbouring entries are one second apart.
     */
    private static List<HealthData> seconds(int n) {
        List<HealthData> list = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            HealthData d = new HealthData();
            float[] ecg = new float[250];
            for (int j = 0; j < ecg.length; j++) ecg[j] = (float) Math.sin(j / 10.0);
            d.setEcg(ecg);
            d.setRecordTime(1000L * i);
            list.add(d);
        }
        return list;
    }

    @Test
    public void reportPagedAndPasswordProtected() throws Exception {
        // setup() drives the activity through create, start and resume, so the presenter gets a
        // fully started host.
        FilterActivity host = Robolectric.buildActivity(FilterActivity.class).setup().get();
        PDFMakePresenter<PDFMakeContract.PDFMakeView> p = new PDFMakePresenter<>(host);
        Account account = new Account();
        account.setFirstName("Ann");
        account.setLastName("Lee");
        EventModel event = new EventModel();
        event.setRecordTime(1_700_000_000_000L);
        event.setStartTime(1_700_000_000_000L);
        event.setEndTime(1_700_000_030_000L);
        event.setHr(72);

        File pdf = p.createPdf(account, event, seconds(40), "s3cret");
        assertTrue(pdf.length() > 0);
        // Reading the page count and the encryption flag needs the file opened with the same
        // password, given as its UTF-8 bytes.
        PdfReader reader = new PdfReader(pdf.getPath(), "s3cret".getBytes(StandardCharsets.UTF_8));
        assertTrue(reader.isEncrypted());
        assertEquals(2, reader.getNumberOfPages());
        reader.close();

        // The second report is made with an empty password and is opened below without any
        // password.
        File longer = p.createPdf(account, event, seconds(200), "");
        PdfReader r2 = new PdfReader(longer.getPath());
        assertEquals(4, r2.getNumberOfPages());
        r2.close();
    }
}
