package unified.vpn.sdk

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.annotation.RequiresApi
import java.util.concurrent.ScheduledExecutorService

/**
 * Follows the system's default network and reports each change of it to the listener on the
 * executor. From O on, a new default network's onAvailable is always followed by
 * onCapabilitiesChanged, so that one reports it.
 */
@RequiresApi(Build.VERSION_CODES.O)
internal class ConnectionObserver(private val context: Context, private val executor: ScheduledExecutorService) {
    fun start(tag: String, listener: ConnectionListener): ConnectionSubscription {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onLost(network: Network) = report()
            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) = report()

            private fun report() {
                executor.execute { listener.onNetworkChange(ConnectionInfo()) }
            }
        }
        connectivityManager.registerDefaultNetworkCallback(callback, Handler(Looper.getMainLooper()))
        return ConnectionSubscription { connectivityManager.unregisterNetworkCallback(callback) }
    }
}
