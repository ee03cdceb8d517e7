/*
 * One key and value parsed from a device socket event line.
 */
package m.mifan.acase.mstart

data class EventData(val key: String, val value: String)
