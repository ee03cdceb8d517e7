/*
 * Maps a device's connection IP to a Chip and holds one shared MsCase instance, calling release on
 * it whenever the IP matches no known chip.
 */
package m.mifan.acase.core

import m.mifan.acase.mstart.API_HOST_MS
import m.mifan.acase.mstart.MsCase

object CameraCompat {

    private val lock = Any()

    private val emptyCase = EmptyCase()

    @JvmStatic
    val case: Case = MsCase()

    /** 是否需要做兼容处理 */
    @JvmStatic
    var isNeedCompat: Boolean = true

    @JvmStatic
    fun checkDevice(ip: String): Chip? {
        val chip: Chip? = when (ip) {
            API_HOST_MS -> Chip.MStart
            else -> null
        }
        println("================Chip:$chip ,ip:$ip")
        // For example, API_HOST_MS yields MStart and leaves the case alone, while any other IP
        // yields null, sets this flag to false and calls release again on each such call.
        isNeedCompat = chip != null
        if (!isNeedCompat && case !is EmptyCase) {
            case.release()
        }
        return chip
    }
}
