/*
 * Receives each default-network change, which ConnectionObserver reports on its executor.
 */
package unified.vpn.sdk

internal interface ConnectionListener {
    fun onNetworkChange(connectionInfo: ConnectionInfo)
}
