/*
 * Immutable snapshot of the current network: its coarse type, the Wi-Fi SSID and BSSID, and a
 * security class, together with the enums that network sources map platform values into.
 */
package unified.vpn.sdk

import androidx.annotation.VisibleForTesting

@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal data class NetworkStatus(
    val genericNetworkType: GenericNetworkType,
    val ssid: String,
    val bssid: String,
    val security: Security
) {
    enum class GenericNetworkType(private val code: Int) {
        /**
         * These codes are what observer callbacks receive; NONE is -1.
         */
        NONE(-1), MOBILE(0), WIFI(1), LAN(2);

        fun code(): Int {
            return code
        }
    }

    enum class NetworkType {
        WiFi, XRTT, CDMA, EDGE, EVDO_0, EVDO_A, GPRS, GSM, HSDPA, HSPA, HSUPA, UMTS, EHRPD, EVDO_B, HSPAP, IDEN, IWLAN, LTE, NR, TD_SCDMA, UNKNOWN, NO_CONNECTION
    }

    enum class Security {
        UNKNOWN, OPEN, SECURE
    }
}
