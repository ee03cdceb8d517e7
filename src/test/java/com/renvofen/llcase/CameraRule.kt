/*
 * JUnit rule that gives each test a camera of its own. before() starts a CameraStandIn on the
 * camera.host address with a fresh temp folder, sets the emulated Wi-Fi gateway to that address
 * and grants storage write permission. after() stops the camera and deletes its folder. The
 * companion's helpers are also used on their own by tests without this rule.
 */
package com.renvofen.llcase

import android.content.Context
import android.net.DhcpInfo
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.nio.file.Files
import java.time.Duration
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import stub.camera.CameraStandIn

/** Starts the camera stand-in on the camera.host address and points the phone's Wi-Fi at it. */
class CameraRule(private val sdCard: Boolean = true) : ExternalResource() {
    /**
     * System.getProperty returns null when camera.host is not set; assigning that to a non-null
     * String throws NullPointerException when the rule is built.
     */
    val host: String = System.getProperty("camera.host")
    lateinit var camera: CameraStandIn

    override fun before() {
        // start() is called on the new instance and its result is stored, so camera is set before
        // gateway() runs.
        camera = CameraStandIn(host, Files.createTempDirectory("camera").toFile(), sdCard).start()
        gateway(host)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    override fun after() {
        // runCatching lets teardown go on when a test has already stopped the camera, as
        // ConnectionTest does.
        runCatching { camera.stop() }
        // The temp folder is removed even if stop() failed.
        camera.folder.deleteRecursively()
    }

    companion object {
        fun gateway(ip: String) {
            val wifi = RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE) as WifiManager
            // toInt throws NumberFormatException for a non-numeric part, and parts[3] throws if
            // there are fewer than four.
            val parts = ip.split(".").map { it.toInt() }
            // The first octet goes into the lowest byte: octets 1, 2, 3, 4 give 0x04030201.
            shadowOf(wifi).setDhcpInfo(DhcpInfo().apply { gateway = parts[0] or (parts[1] shl 8) or (parts[2] shl 16) or (parts[3] shl 24) })
        }

        /** The first view of that class in the tree under root. */
        fun <T : View> find(root: View, type: Class<T>): T? = if (type.isInstance(root)) type.cast(root)
        else (root as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), type) } }

        /** Runs the main looper until done() holds, for at most ten seconds. */
        fun waitFor(done: () -> Boolean) {
            // The ten-second limit is measured in wall-clock time, not looper time.
            val end = System.currentTimeMillis() + 10_000
            // done() is checked before the deadline, so a condition that already holds returns at
            // once.
            while (!done()) {
                // When time runs out, check throws IllegalStateException with "timed out", which
                // fails the test.
                check(System.currentTimeMillis() < end) { "timed out" }
                // Each pass advances main-looper time by 20 ms, running any posted and delayed
                // work.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
                // The real sleep gives background threads such as network calls time to finish.
                Thread.sleep(20)
            }
        }
    }
}
