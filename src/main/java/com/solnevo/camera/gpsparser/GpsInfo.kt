/*
 * Parses one comma-separated GPS record into typed fields: a time and date, three status
 * characters, speed, angle, three g-sensor values and a second time and date set. Coordinates pass
 * through Converter.convert before they are stored. The private string helpers at the end turn
 * unparsable numbers into 0 and empty fields into a space, so a malformed field never throws.
 */
package com.solnevo.camera.gpsparser

import com.solnevo.camera.gpsparser.map.Converter
import com.solnevo.camera.gpsparser.map.XLatLng

class GpsInfo(data: String) {
    var id: String = ""
    var hour: Int = 0
    var minute: Int = 0
    var second: Int = 0
    var year: Int = 0
    var month: Int = 0
    var day: Int = 0
    var status: Char = ' '
    var nSind: Char = ' '
    var eWInd: Char = ' '
    var speed: Float = 0.0f
    var angle: Float = 0.0f
    var gsensorX: Int = 0
    var gsensorY: Int = 0
    var gsensorZ: Int = 0
    var mHour: Int = 0
    var mMinute: Int = 0
    var mSecond: Int = 0
    var mYear: Int = 0
    var mMonth: Int = 0
    var mDay: Int = 0
    var isEmpty: Boolean = false

    var latitude: Double = 0.0
    var longitude: Double = 0.0

    init {
        // Fields 10 and 11 hold the raw latitude and longitude; indexes 0 to 22 are read, which
        // the size check below keeps in range.
        val params = data.split(",")
        println("==================================size:${data}")
        // Records with fewer than 23 fields keep every default, so latitude and longitude stay 0.0
        // and isEmpty stays false.
        if (params.size >= 23) {
            id = params[0]
            hour = params[1].toInt()
            minute = params[2].toInt()
            second = params[3].toInt()
            year = params[4].toInt()
            month = params[5].toInt()
            day = params[6].toInt()
            status = params[7].toChar()
            nSind = params[8].toChar()
            eWInd = params[9].toChar()
            speed = params[12].toFloat()
            angle = params[13].toFloat()
            gsensorX = params[14].toInt()
            gsensorY = params[15].toInt()
            gsensorZ = params[16].toInt()
            mHour = params[17].toInt()
            mMinute = params[18].toInt()
            mSecond = params[19].toInt()
            mYear = params[20].toInt()
            mMonth = params[21].toInt()
            mDay = params[22].toInt()
            // True only when both raw values are 0.0 or unreadable: "0.0" and "abc" give true,
            // while "0.0" and "12.5" give false.
            isEmpty = !(params[10].toDouble() != 0.0 || params[11].toDouble() != 0.0)
            // Stored coordinates are the converted ones, while isEmpty is decided on the raw
            // values.
            val  xlatng: XLatLng = Converter.convert(params[10].toDouble(), params[11].toDouble())
            latitude = xlatng.latitude
            longitude = xlatng.longitude
            println("@@@@@@@@@@@@@@@@@@@@::${params[10].toDouble()} ,${params[11].toDouble()}")

        }

    }

    /**
     * Reports the m-prefixed date and time fields, not year, hour, minute and second.
     */
    override fun toString(): String {
        return String.format(
            "[id=%s,year=%s,month=%s,day=%s,hour=%s,minute=%s,second=%s,speed=%s,angle=%s,latitude=%s,longitude=%s]",
            id,
            mYear, mMonth, mDay,
            mHour, mMinute, mSecond, speed, angle, latitude, longitude
        )
    }

    /**
     * Because these helpers are declared in the class, the calls in init use them instead of the
     * standard library conversions that throw.
     */
    private fun String.toFloat(): Float {
        return this.toFloatOrNull() ?: 0f
    }

    private fun String.toInt(): Int {
        return this.toIntOrNull() ?: 0
    }

    private fun String.toDouble(): Double {
        return this.toDoubleOrNull() ?: 0.0
    }

    /**
     * Only the first character is kept, so "AB" becomes 'A'.
     */
    private fun String.toChar(): Char {
        if (isEmpty()) return ' '
        return toCharArray().first()
    }

}
