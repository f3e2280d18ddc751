package app.base.net

import android.content.Context
import android.net.ConnectivityManager

/** Whether the device has a connected network right now. */
object NetworkChecker {

    @JvmStatic
    fun isConnected(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        val info = manager?.activeNetworkInfo ?: return false
        return info.isConnected
    }
}
