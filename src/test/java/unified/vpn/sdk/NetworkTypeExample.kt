package unified.vpn.sdk

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.Executors

/**
 * The example: joins the library as a caller does, on Robolectric's simulated device, and prints
 * what each job returns. Run by the README's example command, not by the plain test run.
 */
@RunWith(RobolectricTestRunner::class)
class NetworkTypeExample {
    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        val executor = Executors.newSingleThreadScheduledExecutor()
        val source = NetworkTypeSourceFactory(context, ManagerProvider(context), ConnectionObserverFactory())
            .create(executor)!!
        println("source: ${source.javaClass.simpleName}")
        println("generic network type: ${source.getGenericNetworkType(null)}")
        println("detailed network type: ${source.detailedNetworkType}")
        println("raw transport: ${source.getNetworkTypeRaw(null)}")
        println("network status: ${source.networkStatus}")
        println("network security: ${source.networkSecurity}")
        println("vpn: ${source.isVpn(null)}")
        println("ipv6 only: ${source.isNetworkIpV6Only}")
        println("wifi signal level: ${source.wifiSignalLevel}")
        val observer = source.observe()
        observer.start(executor) { println("observed type code: $it") }
        observer.stop()
        executor.shutdown()
    }
}
