// Plain stand-in for the Google Maps model classes the app calls (see GoogleMap.kt).
package com.google.android.gms.maps.model

import android.graphics.Bitmap

data class LatLng(val latitude: Double, val longitude: Double)

/**
 * Not a data class, so two positions with the same values are not equal, unlike the real
 * CameraPosition.
 */
class CameraPosition(val target: LatLng, val zoom: Float, val tilt: Float, val bearing: Float)

class BitmapDescriptor(val bitmap: Bitmap?)

object BitmapDescriptorFactory {
    fun fromBitmap(bitmap: Bitmap?) = BitmapDescriptor(bitmap)
}

class MarkerOptions {
    var position: LatLng? = null
        private set
    var rotation = 0f
        private set
    var icon: BitmapDescriptor? = null
        private set
    var draggable = false
        private set

    fun position(latLng: LatLng) = apply { position = latLng }
    fun draggable(draggable: Boolean) = apply { this.draggable = draggable }
    fun icon(icon: BitmapDescriptor) = apply { this.icon = icon }
    fun rotation(rotation: Float) = apply { this.rotation = rotation }
}

class Marker(val options: MarkerOptions, private val owner: MutableList<Marker>) {
    fun remove() {
        owner.remove(this)
    }
}

class PolylineOptions {
    val points = mutableListOf<LatLng>()
    var width = 10f
        private set
    /**
     * Defaults to 0, which is transparent, whereas the real PolylineOptions defaults to opaque
     * black.
     */
    var color = 0
        private set

    fun addAll(points: Iterable<LatLng>) = apply { this.points += points }
    fun width(width: Float) = apply { this.width = width }
    fun color(color: Int) = apply { this.color = color }
}

class Polyline(val options: PolylineOptions, private val owner: MutableList<Polyline>) {
    fun remove() {
        owner.remove(this)
    }
}
