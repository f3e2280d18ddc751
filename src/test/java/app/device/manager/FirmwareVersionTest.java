/*
 * Checks how FirmwareVersion.VersionParser maps version names onto constants. A known version maps
 * to its own constant, and one below the oldest known version maps to Old. One inside a known
 * range maps to that range's constant, and the bundled or a newer version maps to New. compareTo
 * then places each result before or after V1_2_1_0013.
 */
package app.device.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirmwareVersionTest {

    @Test
    public void versionRules() {
        FirmwareVersion.VersionParser parser = FirmwareVersion.VersionParser;
        assertEquals(FirmwareVersion.V1_2_1_0012, parser.fromVersionName("1.2.1.0012"));
        assertEquals(FirmwareVersion.V1_3_3, parser.fromVersionName("1.3.3"));
        // below the oldest known version
        assertEquals(FirmwareVersion.Old, parser.fromVersionName("1.2.1.0007"));
        // between 0008 and 0013: still needs the old-firmware check before an update
        assertEquals(FirmwareVersion.V1_2_1_0008, parser.fromVersionName("1_2_1_0010"));
        assertTrue(parser.fromVersionName("1.2.1.0010").compareTo(FirmwareVersion.V1_2_1_0013) < 0);
        // the bundled firmware and anything newer than 0013
        assertEquals(FirmwareVersion.New, parser.fromVersionName("1.4.0.0006"));
        assertTrue(parser.fromVersionName("1.4.0.0006").compareTo(FirmwareVersion.V1_2_1_0013) > 0);
    }
}
