/*
 * Maps a firmware version string to an enum entry. A name with no exact match falls back to Old,
 * V1_2_1_0008 or New, chosen by comparing it against two reference versions with
 * AppUtils.isNewerVersion.
 */
package app.device.manager

import app.ui.util.AppUtils

enum class FirmwareVersion(
    val versionName: String
) {
    Old("Old"), V1_2_1_0008("1.2.1.0008"), V1_2_1_0012("1.2.1.0012"), V1_2_1_0013(
        "1.2.1.0013"
    ),
    V1_2_1_0016("1.2.1.0016"), V1_2_1_0023("1.2.1.0023"),
    V1_3_3("1.3.3"),

    New("New");

    companion object VersionParser {
        /**
         * An exact match ignoring case wins first, so "new" returns New and "1.3.3" returns
         * V1_3_3.
         */
        fun fromVersionName(versionName: String): FirmwareVersion {
            FirmwareVersion.values().forEach {
                if (it.versionName.equals(versionName,true)) {
                    return it
                }
            }
            // Other names resolve to Old, V1_2_1_0008 or New. For example, "1_2_1_0012" becomes
            // "1.2.1.0012" but never returns V1_2_1_0012.
            val v = versionName.replace("_", ".")
            // v is compared with V1_2_1_0008 first, then with V1_2_1_0013, and the first check
            // that holds decides.
            return if (AppUtils.isNewerVersion(
                    v,
                    V1_2_1_0008.versionName
                )
            ) {
                Old
            } else if (AppUtils.isNewerVersion(
                    V1_2_1_0013.versionName,
                    v
                )
            ) {
                New
            } else {
                // From 1.2.1.0008 up to 1.2.1.0013: older than V1_2_1_0013.
                V1_2_1_0008
            }

        }
    }
}
