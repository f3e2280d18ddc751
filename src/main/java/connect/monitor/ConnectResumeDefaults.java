/*
 * Each helper ignores the listener passed as _this. onResume yields false, and the two scan hooks
 * do nothing.
 */
package connect.monitor;

import com.brirotro.sdk.base.connect.ConnectResumeListener;
import com.brirotro.sdk.model.Device;

/**
 * Default method bodies for {@link ConnectResumeListener}.
 */
public final class ConnectResumeDefaults {
		public static boolean $default$onResume(ConnectResumeListener _this, Device device) {
			return false;
		}

		public static void $default$onStartScan(ConnectResumeListener _this) {
		}

		public static void $default$onStopScan(ConnectResumeListener _this) {
		}
}
