/*
 * Declares the single release() operation that implementing types must provide.
 */
package m.mifan.acase.core

interface BaseProtocol {

    fun release()
}
