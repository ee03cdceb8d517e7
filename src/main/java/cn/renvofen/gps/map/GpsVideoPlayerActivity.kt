/*
 * Plays a GPS-tagged video while showing the recorded position on a Google Map, the speed on a
 * dashboard and latitude/longitude as text. onCreate builds the views, creates a
 * GpsVideoPlayerViewModel with this activity as its event target, registers itself with the
 * player, requests the map asynchronously and then loads the video path from the intent. Player
 * play/pause events start or stop the view model, which can read playback position and duration
 * back and reports speed, coordinates and the track. A full-screen toggle switches orientation and
 * hides everything except the player.
 */
package cn.renvofen.gps.map

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.example.mapgooglelibrary.R
import com.solnevo.camera.gpsparser.GPSParser
import com.solnevo.camera.gpsparser.GpsVideoPlayerViewModel
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapFragment
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import kotlinx.android.synthetic.main.activity_gps_video_player.*
import m.mifan.player.PlayerView

class GpsVideoPlayerActivity : Activity(), GpsVideoPlayerViewModel.Event, PlayerView.Event {

    companion object {
        /**
         * 打开视频播放界面
         */
        @JvmStatic
        fun open(context: Context, gpsVideoPath: String) {
            val intent = Intent(context, GpsVideoPlayerActivity::class.java)
            intent.putExtra(PATH, gpsVideoPath)
            context.startActivity(intent)
        }

        /**
         * Intent extra key written by open and read back by loadGpsVideo.
         */
        const val PATH = "gps_video_path"

        /**
         * Applies the same GPS check that loadGpsVideo uses before loading, so callers can test a
         * file before opening this screen.
         */
        fun hasGps(path: String): Boolean {
            return GPSParser.hasGps(path)
        }
    }

    /**
     * Playback state drives the view model, so GPS updates run only while the video is playing.
     */
    override fun onPlayStatus(play: Boolean) {
        if (play) viewModel.start() else viewModel.stop()
    }

    override fun onSpeedChange(speed: Int) {
        viewDashboard.setVelocity(speed)
    }

    override fun onCoordinateChange(lat: Float, lon: Float) {
        viewTextLat.text = "$latText:$lat"
        viewTextLon.text = "$lonText:$lon"
    }

    override fun onCoordinatePathChange(list: MutableList<LatLng>, angle: Float) {
        // Takes the newest point as the car position, so the list must not be empty. update() also
        // needs googleMap, which is set only in onMapReady; until then the track is not drawn.
        if (::googleMap.isInitialized) update(list.last(), angle, list)
    }

    /**
     * position and duration forward the player's values through the view model's Event interface.
     */
    override val position: Long
        get() = viewPlayer.position

    override val duration: Long
        get() = viewPlayer.duration

    private lateinit var viewModel: GpsVideoPlayerViewModel
    private var viewFullScreenButton: ImageView? = null
    private lateinit var googleMap: GoogleMap
    /**
     * The marker and polyline currently on the map, kept so update can remove them before drawing
     * replacements; this leaves at most one of each on screen.
     */
    private var lastPolyLine: Polyline? = null
    private var lastMark: Marker? = null
    /**
     * Starts at 18 and is overwritten on every camera change, so a zoom level the user picks is
     * kept when update recenters the camera.
     */
    internal var mapZoom = 18f

    private var lonText: String = ""
    private var latText: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_gps_video_player)
        lonText = getString(cn.renvofen.gpsmaplib.R.string.lon)
        latText = getString(cn.renvofen.gpsmaplib.R.string.lat)
        viewFullScreenButton = findViewById(R.id.viewFullScreenButton)

        // Created before loadGpsVideo, which calls loadVideo on it, and before the player can
        // report a play status.
        viewModel = GpsVideoPlayerViewModel(this)
        // The button's selected state doubles as the full-screen flag: selected means full screen.
        viewFullScreenButton?.setOnClickListener {
            it.isSelected = !it.isSelected
            setFullScreen(it.isSelected)
        }
        viewPlayer.setPlayEvent(this)
        //config google map
        confMap()
        loadGpsVideo()
    }

    private fun confMap() {
        val mapFragment = fragmentManager.findFragmentById(R.id.fragment) as MapFragment
        mapFragment.getMapAsync(object : OnMapReadyCallback {

            override fun onMapReady(map: GoogleMap) {
                googleMap = map
                googleMap.moveCamera(CameraUpdateFactory.zoomTo(mapZoom))
                googleMap.uiSettings.isZoomControlsEnabled = false
                // Also fires for update's own moveCamera, which passes the same mapZoom back, so
                // the stored zoom stays stable.
                googleMap.setOnCameraChangeListener(object : GoogleMap.OnCameraChangeListener {
                    override fun onCameraChange(position: CameraPosition) {
                        mapZoom = position.zoom
                    }
                })
            }
        })
    }

    private fun update(mLatLng: LatLng, angle: Float, list: List<LatLng>) {

        // Centres on the car with tilt 0 and bearing 0, so the map stays north-up and the heading
        // is shown only by the marker's rotation.
        googleMap.moveCamera(
            CameraUpdateFactory.newCameraPosition(
                CameraPosition(
                    mLatLng,
                    mapZoom,
                    0f,
                    0f
                )
            )
        )
        val options = MarkerOptions()
        options.position(mLatLng)
        options.draggable(false)
        options.icon(
            BitmapDescriptorFactory.fromBitmap(
                BitmapFactory.decodeResource(
                    resources,
                    R.drawable.car
                )
            )
        )

        //删除上一个marker
        if (lastMark != null) {
            lastMark?.remove()
        }
        // Rotates the car icon to the heading angle passed in from onCoordinatePathChange.
        options.rotation(angle)
        lastMark = googleMap.addMarker(options)

        // The whole track is redrawn from the full list on each update as a 10-pixel red line.
        if (lastPolyLine != null) {
            lastPolyLine?.remove()
        }
        lastPolyLine = googleMap.addPolyline(
            PolylineOptions()
                .addAll(list)
                .width(10f)
                .color(Color.RED)
        )
    }

    /**
     * Releases the view model and then the player.
     */
    override fun onDestroy() {
        super.onDestroy()
        viewModel.release()
        viewPlayer.release()
    }

    /**
     * Full screen requests sensor landscape, hides the map, dashboard and coordinate labels, and
     * clears the container's ratio. Leaving it requests sensor portrait, shows them again and
     * restores the ratio "H,16:9", which in ConstraintLayout sizes the player container's height
     * from its width.
     */
    private fun setFullScreen(full: Boolean) {
        val icon: Int
        val landscape: Int
        val visibility: Int
        val ratio: String
        if (full) {
            icon = R.drawable.exo_controls_fullscreen_exit
            landscape = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            visibility = View.GONE
            ratio = ""
        } else {
            icon = R.drawable.exo_controls_fullscreen_enter
            landscape = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            visibility = View.VISIBLE
            ratio = "H,16:9"
        }
        setRequestedOrientation(landscape)
        viewFullScreenButton?.let {
            it.setImageResource(icon)
        }
        viewMapContainer.visibility = visibility
        viewDashboard.visibility = visibility
        viewTextLat.visibility = visibility
        viewTextLon.visibility = visibility
        (viewPlayerContainer.layoutParams as ConstraintLayout.LayoutParams).dimensionRatio = ratio
    }

    private fun loadGpsVideo() {
        // A missing extra becomes an empty path and returns early; a file without GPS data also
        // returns, so neither the view model nor the player gets a source.
        val path = intent?.getStringExtra(PATH) ?: ""
        if (path.isEmpty()) return
        if (!GPSParser.hasGps(path)) {
            println("==============不是gps视频")
            return
        }
        // The view model and the player are given the same path.
        viewModel.loadVideo(path)
        viewPlayer.setDataSource(path)
    }
}
