package unified.vpn.sdk

/**
 * Handed to listeners on each network change; they re-read what they need from the system.
 */
internal class ConnectionInfo
