/*
 * Keeps a map track in step with video playback. loadVideo parses records off the main thread and
 * then posts start to the timer's handler. start rebuilds the path up to the current position, and
 * each one-second tick reports speed and position and appends a point.
 */
package com.solnevo.camera.gpsparser

import com.google.android.gms.maps.model.LatLng
import kotlin.concurrent.thread

class GpsVideoPlayerViewModel(private val event: Event) {
    private val timer = Timer(this::onTimerChange, 1000)
    private var gpsInfos: Array<GpsInfo> = arrayOf()
    private val pointList: MutableList<LatLng> = mutableListOf()
    fun loadVideo(videoPath: String) {
        thread {
            // A null result keeps the records that were loaded before.
            GPSParser.parse(videoPath)?.apply { gpsInfos = this }


            timer.handler.post { start() }
        }


    }

    fun start() {
        if (gpsInfos.isEmpty()) return
        println("====== timet start")
        pointList.clear()
        // 30000 ms of 60000 with 120 records gives 60, so points 0 to 60 are added and angle comes
        // from record 60; minOf caps the index when position passes duration.
        val position: Int = (event.position * 1F / event.duration * gpsInfos.size).toInt()
        var angle = 0f
        for (i in 0..minOf(position, gpsInfos.lastIndex)) {
            gpsInfos.run {
                angle = this[i].angle
                pointList.add(LatLng(this[i].latitude, this[i].longitude))
            }

        }

        event.onCoordinatePathChange(pointList,angle)
        timer.start()
    }

    fun stop() {
        println("====== timet stop")
        pointList.clear()
        timer.stop()
    }

    fun release() = stop()


    /**
     * The tick value is ignored. A point is appended on every tick even when idx has not moved,
     * and idx equal to size returns early.
     */
    private fun onTimerChange(value: Int) {
        if (gpsInfos.isEmpty()) return
        val idx = (event.position * 1F / event.duration * gpsInfos.size).toInt()
        val info = gpsInfos.getOrNull(idx) ?: return
        // speed is reported in knots, 1.852 converts it to km/h
        event.onSpeedChange((info.speed * 1.852).toInt())
        event.onCoordinateChange(info.latitude.toFloat(), info.longitude.toFloat())
        println("### ${info.speed * 1.852}")
        println("==== ${pointList.joinToString()}")

        pointList.add(LatLng(info.latitude, info.longitude))
        event.onCoordinatePathChange(pointList, info.angle)
    }


    interface Event {
        val position: Long
        val duration: Long

        fun onSpeedChange(speed: Int)
        fun onCoordinateChange(lat: Float, lon: Float)
        fun onCoordinatePathChange(list: MutableList<LatLng>, angle: Float)
    }
}
