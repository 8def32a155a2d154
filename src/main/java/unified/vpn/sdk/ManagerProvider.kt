package unified.vpn.sdk

import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager

/**
 * Hands on the system's managers; either may be null where the device has no such service.
 */
internal class ManagerProvider(context: Context) {
    val wifiManager: WifiManager? =
        context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
    val connectivityManager: ConnectivityManager? =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
}
