// Plain stand-in for Google Maps (the real SDK needs Google Play services, a host program these
// machines lack): only the members the app calls. The map is ready at once and keeps the camera
// position, the markers and the polylines it is given.
package com.google.android.gms.maps

import android.app.Fragment
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions

fun interface OnMapReadyCallback {
    fun onMapReady(map: GoogleMap)
}

class MapFragment : Fragment() {
    val map = GoogleMap()

    /**
     * Returns a plain tinted view with no map drawn, unlike the real MapFragment.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        View(inflater.context).apply { setBackgroundColor(Color.rgb(200, 230, 201)) }

    /**
     * Calls back at once on the caller's thread, whereas the real getMapAsync delivers the map
     * later on the main thread.
     */
    fun getMapAsync(callback: OnMapReadyCallback) = callback.onMapReady(map)
}

class UiSettings {
    var isZoomControlsEnabled = true
}

class CameraUpdate(val position: (CameraPosition) -> CameraPosition)

object CameraUpdateFactory {
    fun zoomTo(zoom: Float) = CameraUpdate { CameraPosition(it.target, zoom, it.tilt, it.bearing) }
    fun newCameraPosition(position: CameraPosition) = CameraUpdate { position }
}

class GoogleMap {
    fun interface OnCameraChangeListener {
        fun onCameraChange(position: CameraPosition)
    }

    val uiSettings = UiSettings()
    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 2f, 0f, 0f)
        private set
    val markers = mutableListOf<Marker>()
    val polylines = mutableListOf<Polyline>()
    private var cameraChange: OnCameraChangeListener? = null

    fun moveCamera(update: CameraUpdate) {
        cameraPosition = update.position(cameraPosition)
        cameraChange?.onCameraChange(cameraPosition)
    }

    fun setOnCameraChangeListener(listener: OnCameraChangeListener) {
        cameraChange = listener
    }

    fun addMarker(options: MarkerOptions) = Marker(options, markers).also { markers += it }

    fun addPolyline(options: PolylineOptions) = Polyline(options, polylines).also { polylines += it }
}
