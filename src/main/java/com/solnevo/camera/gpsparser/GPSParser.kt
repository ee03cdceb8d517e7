/*
 * Wraps a native library, loaded when the object is first used, that reads GPS records from a
 * video file. parse splits the returned text on '|' into GpsInfo objects, and hasGps asks the
 * library whether a file carries such data.
 */
package com.solnevo.camera.gpsparser

object GPSParser {
    private external fun hasGPS(path: String, type: Int): Int
    private external fun parserGPS(path: String, ts: Int): String?

    fun parse(path: String): Array<GpsInfo>? {
        // Paths ending in mov, in any case, pass 2; every other path passes 1.
        val ts = if (path.endsWith("mov",true)) 2 else 1
        val result = try {
            parserGPS(path, ts)
        } catch (ex: Exception) {
            ex.printStackTrace()
            return null
        }
        if (result.isNullOrEmpty()) return null
        val items = result.split("\\|".toRegex())
        if (items.isEmpty()) return null
        return Array(items.size) { GpsInfo(items[it]) }
    }

    fun hasGps(path: String): Boolean {
        try {
            if(hasGPS(path, if (path.endsWith("ts",true)) 1 else 0)==1){
                return true
            }
            return  false
        } catch (ex: Exception) {
            return  false
        }
    }

    init {
        System.loadLibrary("mp4Parser-lib")
    }
}
