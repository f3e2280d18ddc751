/*
 * Checks that getNextMacAddress adds one to the address with a carry between bytes and gives upper
 * case (EE:0F becomes EE:10, 00:00:ff becomes 00:01:00), and that an empty address gives null.
 */
package com.brirotro.sdk.ble.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OTAManagerTest {

    @Test
    public void dfuAddressIsTheNextMac() {
        assertEquals("AA:BB:CC:DD:EE:10", OTAManager.getNextMacAddress("AA:BB:CC:DD:EE:0F"));
        assertEquals("C0:00:00:00:01:00", OTAManager.getNextMacAddress("c0:00:00:00:00:ff"));
        assertNull(OTAManager.getNextMacAddress(""));
    }
}
