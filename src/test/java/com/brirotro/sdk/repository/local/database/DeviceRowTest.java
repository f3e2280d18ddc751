/*
 * Exercises IDeviceDAO on a fresh database for each test. It checks that a VitalDevice is stored
 * under its address with its name, serial, model and firmware, that inserting the same address
 * again replaces the row, and that deletes by object, by id and of everything empty the table as
 * expected.
 */
package com.brirotro.sdk.repository.local.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.DeviceModel;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceRowTest {
    private IDeviceDAO dao;

    @Before
    public void setUp() throws Exception {
        // Clears the static instance through reflection so that init builds a new DatabaseManager
        // for this test's application, not one left over from an earlier test.
        Field f = DatabaseManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        DatabaseManager.init(RuntimeEnvironment.getApplication());
        dao = DatabaseManager.getInstance().getDeviceDAO();
    }

    private static Device patch(String address, String name) {
        Device d = new Device(address, name, -60);
        d.setSn("SN-" + name);
        d.setModel(DeviceModel.VV330);
        d.setFwVersion("1.0.9");
        return d;
    }

    @Test
    public void pairedDeviceRowIsSavedReplacedAndRemoved() {
        dao.insert(new VitalDevice(patch("AA:BB:CC:DD:EE:01", "VV330_01")));
        // Saving the same patch again replaces its row.
        Device renamed = patch("AA:BB:CC:DD:EE:01", "VV330_R");
        // Same address as the first insert, so queryAll must show one row carrying the new name
        // and serial.
        dao.insert(new VitalDevice(renamed));
        List<VitalDevice> rows = dao.queryAll();
        assertEquals(1, rows.size());
        VitalDevice row = rows.get(0);
        assertEquals("AA:BB:CC:DD:EE:01", row.getId());
        assertEquals("VV330_R", row.getName());
        assertEquals("SN-VV330_R", row.getSn());
        assertEquals(DeviceModel.VV330, row.getModel());
        assertEquals("1.0.9", row.getFwVersion());

        dao.delete(new VitalDevice(renamed));
        assertTrue(dao.queryAll().isEmpty());
    }

    @Test
    public void deleteByIdSkipsUnknownIdsAndDeleteAllEmptiesTheTable() {
        dao.insert(new VitalDevice(patch("AA:01", "a")), new VitalDevice(patch("AA:02", "b")));
        // AA:99 has no row and is skipped without an error. Only AA:01 is removed.
        dao.delete("AA:99", "AA:01");
        // Querying by both ids returns only the row that still exists, AA:02.
        assertEquals(1, dao.query("AA:01", "AA:02").size());
        dao.deleteAll();
        assertTrue(dao.queryAll().isEmpty());
    }
}
