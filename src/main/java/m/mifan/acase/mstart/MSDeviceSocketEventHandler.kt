/*
 * Splits a socket line at "=" into EventData: "a=b=c" gives a/c, and a line with no "=" gives
 * empty strings.
 */
package m.mifan.acase.mstart

import m.mifan.acase.core.SocketEvent

class MSDeviceSocketEventHandler : SocketEvent.DataHandler<EventData> {

    override fun handler(data: String): EventData {
        val list = data.split("=")
        return if (list.size >= 2) EventData(list.first(), list.last()) else EventData("", "")
    }
}
