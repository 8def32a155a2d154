package unified.vpn.sdk

import android.content.Context
import android.net.wifi.WifiInfo
import android.os.Build
import androidx.annotation.RequiresApi
import java.util.concurrent.ScheduledExecutorService

@RequiresApi(Build.VERSION_CODES.Q)
internal class NetworkTypeSourceQ(context: Context, managerProvider: ManagerProvider,
                                  val scheduledExecutorService: ScheduledExecutorService,
                                  connectionObserverFactory: ConnectionObserverFactory):
    NetworkTypeSourceCompat(context, managerProvider, connectionObserverFactory) {

    /**
     * Takes the connection's security type from S on; where that is not told, as on Q and R, the
     * capabilities of the scan result with the connection's BSSID. UNKNOWN when neither tells.
     */
    override fun getSecurity(connectionInfo: WifiInfo): NetworkStatus.Security {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            when (connectionInfo.currentSecurityType) {
                WifiInfo.SECURITY_TYPE_UNKNOWN -> {}
                WifiInfo.SECURITY_TYPE_OPEN -> return NetworkStatus.Security.OPEN
                else -> return NetworkStatus.Security.SECURE
            }
        }
        val capabilities = managerProvider.wifiManager?.scanResults
            ?.firstOrNull { it.BSSID == connectionInfo.bssid }?.capabilities
            ?: return NetworkStatus.Security.UNKNOWN
        return if (SECURE_CAPABILITIES.any { capabilities.contains(it) }) {
            NetworkStatus.Security.SECURE
        } else {
            NetworkStatus.Security.OPEN
        }
    }

    companion object {
        private val SECURE_CAPABILITIES = listOf("WEP", "PSK", "EAP", "SAE")
    }
}
