// Stand-in for what the Kotlin Android Extensions plugin (not available under Maven) generates:
// the view accessors the activity_gps_video_player synthetic import resolves to.
package kotlinx.android.synthetic.main.activity_gps_video_player

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.example.mapgooglelibrary.R
import com.solnevo.camera.gpsparser.DashboardView2
import m.mifan.player.PlayerView

val Activity.viewPlayer: PlayerView get() = findViewById(R.id.viewPlayer)
val Activity.viewDashboard: DashboardView2 get() = findViewById(R.id.viewDashboard)
val Activity.viewTextLat: TextView get() = findViewById(R.id.viewTextLat)
val Activity.viewTextLon: TextView get() = findViewById(R.id.viewTextLon)
val Activity.viewMapContainer: View get() = findViewById(R.id.viewMapContainer)
val Activity.viewPlayerContainer: View get() = findViewById(R.id.viewPlayerContainer)
