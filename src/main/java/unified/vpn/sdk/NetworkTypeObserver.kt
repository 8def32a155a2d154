/*
 * Each start call runs one subscription. The caller's executor builds a connection observer, the
 * current generic code is sent once right away, and every later change re-queries the source
 * instead of reading the change event.
 */
package unified.vpn.sdk

import android.content.Context
import java.util.concurrent.ScheduledExecutorService

/**
 * Subscribes to connection changes and passes the current generic network type code
 * to the callback on start and on every network change
 */
internal class NetworkTypeObserver(
    private val context: Context,
    private val networkTypeSource: NetworkTypeSource,
    private val connectionObserverFactory: ConnectionObserverFactory
) : ConnectionListener {

    private var callback: Consumer<Int>? = null
    private var subscription: ConnectionSubscription? = null

    fun start(executor: ScheduledExecutorService, callback: Consumer<Int>?) {
        this.callback = callback
        connectionObserverFactory.create(
            context = context,
            executor = executor
        ).also { connectionObserver ->
            if (callback != null) {
                // Errors from the source or from the callback are swallowed here, so start still
                // goes on to subscribe.
                try {
                    callback.accept(networkTypeSource.getGenericNetworkType(null).code())
                } catch (ignore: Exception) {
                }
            }
            subscription = connectionObserver.start("NetworkTypeObserver", this)
        }
    }

    fun stop() {
        // This only cancels; the stored callback stays set, and a later start replaces the
        // subscription.
        subscription?.cancel()
    }


    override fun onNetworkChange(connectionInfo: ConnectionInfo) {
        // This query sits outside the try, so a failure here reaches whoever called
        // onNetworkChange.
        val networkType: NetworkStatus.GenericNetworkType = networkTypeSource.getGenericNetworkType(null)
        if (callback != null) {
            try {
                callback?.accept(networkType.code())
            } catch (ignore: Exception) {
            }

        }
    }
}
