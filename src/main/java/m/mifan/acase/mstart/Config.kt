/*
 * Camera settings read from the menu XML.
 */
package m.mifan.acase.mstart

class Config(
    var model: String = "",
    var liveStreamUrl1: String = "",
    var liveStreamUrl2: String = "",
    var enableGps: Boolean = false
) {

    /**
     * True unless exactly one stream URL is set: ("x", "") gives false.
     */
    fun isMultiCamera(): Boolean {
        return (liveStreamUrl1.isEmpty() && liveStreamUrl2.isEmpty())
            || (liveStreamUrl1.isNotEmpty() && liveStreamUrl2.isNotEmpty())
    }
}
