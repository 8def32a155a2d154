/*
 * Checks NetworkTypeSourceQ against Robolectric's simulated connectivity, telephony and Wi-Fi
 * services. The helpers rewrite the active network's transports, the telephony network type, or
 * the Wi-Fi connection and scan results, and each test then reads the source's answers at once.
 * Observer tests pass through the main looper and the single-thread executor, so settle() must run
 * before checking what a change reported.
 */
package unified.vpn.sdk

import android.Manifest
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.TRANSPORT_CELLULAR
import android.net.NetworkCapabilities.TRANSPORT_ETHERNET
import android.net.NetworkCapabilities.TRANSPORT_VPN
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import android.net.wifi.ScanResult
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Looper
import android.telephony.TelephonyManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWifiManager
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.NetworkInterface
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class NetworkTypeSourceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val connectivityManager = app.getSystemService(ConnectivityManager::class.java)!!
    private val executor = Executors.newSingleThreadScheduledExecutor()
    /**
     * The source is built directly rather than through the factory, so these tests pin the Q
     * behaviour whatever the factory picks.
     */
    private val source = NetworkTypeSourceQ(app, ManagerProvider(app), executor, ConnectionObserverFactory())

    /**
     * Replaces the active network's capabilities with a fresh set holding only the given
     * transports, so each call undoes the previous one.
     */
    private fun network(vararg transports: Int) {
        val capabilities = ShadowNetworkCapabilities.newInstance()
        transports.forEach { shadowOf(capabilities).addTransportType(it) }
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.activeNetwork, capabilities)
    }

    /**
     * With no active network info, the tests expect NO_CONNECTION, raw type -1 and generic type
     * NONE.
     */
    private fun noNetwork() = shadowOf(connectivityManager).setActiveNetworkInfo(null)

    private fun cellular(networkType: Int) {
        // Granted before the telephony type is set; cellular answers in the tests rely on this
        // helper having run.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setNetworkType(networkType)
        network(TRANSPORT_CELLULAR)
    }

    /**
     * Puts one scan result per capability string under the connection's BSSID; with none given,
     * the scan list is empty and getSecurity finds no capabilities.
     */
    private fun wifi(securityType: Int, vararg scanCapabilities: String) {
        network(TRANSPORT_WIFI)
        val wifiManager = app.getSystemService(WifiManager::class.java)
        shadowOf(wifiManager).setConnectionInfo(WifiInfo.Builder().setSsid("Home".toByteArray())
            .setBssid("02:00:00:00:00:01").setCurrentSecurityType(securityType).build())
        shadowOf(wifiManager).setScanResults(scanCapabilities.map {
            ScanResult().apply { BSSID = "02:00:00:00:00:01"; capabilities = it }
        })
    }

    /**
     * Idling the main looper fires callbacks registered on its Handler; the empty task then waits
     * until the single executor thread has run every report queued before it.
     */
    private fun settle() {
        shadowOf(Looper.getMainLooper()).idle()
        executor.submit {}.get()
    }

    @Test
    fun factoryGivesOneSourceForQAndAbove() {
        val factory = NetworkTypeSourceFactory(app, ManagerProvider(app), ConnectionObserverFactory())
        val first = factory.create(executor)
        assertTrue(first is NetworkTypeSourceQ)
        // A second create, even with another executor, must return the very same instance.
        assertSame(first, factory.create(Executors.newSingleThreadScheduledExecutor()))
    }

    @Test
    fun genericNetworkType() {
        network(TRANSPORT_WIFI)
        assertEquals(1, source.getGenericNetworkType(null).code())
        cellular(TelephonyManager.NETWORK_TYPE_LTE)
        // LTE and, two lines on, NR are both expected to give code 0.
        assertEquals(0, source.getGenericNetworkType(null).code())
        cellular(TelephonyManager.NETWORK_TYPE_NR)
        assertEquals(0, source.getGenericNetworkType(null).code())
        network(TRANSPORT_ETHERNET)
        assertEquals(-1, source.getGenericNetworkType(null).code())
    }

    @Test
    fun detailedNetworkType() {
        network(TRANSPORT_WIFI)
        assertEquals(NetworkStatus.NetworkType.WiFi, source.detailedNetworkType)
        // Before cellular() has granted READ_PHONE_STATE or set a telephony type, a cellular
        // transport is expected to give UNKNOWN.
        network(TRANSPORT_CELLULAR)
        assertEquals(NetworkStatus.NetworkType.UNKNOWN, source.detailedNetworkType)
        cellular(TelephonyManager.NETWORK_TYPE_GSM)
        assertEquals(NetworkStatus.NetworkType.GSM, source.detailedNetworkType)
        cellular(TelephonyManager.NETWORK_TYPE_1xRTT)
        assertEquals(NetworkStatus.NetworkType.XRTT, source.detailedNetworkType)
        network(TRANSPORT_ETHERNET)
        assertEquals(NetworkStatus.NetworkType.UNKNOWN, source.detailedNetworkType)
        noNetwork()
        assertEquals(NetworkStatus.NetworkType.NO_CONNECTION, source.detailedNetworkType)
    }

    @Test
    fun networkTypeRawTakesFirstListedTransport() {
        // WIFI is expected although VPN was added first, so the answer does not follow the order
        // of adding.
        network(TRANSPORT_VPN, TRANSPORT_WIFI)
        assertEquals(TRANSPORT_WIFI, source.getNetworkTypeRaw(null))
        network(TRANSPORT_VPN)
        assertEquals(TRANSPORT_VPN, source.getNetworkTypeRaw(null))
        noNetwork()
        assertEquals(-1, source.getNetworkTypeRaw(null))
    }

    @Test
    fun networkStatus() {
        wifi(WifiInfo.SECURITY_TYPE_PSK)
        // PSK security type leads to SECURE, alongside the SSID and BSSID set by wifi().
        assertEquals(NetworkStatus(NetworkStatus.GenericNetworkType.WIFI, "Home", "02:00:00:00:00:01",
            NetworkStatus.Security.SECURE), source.networkStatus)
        network(TRANSPORT_ETHERNET)
        assertEquals(NetworkStatus.GenericNetworkType.LAN, source.networkStatus.genericNetworkType)
        noNetwork()
        assertEquals(NetworkStatus.GenericNetworkType.NONE, source.networkStatus.genericNetworkType)
    }

    @Test
    fun networkSecurity() {
        wifi(WifiInfo.SECURITY_TYPE_OPEN)
        assertEquals(NetworkStatus.Security.OPEN, source.networkSecurity)
        wifi(WifiInfo.SECURITY_TYPE_UNKNOWN)
        assertEquals(NetworkStatus.Security.UNKNOWN, source.networkSecurity)
        // Unknown type falls back to scan capabilities: the string contains PSK, so SECURE;
        // "[ESS]" below contains none of WEP, PSK, EAP or SAE, so OPEN.
        wifi(WifiInfo.SECURITY_TYPE_UNKNOWN, "[WPA2-PSK-CCMP][ESS]")
        assertEquals(NetworkStatus.Security.SECURE, source.networkSecurity)
        wifi(WifiInfo.SECURITY_TYPE_UNKNOWN, "[ESS]")
        assertEquals(NetworkStatus.Security.OPEN, source.networkStatus.security)
    }

    @Test
    fun isVpn() {
        network(TRANSPORT_WIFI, TRANSPORT_VPN)
        assertTrue(source.isVpn(null))
        network(TRANSPORT_WIFI)
        assertFalse(source.isVpn(null))
    }

    @Test
    fun isNetworkIpV6Only() {
        // The expectation comes from the host's real interfaces, since the source reads the
        // machine running the test; IPv6-only means some IPv6 address and no IPv4 once loopback
        // and link-local are dropped.
        val addresses = NetworkInterface.getNetworkInterfaces().toList().flatMap { it.inetAddresses.toList() }
            .filter { !it.isLoopbackAddress && !it.isLinkLocalAddress }
        assertEquals(addresses.any { it is Inet6Address } && addresses.none { it is Inet4Address },
            source.isNetworkIpV6Only)
    }

    @Test
    fun wifiSignalLevel() {
        ShadowWifiManager.setSignalLevelInPercent(0.5f)
        // At 50 percent signal the source is expected to give level 2.
        assertEquals(2, source.wifiSignalLevel)
    }

    @Test
    fun observeReportsChangesUntilStopped() {
        network(TRANSPORT_WIFI)
        val codes = mutableListOf<Int>()
        val observer = source.observe()
        observer.start(executor) { codes.add(it) }
        // Start reports the current type at once, before any settle.
        assertEquals(listOf(1), codes)
        network(TRANSPORT_ETHERNET)
        settle()
        assertEquals(-1, codes.last())
        observer.stop()
        val reported = codes.size
        // After stop, a further change and settle must add nothing.
        network(TRANSPORT_WIFI)
        settle()
        assertEquals(reported, codes.size)
    }

    @Test
    fun observerSwallowsCallbackErrorsAndTakesNoCallback() {
        val calls = AtomicInteger()
        val observer = source.observe()
        observer.start(executor) { calls.incrementAndGet(); throw IllegalStateException() }
        observer.onNetworkChange(ConnectionInfo())
        // Two calls, one from start and one from the direct onNetworkChange, show that neither let
        // the thrown exception escape.
        assertEquals(2, calls.get())
        // A null callback must be accepted and a change must then pass without error.
        source.observe().apply { start(executor, null); onNetworkChange(ConnectionInfo()) }
    }
}
