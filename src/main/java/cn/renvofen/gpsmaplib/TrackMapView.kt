/*
 * Base for map views: subclasses set up the map, supply its Fragment and take position updates
 * with a heading.
 */
package cn.renvofen.gpsmaplib

import android.app.Fragment
import android.content.Context

abstract class TrackMapView(
    protected val context: Context,
   ) {
    protected var mapZoom: Float = 18.0f
    abstract fun intiMapView()
    abstract fun getMapFragment(): Fragment
    abstract fun updateCoordinate(lat: Double, lon: Double, angle: Float)

}
