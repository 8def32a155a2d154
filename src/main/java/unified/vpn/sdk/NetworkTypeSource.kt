/*
 * Contract for reading the device's active network type, Wi-Fi details, VPN and IPv6-only state,
 * and for creating observers that push generic type codes.
 */
package unified.vpn.sdk

import android.content.Intent

internal interface NetworkTypeSource {
    fun getGenericNetworkType(intent: Intent?): NetworkStatus.GenericNetworkType
    fun getNetworkTypeRaw(intent: Intent?): Int
    val detailedNetworkType: NetworkStatus.NetworkType
    val networkStatus: NetworkStatus
    val networkSecurity: NetworkStatus.Security
    fun observe(): NetworkTypeObserver
    fun isVpn(intent: Intent?): Boolean
    val isNetworkIpV6Only: Boolean
    val wifiSignalLevel: Int
}
