/*
 * Hands out one process-wide NetworkTypeSource. On first use it picks the API 29 implementation or
 * the compat one and caches it in the companion object.
 */
package unified.vpn.sdk

import android.content.Context
import android.os.Build
import java.util.concurrent.ScheduledExecutorService

internal class NetworkTypeSourceFactory(val context: Context,
                                        private val managerProvider: ManagerProvider,
                                        val connectionObserverFactory: ConnectionObserverFactory
) {
    /**
     * Synchronized on the companion object, which holds the source, so two threads racing the
     * first call cannot create two sources, even through different factories.
     */
    fun create(scheduledExecutorService: ScheduledExecutorService): NetworkTypeSource? {
        synchronized(NetworkTypeSourceFactory) {
            if (networkTypeSource == null) {
                // Only the first call's context, managers and executor are used. Later calls with
                // other arguments still get the cached source, and the executor matters only for
                // the Q branch.
                networkTypeSource = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    NetworkTypeSourceQ(
                        context = context,
                        managerProvider = managerProvider,
                        scheduledExecutorService = scheduledExecutorService,
                        connectionObserverFactory = connectionObserverFactory,
                    )
                } else {
                    NetworkTypeSourceCompat(
                        context = context,
                        managerProvider = managerProvider,
                        connectionObserverFactory = connectionObserverFactory
                    )
                }
            }
            return networkTypeSource
        }
    }

    companion object {
        /**
         * This is never reset in this class, so the source lives as long as the process.
         */
        private var networkTypeSource: NetworkTypeSource? = null
    }
}
