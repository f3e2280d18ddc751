/*
 * Checks that a HealthData written into an Android Parcel and read back through its CREATOR keeps
 * its heart rate, record time and motion samples, negative axis values included.
 */
package com.brirotro.cardiacscout.model;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import com.brirotro.sdk.model.Motion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HealthDataParcelTest {

    @Test
    public void motionSamplesSurviveAParcel() {
        HealthData data = new HealthData();
        data.setRecordTime(5000L);
        data.setHr(64);
        data.setAcc(new Motion[]{new Motion(1, 2, 3), new Motion(-4, 5, -6)});
        Parcel parcel = Parcel.obtain();
        data.writeToParcel(parcel, 0);
        // The read has to start where the write began; without rewinding to position 0 the CREATOR
        // would read from the end of the written data.
        parcel.setDataPosition(0);
        HealthData copy = HealthData.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(2, copy.getAcc().length);
        assertEquals(-6, copy.getAcc()[1].z);
        assertEquals(64, (int) copy.getHr());
        assertEquals(5000L, (long) copy.getRecordTime());
    }
}
