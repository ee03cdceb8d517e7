/*
 * Hosts three bottom-navigation tabs in one container and saves the shown item id so a recreated
 * activity restores the same tab. Each start asks for external-storage write access and opens the
 * app's system settings page on denial. A process-wide lifecycle observer notifies the camera from
 * a background coroutine when the app stops while the preview is open. On the photos tab, back
 * first leaves check mode.
 */
package com.renvofen.llcase

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.GenericLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.ViewModelProviders
import com.google.android.material.bottomnavigation.LabelVisibilityMode
import com.renvofen.llcase.ui.BaseFragment
import com.renvofen.llcase.ui.camera.CameraPreviewActivity
import com.renvofen.llcase.ui.home.ConnectionFragment
import com.renvofen.llcase.ui.home.PhotosFragment
import com.renvofen.llcase.ui.home.SettingsFragment
import com.renvofen.llcase.ui.home.album.AlbumViewModel
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import m.mifan.acase.core.CameraCompat
import m.mifan.acase.core.bindToWifi

class MainActivity : AppCompatActivity(), PhotosFragment.AlbumEventDelegate {
    /**
     * Menu item id of the tab currently shown; it is 0 until onCreate selects a tab, and
     * onSaveInstanceState persists it.
     */
    private var fragmentId = 0
    override fun onItemCheckableChange(enable: Boolean) {
        // Called by the photos tab when its check mode toggles: the bottom bar is hidden while
        // items are checkable and shown again when that ends.
        bottomNavView.visibility = if (enable) View.GONE else View.VISIBLE
    }

    companion object {
        private const val REQUEST_CODE_PERMISSIONS = 6
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is examined, matching the single permission requested; an empty
        // results array opens nothing.
        if (grantResults.isNotEmpty() && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            goToSystemPermissionUi()
        }
    }

    private fun goToSystemPermissionUi() {
        val intent = Intent()
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        intent.data = Uri.fromParts("package", packageName, null)
        startActivity(intent)
    }

    private fun checkPermissions() {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this, arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ),
                REQUEST_CODE_PERMISSIONS
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // A fresh start shows the connection tab; after recreation the saved id is reused, falling
        // back to connection if the key is absent.
        if (savedInstanceState == null) {
            switchFragment(R.id.connectionFragment)
        } else {
            switchFragment(savedInstanceState.getInt("currentFragmentId", R.id.connectionFragment))
        }

        // An empty home label string hides all labels on the bottom bar.
        if (getString(R.string.text_home).isEmpty())
            bottomNavView.labelVisibilityMode = LabelVisibilityMode.LABEL_VISIBILITY_UNLABELED
        bottomNavView.setOnNavigationItemSelectedListener {
            switchFragment(it.itemId)
            true
        }
        //绑定wifi
        bindToWifi(this)

        //应用进入后台（ON_STOP）且相机预览打开时，通知设备应用退出
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : GenericLifecycleObserver {
            // Fixed to ON_STOP, so only the process moving to the background triggers the
            // notification below.
            private val observeEvent: Lifecycle.Event? = Lifecycle.Event.ON_STOP
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                // Unregisters itself when the process owner reports ON_DESTROY, or once this
                // activity is gone, so a recreated activity's observer is the only one left.
                if (event == Lifecycle.Event.ON_DESTROY || isDestroyed) {
                    source.lifecycle.removeObserver(this)
                    return
                }
                if ((observeEvent == null || event == observeEvent) && CameraPreviewActivity.isOpen) {
                    GlobalScope.launch {
                        CameraCompat.case.notifyAppExit()
                    }
                }
            }
        })

    }

    private fun switchFragment(fragmentId: Int) {
        val fragment: BaseFragment = when (fragmentId) {
            R.id.photosFragment -> PhotosFragment()
            R.id.settingsFragment -> SettingsFragment()
            else -> ConnectionFragment()
        }
        // Stores the requested id even when it fell through to the connection tab, so the id saved
        // and later restored is the one passed in.
        this.fragmentId = fragmentId
        supportFragmentManager.beginTransaction().replace(R.id.fragmentHostView, fragment)
            .commit()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("currentFragmentId", fragmentId)
    }

    override fun onBackPressed() {
        // On the photos tab, a back press while the album view model is in check mode only clears
        // that mode and keeps the activity open.
        if (fragmentId == R.id.photosFragment) {
            val model = ViewModelProviders.of(this).get(AlbumViewModel::class.java)
            if (model.isCheck) {
                model.onCheckEvent(false)
                return
            }
        }
        super.onBackPressed()
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so returning from the settings page re-checks the permission and
        // asks again if it is still missing.
        checkPermissions()
    }

}
