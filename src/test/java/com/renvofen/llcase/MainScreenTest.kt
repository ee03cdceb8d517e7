/*
 * Checks MainActivity on its own, with no camera. The first test denies the storage permission and
 * checks that the app opens its settings page. It then checks that the chosen tab survives a
 * recreate. The second test opens the settings tab, reads the version text and follows the guide
 * link under two locales, checking the viewer URL and that the assets it needs are bundled.
 */
package com.renvofen.llcase

import android.Manifest
import android.content.pm.PackageManager
import android.provider.Settings
import android.webkit.WebView
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.renvofen.llcase.ui.home.GuideActivity
import com.renvofen.llcase.ui.home.PhotosFragment
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    @Test
    fun tabSurvivesRecreationAndDeniedStorageOpensAppSettings() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The permission request made during setup is read back from the shadow activity.
        val permissions = shadowOf(controller.get()).lastRequestedPermission
        assertTrue(Manifest.permission.WRITE_EXTERNAL_STORAGE in permissions.requestedPermissions)
        // The request is answered as denied for the storage permission, with the same request code
        // and permissions.
        controller.get().onRequestPermissionsResult(permissions.requestCode, permissions.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(controller.get()).nextStartedActivity.action)
        controller.get().findViewById<BottomNavigationView>(R.id.bottomNavView).selectedItemId = R.id.photosFragment
        controller.recreate()
        // Idling runs the fragment transactions of the recreated activity.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // After the recreate, fragmentHostView must again hold a PhotosFragment.
        assertTrue(controller.get().supportFragmentManager.findFragmentById(R.id.fragmentHostView) is PhotosFragment)
    }

    @Test
    fun settingsTabShowsTheVersionAndOpensTheGuideForTheLocale() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<BottomNavigationView>(R.id.bottomNavView).selectedItemId = R.id.settingsFragment
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // The version text must match this string exactly.
        assertEquals("2.4_202111241125#", activity.findViewById<TextView>(R.id.versionView).text)
        activity.findViewById<TextView>(R.id.viewGuide).performClick()
        // The guide intent is taken once and reused for each locale below.
        val intent = shadowOf(activity).nextStartedActivity
        val default = Locale.getDefault()
        // Locale.setDefault changes the whole JVM, so the finally block puts the old default back.
        try {
            for ((locale, pdf) in listOf(Locale.ENGLISH to "guide_other.pdf", Locale.CHINA to "guide_cn.pdf")) {
                Locale.setDefault(locale)
                // A new GuideActivity is built for each locale, so the PDF is chosen under that
                // default locale.
                val guide = Robolectric.buildActivity(GuideActivity::class.java, intent).setup().get()
                val url = shadowOf(guide.findViewById<WebView>(R.id.viewWebView)).lastLoadedUrl
                // Locale.ENGLISH must load guide_other.pdf and Locale.CHINA guide_cn.pdf through
                // the viewer page.
                assertEquals("file:///android_asset/pdf-website/index.html?pdf=../$pdf", url)
                // assets.open throws IOException for a missing file, so opening and closing proves
                // the asset is bundled.
                guide.assets.open(pdf).close()
                // The build puts pdf.js beside the viewer page, which draws the PDF with it.
                guide.assets.open("pdf-website/pdf.min.js").close()
                guide.assets.open("pdf-website/pdf.worker.min.js").close()
            }
        } finally {
            Locale.setDefault(default)
        }
    }
}
