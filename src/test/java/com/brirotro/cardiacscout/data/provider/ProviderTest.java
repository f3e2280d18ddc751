/*
 * Robolectric test that the content providers declared in the manifest answer queries from the
 * app's OrmLite database. Rows are created through cached DAOs and read back through the
 * ContentResolver by URI, and the MIME type the sample-data provider gives a single-item URI is
 * checked. setUp resets the database singleton, so each test starts with its own database.
 */
package com.brirotro.cardiacscout.data.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import app.database.AppDatabase;

import com.brirotro.baselibrary.base.BaseOrmLiteSqliteOpenHelper;
import com.brirotro.cardiacscout.model.Account;
import com.brirotro.cardiacscout.model.HealthData;
import com.brirotro.cardiacscout.model.NoteModel;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The providers in the manifest answer their queries from the app's database. */
@RunWith(RobolectricTestRunner.class)
public class ProviderTest {
    private BaseOrmLiteSqliteOpenHelper db;

    @Before
    public void setUp() throws Exception {
        // a fresh database for each test: the singleton would keep the previous test's one
        Field f = AppDatabase.class.getDeclaredField("instance");
        // The field is private, so access must be opened before it can be set.
        f.setAccessible(true);
        // The target is null because the field is static; the next getInstance call then builds a
        // new database.
        f.set(null, null);
        db = AppDatabase.Companion.getInstance(RuntimeEnvironment.getApplication());
    }

    private static Cursor query(String uri) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        return resolver.query(Uri.parse(uri), null, null, null, null);
    }

    @Test
    public void providersAnswerFromTheDatabase() throws Exception {
        for (long t : new long[]{1000, 2000, 3000}) {
            HealthData d = new HealthData();
            d.setAccountId("acc-1");
            d.setRecordTime(t);
            // Heart rates are 61, 62 and 63 for record times 1000, 2000 and 3000.
            d.setHr(60 + (int) (t / 1000));
            db.getCachedDao(HealthData.class).create(d);
        }
        Account account = new Account("a@b.c", "pw");
        account.setAccountId("acc-1");
        db.getCachedDao(Account.class).create(account);
        // A note for the same account at time 1000.
        db.getCachedDao(NoteModel.class).create(new NoteModel("acc-1", 1000));

        // read as a caller reads them: moveToNext from the start
        try (Cursor c = query("content://org.test.auth/sampleData")) {
            // Sums hr over every row the sample-data provider returns; 61 + 62 + 63 = 186 is
            // reached only if all three rows come back.
            int sum = 0;
            while (c.moveToNext()) {
                sum += c.getInt(c.getColumnIndexOrThrow("hr"));
            }
            assertEquals(61 + 62 + 63, sum);
        }
        // The user provider returns the stored account with its email column.
        try (Cursor c = query("content://com.brirotro.cardiacscout.provider.user")) {
            assertTrue(c.moveToNext());
            assertEquals("a@b.c", c.getString(c.getColumnIndexOrThrow("email")));
        }
        try (Cursor c = query("content://com.brirotro.cardiacscout.provider.note")) {
            assertTrue(c.moveToNext());
            assertEquals(1000, c.getLong(c.getColumnIndexOrThrow("eventRecordTime")));
        }
        // A URI ending in an id asks for one item, so the item content type is expected.
        assertEquals(SampleDataProvider.Companion.getContentTypeItem(), RuntimeEnvironment.getApplication()
                .getContentResolver().getType(Uri.parse("content://org.test.auth/sampleData/7")));
    }
}
