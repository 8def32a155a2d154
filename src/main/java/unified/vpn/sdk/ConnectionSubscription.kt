/*
 * Returned by ConnectionObserver.start; cancel unregisters that start's network callback.
 */
package unified.vpn.sdk

internal fun interface ConnectionSubscription {
    fun cancel()
}
