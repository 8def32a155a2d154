/*
 * Builds a ConnectionObserver over the given context and executor; each call makes a new one.
 */
package unified.vpn.sdk

import android.content.Context
import java.util.concurrent.ScheduledExecutorService

internal class ConnectionObserverFactory {
    fun create(context: Context, executor: ScheduledExecutorService): ConnectionObserver {
        return ConnectionObserver(context, executor)
    }
}
