package com.solnevo.camera.gpsparser.map

data class XLatLng(val latitude: Double, val longitude: Double)

object Converter {
    /** A GPS record's raw ddmm.mmmm latitude and dddmm.mmmm longitude into decimal degrees. */
    fun convert(lat: Double, lon: Double) = XLatLng(toDegrees(lat), toDegrees(lon))

    private fun toDegrees(value: Double): Double {
        val degrees = (value / 100).toInt()
        return degrees + (value - degrees * 100) / 60
    }
}
