/*
 * Single-method callback taking one value, so a Kotlin lambda can stand for it.
 */
package unified.vpn.sdk

internal fun interface Consumer<T> {
    fun accept(value: T)
}
