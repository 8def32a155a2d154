/*
 * Reads network state from Android system services. Transport checks on the active network's
 * capabilities choose between Wi-Fi, cellular and Ethernet, TelephonyManager refines the cellular
 * case, and detailed types are then folded into generic ones. Wi-Fi details come from
 * WifiManager's current connection info, and security is delegated to an open getSecurity that
 * returns UNKNOWN here. Most queries need API 23 and fall back to UNKNOWN, NONE, 0 or false when a
 * manager, network or capability set is missing. observe wraps this source in a
 * NetworkTypeObserver so callers get generic codes pushed on change.
 */
package unified.vpn.sdk

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.telephony.TelephonyManager
import androidx.annotation.RequiresApi
import androidx.core.app.ActivityCompat
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Enumeration

internal open class NetworkTypeSourceCompat(val context: Context, open val managerProvider: ManagerProvider,
                                            private val connectionObserverFactory: ConnectionObserverFactory):
    NetworkTypeSource {
    /**
     * Each call returns a new observer, and all of them query this same source.
     */
    override fun observe(): NetworkTypeObserver {
        return NetworkTypeObserver(
            context = context,
            networkTypeSource = this,
            connectionObserverFactory = connectionObserverFactory,
        )
    }

    override val isNetworkIpV6Only: Boolean
        get() {
            var seenIpV4 = false
            var seenIpV6 = false
            try {
                val networkInterfaces: Enumeration<NetworkInterface> =
                    NetworkInterface.getNetworkInterfaces()
                while (networkInterfaces.hasMoreElements()) {
                    val networkInterface = networkInterfaces.nextElement()
                    val addrs: Enumeration<InetAddress> = networkInterface.inetAddresses
                    while (addrs.hasMoreElements()) {
                        val inetAddress: InetAddress = addrs.nextElement()
                        if (!inetAddress.isLoopbackAddress && !inetAddress.isLinkLocalAddress) {
                            if (!seenIpV4 && inetAddress is Inet4Address) {
                                seenIpV4 = true
                            } else if (!seenIpV6 && inetAddress is Inet6Address) {
                                seenIpV6 = true
                            }
                        }
                    }
                }
            } catch (e: Throwable) {
                //Ignore
            }
            // A failure while enumerating keeps whatever was seen so far. One global IPv6 address
            // and no IPv4 address yields true, while any IPv4 address yields false.
            return seenIpV6 && !seenIpV4
        }

    override val wifiSignalLevel: Int
        get() {
            val wifiManager = managerProvider.wifiManager
                ?: return 0
            val info = wifiManager.connectionInfo
                ?: return 0
            // RSSI is bucketed into levels 0 to 4. A missing manager or missing connection info
            // also returns 0, which cannot be told apart from the weakest signal.
            return WifiManager.calculateSignalLevel(info.rssi, 5)
        }

    override val detailedNetworkType: NetworkStatus.NetworkType
        get() {
            val connectivityManager: ConnectivityManager =
                managerProvider.connectivityManager ?: return NetworkStatus.NetworkType.UNKNOWN
            // Wi-Fi is checked before cellular, so a network with both transports reports WiFi.
            // Ethernet maps to UNKNOWN, and missing capabilities give NO_CONNECTION.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val activeNetwork: Network? = connectivityManager.activeNetwork
                val networkCapabilities: NetworkCapabilities? = connectivityManager.getNetworkCapabilities(activeNetwork)
                if (networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ==
                    true) {
                    return NetworkStatus.NetworkType.WiFi
                } else if (networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ==
                    true) {
                    return cellularType
                } else if (networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ==
                    true) {
                    return NetworkStatus.NetworkType.UNKNOWN
                }
                return NetworkStatus.NetworkType.NO_CONNECTION
            } else {
                // Below API 23 there is no activeNetwork, so the type is always unknown.
                return NetworkStatus.NetworkType.UNKNOWN
            }
        }

    /**
     * TelephonyManager is read straight from the context, not through managerProvider.
     */
    private val cellularType: NetworkStatus.NetworkType
        get() {
            val telephonyManager: TelephonyManager? = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            // Without READ_PHONE_STATE the cellular subtype is never read and UNKNOWN is returned,
            // which getGenericNetworkType turns into NONE.
            val permissionCheckResult: Int = ActivityCompat.checkSelfPermission(context,
                Manifest.permission.READ_PHONE_STATE)
            if (permissionCheckResult == PackageManager.PERMISSION_GRANTED) {
                // A null TelephonyManager makes the subject null. That falls to the else branch
                // and yields UNKNOWN, as does any radio type not listed.
                return when (telephonyManager?.networkType) {
                    TelephonyManager.NETWORK_TYPE_GPRS -> NetworkStatus.NetworkType.GPRS
                    TelephonyManager.NETWORK_TYPE_EDGE -> NetworkStatus.NetworkType.EDGE
                    TelephonyManager.NETWORK_TYPE_UMTS -> NetworkStatus.NetworkType.UMTS
                    TelephonyManager.NETWORK_TYPE_CDMA -> NetworkStatus.NetworkType.CDMA
                    TelephonyManager.NETWORK_TYPE_EVDO_0 -> NetworkStatus.NetworkType.EVDO_0
                    TelephonyManager.NETWORK_TYPE_EVDO_A -> NetworkStatus.NetworkType.EVDO_A
                    TelephonyManager.NETWORK_TYPE_1xRTT -> NetworkStatus.NetworkType.XRTT
                    TelephonyManager.NETWORK_TYPE_HSDPA -> NetworkStatus.NetworkType.HSDPA
                    TelephonyManager.NETWORK_TYPE_HSUPA -> NetworkStatus.NetworkType.HSUPA
                    TelephonyManager.NETWORK_TYPE_HSPA -> NetworkStatus.NetworkType.HSPA
                    TelephonyManager.NETWORK_TYPE_IDEN -> NetworkStatus.NetworkType.IDEN
                    TelephonyManager.NETWORK_TYPE_EVDO_B -> NetworkStatus.NetworkType.EVDO_B
                    TelephonyManager.NETWORK_TYPE_LTE -> NetworkStatus.NetworkType.LTE
                    TelephonyManager.NETWORK_TYPE_NR -> NetworkStatus.NetworkType.NR
                    TelephonyManager.NETWORK_TYPE_EHRPD -> NetworkStatus.NetworkType.EHRPD
                    TelephonyManager.NETWORK_TYPE_HSPAP -> NetworkStatus.NetworkType.HSPAP
                    TelephonyManager.NETWORK_TYPE_GSM -> NetworkStatus.NetworkType.GSM
                    TelephonyManager.NETWORK_TYPE_TD_SCDMA -> NetworkStatus.NetworkType.TD_SCDMA
                    TelephonyManager.NETWORK_TYPE_IWLAN -> NetworkStatus.NetworkType.IWLAN
                    else -> NetworkStatus.NetworkType.UNKNOWN
                }
            }
            return NetworkStatus.NetworkType.UNKNOWN
        }

    /**
     * The intent is not used; the type is derived from the detailed type of the active network
     */
    override fun getGenericNetworkType(intent: Intent?): NetworkStatus.GenericNetworkType {
        return toGenericNetworkType(detailedNetworkType)
    }

    private fun toGenericNetworkType(networkType: NetworkStatus.NetworkType): NetworkStatus.GenericNetworkType {
        // The when is exhaustive over the enum with no else, so adding a NetworkType constant
        // fails compilation until it is mapped here. Ethernet arrives here as UNKNOWN and so
        // becomes NONE, not LAN as in networkStatus.
        return when (networkType) {
            NetworkStatus.NetworkType.LTE, NetworkStatus.NetworkType.NR, NetworkStatus.NetworkType.HSPA, NetworkStatus.NetworkType.HSDPA, NetworkStatus.NetworkType.HSUPA, NetworkStatus.NetworkType.GPRS, NetworkStatus.NetworkType.EDGE, NetworkStatus.NetworkType.UMTS, NetworkStatus.NetworkType.CDMA, NetworkStatus.NetworkType.EVDO_0, NetworkStatus.NetworkType.EVDO_A, NetworkStatus.NetworkType.EVDO_B, NetworkStatus.NetworkType.EHRPD, NetworkStatus.NetworkType.HSPAP, NetworkStatus.NetworkType.IDEN, NetworkStatus.NetworkType.IWLAN, NetworkStatus.NetworkType.XRTT, NetworkStatus.NetworkType.GSM, NetworkStatus.NetworkType.TD_SCDMA -> NetworkStatus.GenericNetworkType.MOBILE
            NetworkStatus.NetworkType.WiFi -> NetworkStatus.GenericNetworkType.WIFI
            NetworkStatus.NetworkType.UNKNOWN, NetworkStatus.NetworkType.NO_CONNECTION -> NetworkStatus.GenericNetworkType.NONE
        }
    }

    @get:RequiresApi(Build.VERSION_CODES.M)
    override val networkSecurity: NetworkStatus.Security
        get() {
            val wifiManager = managerProvider.wifiManager
                ?: return NetworkStatus.Security.UNKNOWN
            // A missing WifiManager and absent connection info both give UNKNOWN without calling
            // getSecurity.
            val info = wifiManager.connectionInfo ?: return NetworkStatus.Security.UNKNOWN
            return getSecurity(info)
        }

    override fun getNetworkTypeRaw(intent: Intent?): Int {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork: Network? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            connectivityManager.activeNetwork
        } else {
            null
        }
        if (activeNetwork != null) {
            val capabilities: NetworkCapabilities? =
                connectivityManager.getNetworkCapabilities(activeNetwork)
            if (capabilities != null) {
                // The order decides the result when several transports are present. A capability
                // set holding both VPN and Wi-Fi returns TRANSPORT_WIFI, because Wi-Fi is tested
                // first.
                val transports = intArrayOf(
                    NetworkCapabilities.TRANSPORT_WIFI,
                    NetworkCapabilities.TRANSPORT_CELLULAR,
                    NetworkCapabilities.TRANSPORT_ETHERNET,
                    NetworkCapabilities.TRANSPORT_BLUETOOTH,
                    NetworkCapabilities.TRANSPORT_VPN
                )
                for (transport in transports) {
                    if (capabilities.hasTransport(transport)) {
                        // This returns the platform transport constant itself, not a
                        // GenericNetworkType code.
                        return transport
                    }
                }
            }
        }
        // No active network (always the case below API 23) or no capabilities gives NONE's code,
        // -1.
        return NetworkStatus.GenericNetworkType.NONE.code()
    }

    @RequiresApi(Build.VERSION_CODES.M)
    override fun isVpn(intent: Intent?): Boolean {
        val connectivityManager: ConnectivityManager =
            managerProvider.connectivityManager ?: return false
        // A missing manager, a missing active network or missing capabilities all count as not a
        // VPN.
        val activeNetwork: Network? = connectivityManager.activeNetwork ?: return false
        val networkCapabilities: NetworkCapabilities? = connectivityManager.getNetworkCapabilities(activeNetwork)
        return networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ?: false
    }

    fun clearValue(value: String?): String {
        // Every double quote is stripped, so a quoted SSID such as "Home" becomes Home; null
        // becomes an empty string.
        return value?.replace("\"", "") ?: ""
    }

    @RequiresApi(Build.VERSION_CODES.M)
    open fun getSecurity(
        connectionInfo: WifiInfo
    ): NetworkStatus.Security {
        // Always UNKNOWN here; the method is open so a subclass can classify the connection.
        return NetworkStatus.Security.UNKNOWN
    }

    /**
     * The getter is synchronized, so concurrent callers on one instance build their snapshots one
     * at a time.
     */
    @get:Synchronized
    @get:RequiresApi(Build.VERSION_CODES.M)
    override val networkStatus: NetworkStatus
        get() {
            var genericNetworkType = NetworkStatus.GenericNetworkType.NONE
            var ssid = ""
            var bssid = ""
            var security = NetworkStatus.Security.UNKNOWN
            val wifiManager = managerProvider.wifiManager
            val connectivityManager = managerProvider.connectivityManager
            // The Wi-Fi fields are filled from WifiManager whichever transport is active, so they
            // do not depend on genericNetworkType being WIFI.
            if (wifiManager != null) {
                val info = wifiManager.connectionInfo
                if (info != null) {
                    ssid = clearValue(info.ssid)
                    bssid = clearValue(info.bssid)
                    security = getSecurity(info)
                }
            }
            if (connectivityManager != null) {
                val activeNetwork: Network? = connectivityManager.activeNetwork
                val capabilities: NetworkCapabilities? = connectivityManager.getNetworkCapabilities(activeNetwork)
                if (capabilities != null) {
                    // This uses the same Wi-Fi, cellular, Ethernet precedence as
                    // detailedNetworkType, but Ethernet becomes LAN here. Missing capabilities or
                    // any other transport leave NONE.
                    genericNetworkType = if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        NetworkStatus.GenericNetworkType.WIFI
                    } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        NetworkStatus.GenericNetworkType.MOBILE
                    } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                        NetworkStatus.GenericNetworkType.LAN
                    } else {
                        genericNetworkType
                    }
                }
            }
            return NetworkStatus(
                genericNetworkType = genericNetworkType,
                ssid = ssid,
                bssid = bssid,
                security = security
            )
        }
}
