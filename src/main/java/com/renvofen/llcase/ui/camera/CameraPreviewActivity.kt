/*
 * Shows a live stream from a connected camera and drives its controls through ControlViewModel,
 * which reports back through the Event callbacks this activity implements. onCreate disables the
 * controls, builds the view model by reflection, passes itself to onInit and wires the click
 * handlers; onInitFinish then enables the controls unless the device is already working. Shutter,
 * snap, mode and resolution actions go to the view model, and its callbacks restore buttons,
 * update labels, start or stop the player and feed the GPS dashboard. The shutter ActionButton's
 * working and photoMode flags are the shared record of recording state and mode that the other
 * handlers read. Rotation swaps ConstraintSets between the portrait and full layouts, while the
 * visibilities and enabled states that the swap would disturb are kept.
 */
package com.renvofen.llcase.ui.camera

import android.content.Context
import android.content.Intent
import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.isVisible
import androidx.lifecycle.LifecycleOwner

import com.solnevo.camera.gpsparser.DashboardView2
import com.renvofen.llcase.R
import com.renvofen.llcase.ui.camera.album.CameraAlbumActivity
import com.renvofen.llcase.ui.camera.settings.CameraSettingsActivity
import com.renvofen.llcase.ui.widget.ActionButton
import com.renvofen.llcase.ui.widget.DirectionView
import com.renvofen.llcase.ui.widget.PressImageView
import com.renvofen.llcase.ui.widget.RecStatusView

import m.mifan.acase.core.BatteryInfo
import m.mifan.acase.core.WorkState
import m.mifan.ffmpeg.player.GeneralLiveStreamPlayerView
import m.mifan.ffmpeg.player.LsPlayer

import unnamed.MLog

/**
 * Every Event override below runs when the view model reports, and callCaseDisconnect comes from
 * CameraActivity.
 */
class CameraPreviewActivity : CameraActivity() ,ControlViewModel.Event{
    companion object {
        /**
         * True from the end of onCreate until onDestroy; other code can read it, but only this
         * class can set it.
         */
        var isOpen = false
            private set
    }


    /**
     * Portrait constraints, captured the first time a landscape change runs. Until then the
     * portrait branch of onConfigurationChanged has nothing to restore.
     */
    lateinit var normalLayoutParams: ConstraintSet
    /**
     * Holds the same value as the shutter button's photoMode, set by updateWorkModeUI and
     * updateModeList.
     */
    private var isCapture = false

    private lateinit var viewModel: ControlViewModel
    private var lat: String = ""
    private var lon: String = ""
    /**
     * Lets onGpsInfo force the dashboard and direction views visible once, on the first GPS
     * update.
     */
    private var first = true
    /**
     * The last requested GPS view state, reapplied after each configuration change because the
     * layout swap can change visibility.
     */
    private var gpsInfoViewVisible = true
    /**
     * GONE rather than INVISIBLE, so the hidden views take no space in the layout.
     */
    private fun gpsInfoViewEnable(enable:Boolean){
        gpsInfoViewVisible =enable
        val view = findViewById<DashboardView2>(R.id.viewDashboard)
        view.visibility = if(enable) View.VISIBLE else View.GONE
        val dir = findViewById<DirectionView>(R.id.viewDirection)
        dir.visibility = if(enable)View.VISIBLE else View.GONE
    }
    /**
     * -1 means not yet captured; the first configuration change stores the decor view flags so
     * that portrait can restore them.
     */
    private var originalSystemUIVisibility = -1
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = Color.BLACK
        setContentView(R.layout.activity_camera_preview)
        // Controls start disabled and dimmed, so nothing can be pressed before onInitFinish
        // reports.
        initViewEnable(false)
        // Reflection needs a public constructor taking exactly (LifecycleOwner, Context); without
        // one, getConstructor throws NoSuchMethodException and onCreate fails.
        viewModel =
            ControlViewModel::class.java.getConstructor(LifecycleOwner::class.java, Context::class.java)
                .newInstance(this, this)
        // Passes this activity as the Event, so the callbacks below receive the view model's
        // reports.
        viewModel.onInit(this)
        bindView()
        lat = this.getString(R.string.lat)
        lon = this.getString(R.string.lon)
        // gpsInfoViewVisible is still true here, so both GPS views start visible until
        // onDeviceConfig decides otherwise.
        gpsInfoViewEnable(gpsInfoViewVisible)
        isOpen = true
    }

    private fun bindView() {
        // Goes through onBackPressed so that, in full screen, the first press leaves landscape
        // instead of closing the screen.
        findViewById<PressImageView>(R.id.viewActionBackButton).setOnClickListener { onBackPressed() }
        findViewById<PressImageView>(R.id.viewActionShortcutMenuButton).setOnClickListener {
            // The dialog checks curResIndex (-1 checks nothing); picking an item passes its index
            // and the current photoMode, and cancel changes nothing.
            AlertDialog.Builder(this)
                .setSingleChoiceItems(viewModel.resolutionList,
                    viewModel.curResIndex,
                    DialogInterface.OnClickListener { dialog, which ->
                        viewModel.setResolution(which,findViewById<ActionButton>(R.id.viewActionShutterButton).photoMode)
                        dialog.dismiss()
                    })
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }
        // working is read after workSwitch(), so shutter2 gets the flag as it stands after that
        // call.
        findViewById<ActionButton>(R.id.viewActionShutterButton).setOnClickListener {
                findViewById<ActionButton>(R.id.viewActionShutterButton).workSwitch()
                // The shutter stays disabled until onShutterCallback or onShowLoading enables it
                // again.
                findViewById<ActionButton>(R.id.viewActionShutterButton).isEnabled = false
                actionButtonEnable(false)
                viewModel.shutter2(
                    findViewById<ActionButton>(R.id.viewActionShutterButton).working,
                    findViewById<ActionButton>(R.id.viewActionShutterButton).photoMode
                )

        }
        findViewById<PressImageView>(R.id.viewActionAlbumButton).setOnClickListener {
            viewModel.runHeartbeatRequest(true)
            startActivity(
                Intent(
                    this@CameraPreviewActivity,
                    CameraAlbumActivity::class.java
                )
            )
        }
        findViewById<PressImageView>(R.id.viewActionSettingsButton).setOnClickListener {
            startActivity(
                Intent(
                    this@CameraPreviewActivity, CameraSettingsActivity::class.java
                )
            )
        }
        findViewById<PressImageView>(R.id.viewModeVideo).setOnClickListener { viewModel.changeMode(false) }
        findViewById<PressImageView>(R.id.viewModePhoto).setOnClickListener { viewModel.changeMode(true) }
        // The covers are visible only while actionButtonEnable(false) is in force; they take taps
        // meant for the disabled buttons and show text_need_stop only while recording, otherwise
        // the tap does nothing.
        findViewById<View>(R.id.viewActionSettingsButtonCover).setOnClickListener {
			if(findViewById<ActionButton>(R.id.viewActionShutterButton).working){
          		  Toast.makeText(this@CameraPreviewActivity, R.string.text_need_stop , Toast.LENGTH_LONG).apply {
              		  setGravity(Gravity.CENTER, 0, 0)
               	 show()
           	 }
			}
        }
        findViewById<View>(R.id.viewActionAlbumButtonCover).setOnClickListener {
			if(findViewById<ActionButton>(R.id.viewActionShutterButton).working){
          		  Toast.makeText(this@CameraPreviewActivity, R.string.text_need_stop , Toast.LENGTH_LONG).apply {
              		  setGravity(Gravity.CENTER, 0, 0)
              	  show()
            	}
			}
        }
        findViewById<View>(R.id.viewActionShortcutMenuButtonCover).setOnClickListener {
			if(findViewById<ActionButton>(R.id.viewActionShutterButton).working){
            		Toast.makeText(this@CameraPreviewActivity, R.string.text_need_stop , Toast.LENGTH_LONG).apply {
               		 setGravity(Gravity.CENTER, 0, 0)
               	 show()
           	 }
			}
        }
        // The spinner appears on prepare and is hidden on the first frame or on completion,
        // whether or not that completion was an error.
        findViewById<GeneralLiveStreamPlayerView>(R.id.playerView).setEvent(object :
            LsPlayer.Event {
            override fun onFirstFrameRender() {
                findViewById<ProgressBar>(R.id.viewLoading).visibility = View.GONE
            }

            override fun onPlayPrepare() {
                findViewById<ProgressBar>(R.id.viewLoading).visibility = View.VISIBLE
            }

            override fun onPlayComplete(error: Boolean) {
                findViewById<ProgressBar>(R.id.viewLoading).visibility = View.GONE
            }
        })
        // The switch button disables and dims itself until the view model's callback runs, so
        // repeated taps cannot start a second switch.
        findViewById<PressImageView>(R.id.viewActionSwitchVideo).setOnClickListener {
            it.isEnabled = false
            it.alpha = 0.5f
            viewModel.switchCamera {
                findViewById<PressImageView>(R.id.viewActionSwitchVideo).apply {
                    isEnabled = true
                    alpha=1f
                }
            }
        }
        // Only the selected flag and the requested orientation change here; the layout swap, icon
        // and fullscreen flags follow in onConfigurationChanged.
        findViewById<ImageView>(R.id.viewActionFull).setOnClickListener {
            it.isSelected = !it.isSelected
            requestedOrientation = if (it.isSelected) {
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            } else {
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            }
        }
        // Controls stay disabled until onSnapResponse, which re-enables them only if no recording
        // is running.
        findViewById<PressImageView>(R.id.viewActionCapture).setOnClickListener {
            actionButtonEnable(false)
            viewModel.snap()
        }

    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Snapshot taken because applying a ConstraintSet also applies the visibility stored in
        // it, which would reset these two views.
        val loadVisible = findViewById<ProgressBar>(R.id.viewLoading).isVisible
        val recVisible = findViewById<RecStatusView>(R.id.viewRecStatus).isVisible
        // Captured once, before any change to the flags, so later rotations always restore the
        // first portrait state.
        if (originalSystemUIVisibility == -1) {
            originalSystemUIVisibility = window.decorView.systemUiVisibility
        }
        // The if-expression's value becomes systemUiVisibility: immersive flags in landscape, the
        // saved original flags otherwise.
        window.decorView.systemUiVisibility = if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Portrait constraints are cloned only once, before the full layout is applied for the
            // first time.
            if (!this@CameraPreviewActivity::normalLayoutParams.isInitialized) {
                normalLayoutParams = ConstraintSet().apply { clone(findViewById<ConstraintLayout>(R.id.contentView)) }
            }
            // Constraints come from the full layout resource and are applied to the live
            // contentView, so the view IDs in both layouts must match.
            ConstraintSet().apply {
                clone(this@CameraPreviewActivity, R.layout.activity_camera_preview_full)
                applyTo(findViewById(R.id.contentView))
            }
            findViewById<ImageView>(R.id.viewActionFull).setImageResource(R.drawable.exo_controls_fullscreen_exit)
            findViewById<TextView>(R.id.viewTextAlbum).visibility = View.GONE
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
            (View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    )
        } else {
            // If landscape never ran, there is no portrait snapshot and the current constraints
            // stay.
            if (this@CameraPreviewActivity::normalLayoutParams.isInitialized) {
                normalLayoutParams.applyTo(findViewById<ConstraintLayout>(R.id.contentView))
            }
            findViewById<ImageView>(R.id.viewActionFull).setImageResource(R.drawable.exo_controls_fullscreen_enter)
            findViewById<TextView>(R.id.viewTextAlbum).visibility = View.VISIBLE
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            originalSystemUIVisibility
        }

        findViewById<ProgressBar>(R.id.viewLoading).visibility = if(loadVisible) View.VISIBLE else View.GONE
        findViewById<RecStatusView>(R.id.viewRecStatus).visibility = if(recVisible) View.VISIBLE else View.GONE
        // Reapplied because the ConstraintSet may have reset the GPS views' visibility.
        gpsInfoViewEnable(gpsInfoViewVisible)
        // Without GPS views, the compact button layout is reapplied after returning to portrait
        if(!gpsInfoViewVisible&&newConfig.orientation!=Configuration.ORIENTATION_LANDSCAPE){
            updateActionButtonCompactLayout()
        }
        // After rotation the secondary controls are enabled exactly when no recording is running.
        actionButtonEnable(!findViewById<ActionButton>(R.id.viewActionShutterButton).working)
    }

    /**
     * Unlike actionButtonEnable, this also enables or disables and dims the shutter button.
     */
    private fun initViewEnable(boolean: Boolean) {
        actionButtonEnable(boolean)
        findViewById<ActionButton>(R.id.viewActionShutterButton).apply {
            isEnabled =boolean
            alpha = if (boolean) 1f else 0.5f
        }
    }

    /**
     * With status true, each button's enabled state and alpha change (0.5 when disabled); with
     * status false, only enabled changes and the alpha stays. In both cases the covers are visible
     * exactly when the buttons are disabled, e.g. onShowLoading(true) calls (false, false) and
     * disables the buttons without dimming them.
     */
    private fun actionButtonEnable(boolean: Boolean, status: Boolean = true) {
        if (status) {
            findViewById<PressImageView>(R.id.viewActionSettingsButton).apply {
                isEnabled = boolean
                alpha = if (boolean) 1f else 0.5f
            }
            findViewById<PressImageView>(R.id.viewActionAlbumButton).apply {
                isEnabled = boolean
                alpha = if (boolean) 1f else 0.5f
            }
            findViewById<PressImageView>(R.id.viewModeVideo).apply {
                isEnabled = boolean
                alpha = if (boolean) 1f else 0.5f
            }
            findViewById<PressImageView>(R.id.viewModePhoto).apply {
                isEnabled = boolean
                alpha = if (boolean) 1f else 0.5f
            }
            findViewById<PressImageView>(R.id.viewActionShortcutMenuButton).apply {
                isEnabled = boolean
                alpha = if (boolean) 1f else 0.5f
            }
            findViewById<PressImageView>(R.id.viewActionSwitchVideo).apply {
                isEnabled = boolean
                alpha =if (boolean) 1f else 0.5f
            }
            findViewById<View>(R.id.viewActionSettingsButtonCover).isVisible = !boolean
            findViewById<View>(R.id.viewActionAlbumButtonCover).isVisible = !boolean
            findViewById<View>(R.id.viewActionShortcutMenuButtonCover).isVisible = !boolean

        } else {
            findViewById<PressImageView>(R.id.viewActionSettingsButton).apply {
                isEnabled = boolean
            }
            findViewById<PressImageView>(R.id.viewActionAlbumButton).apply {
                isEnabled = boolean
            }
            findViewById<PressImageView>(R.id.viewModeVideo).apply {
                isEnabled = boolean
            }
            findViewById<PressImageView>(R.id.viewModePhoto).apply {
                isEnabled = boolean
            }
            findViewById<PressImageView>(R.id.viewActionShortcutMenuButton).apply {
                isEnabled = boolean
            }
            findViewById<PressImageView>(R.id.viewActionSwitchVideo).apply {
                isEnabled = boolean
            }
            findViewById<View>(R.id.viewActionSettingsButtonCover).isVisible = !boolean
            findViewById<View>(R.id.viewActionAlbumButtonCover).isVisible = !boolean
            findViewById<View>(R.id.viewActionShortcutMenuButtonCover).isVisible = !boolean
        }

    }

    override fun onBackPressed() {
        // In full screen, back acts like tapping the full-screen button, which requests portrait
        // again.
        if (findViewById<ImageView>(R.id.viewActionFull).isSelected) {
            findViewById<ImageView>(R.id.viewActionFull).performClick()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * The mode icons are made mutually exclusive: exactly one of video or photo is selected, based
     * on the shutter button's new photoMode.
     */
    private fun updateWorkModeUI(mode: String) {
        MLog.d("mode:$mode ,${viewModel.isPhotoMode(mode)}")
        isCapture = viewModel.isPhotoMode(mode)
        findViewById<ActionButton>(R.id.viewActionShutterButton).photoMode = viewModel.isPhotoMode(mode)
        findViewById<PressImageView>(R.id.viewModeVideo).isSelected = !findViewById<ActionButton>(R.id.viewActionShutterButton).photoMode
        findViewById<PressImageView>(R.id.viewModePhoto).isSelected = findViewById<ActionButton>(R.id.viewActionShutterButton).photoMode
        println("=============resolutionList : " + viewModel.resolutionList.size)
    }

    /**
     * Same result as updateWorkModeUI, but from a flag already known rather than a mode string.
     */
    private fun updateModeList(photoMode: Boolean) {
        isCapture = photoMode
        findViewById<ActionButton>(R.id.viewActionShutterButton).photoMode = photoMode
        findViewById<PressImageView>(R.id.viewModeVideo).isSelected = !photoMode
        findViewById<PressImageView>(R.id.viewModePhoto).isSelected = photoMode
    }

    /**
     * At density 3.0 the sizes become 195px and 150px, truncated by toInt(). Assigning
     * layoutParams back makes the view relayout with the new size.
     */
    private fun updateActionButtonCompactLayout() {
        val dp65 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65f, resources.displayMetrics).toInt()
        val dp50 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50f, resources.displayMetrics).toInt()
        findViewById<PressImageView>(R.id.viewActionCapture).apply {
            (layoutParams as ConstraintLayout.LayoutParams).run {
                width = dp65
                height = dp65
                leftMargin = dp50
                topMargin = dp50
                layoutParams = this
            }
        }
        findViewById<ImageView>(R.id.viewActionFull).apply {
            (layoutParams as ConstraintLayout.LayoutParams).run {
                width = dp65
                height = dp65
                topMargin = dp50
                rightMargin = dp50
                layoutParams = this
            }
        }
        findViewById<PressImageView>(R.id.viewActionShortcutMenuButton).apply {
            (layoutParams as ConstraintLayout.LayoutParams).run {
                width = dp65
                height = dp65
                leftMargin = dp50
                layoutParams = this
            }
        }
        findViewById<PressImageView>(R.id.viewActionAlbumButton).apply {
            (layoutParams as ConstraintLayout.LayoutParams).run {
                width = dp65
                height = dp65
                rightMargin = dp50
                layoutParams = this
            }
        }
        // The shutter gets a 65dp bottom margin, while the other buttons use 50dp margins.
        findViewById<ActionButton>(R.id.viewActionShutterButton).apply {
            (layoutParams as ConstraintLayout.LayoutParams).run {
                width = dp65
                height = dp65
                bottomMargin = dp65
                layoutParams = this
            }
        }
        // Each cover gets the size and margin of the button it covers, so it stays over that
        // button in the compact layout.
        findViewById<View>(R.id.viewActionShortcutMenuButtonCover).apply {
            (layoutParams as ConstraintLayout.LayoutParams).run {
                width = dp65
                height = dp65
                leftMargin = dp50
                layoutParams = this
            }
        }
        findViewById<View>(R.id.viewActionAlbumButtonCover).apply {
            (layoutParams as ConstraintLayout.LayoutParams).run {
                width = dp65
                height = dp65
                rightMargin = dp50
                layoutParams = this
            }
        }
    }

    /**
     * Whatever the result, the shutter itself is enabled and undimmed again.
     */
    private fun onShutterCallback(result: ShutterAction) {
        findViewById<ActionButton>(R.id.viewActionShutterButton).apply {
            isEnabled = true
            alpha = 1f
        }
        if (result.success.not()) {
            // On failure the controls come back for ActionStart and ActionOneShot, and stay disabled
            // for ActionStop, which keeps working true below.
            actionButtonEnable(result.action == ActionStart||result.action == ActionOneShot, false)
            Toast.makeText(this, R.string.no_sdcard, Toast.LENGTH_SHORT).show()
        } else {
            // The rec status is shown only after a successful ActionStart.
            findViewById<RecStatusView>(R.id.viewRecStatus).visibility =
                if (result.action == ActionStart) View.VISIBLE else View.GONE
            // After success the secondary controls are enabled unless recording has just started;
            // e.g. a successful ActionStop enables them, hides the rec status and sets working to
            // false below.
            actionButtonEnable(result.action != ActionStart, false)
        }
        // Any other action throws.
        when (result.action) {
            ActionStart -> {
                findViewById<ActionButton>(R.id.viewActionShutterButton).working = result.success
            }

            ActionStop -> {
                findViewById<ActionButton>(R.id.viewActionShutterButton).working = result.success.not()
            }

            ActionOneShot -> {
                findViewById<ActionButton>(R.id.viewActionShutterButton).working = false
            }
            else -> throw IllegalArgumentException("ShutterAction:${result.action} ,还没有处理！")
        }
    }

    override fun onInitFinish(working: Boolean) {
        if (working.not()) {
            // If the device is already working, the controls stay as onCreate left them.
            initViewEnable(true)
        }
        MLog.d("onInitFinish:$working")
        checkShortcutMenuEnable()

    }
    private fun checkShortcutMenuEnable(){
        // The menu is hidden when curResIndex is negative (e.g. -1) or when there are no
        // resolutions to pick.
        findViewById<PressImageView>(R.id.viewActionShortcutMenuButton).isVisible = viewModel.curResIndex>=0&&viewModel.resolutionList.isNotEmpty()
    }

    override fun onWorkModeChange(newMode: String) {
        updateWorkModeUI(newMode)
        // getOrNull skips the label update when curResIndex is out of range.
        viewModel.resolutionList.getOrNull(viewModel.curResIndex)?.let { onResolutionChange(it, newMode) }
        checkShortcutMenuEnable()
    }

    override fun onWifiConnectDisconnect() {
        callCaseDisconnect()
    }

    override fun onResolutionChange(newRes: String,mode:String) {
        // The label changes only when the mode matches the shutter's photoMode, so a resolution
        // change for the other mode leaves the text alone.
        if(viewModel.isPhotoMode(mode) == findViewById<ActionButton>(R.id.viewActionShutterButton).photoMode)
        findViewById<TextView>(R.id.viewTextRes).apply { text = newRes }
    }

    override fun onShowLoading(work: Boolean) {
        // While loading, controls are disabled without being dimmed, and the shutter is disabled
        // too.
        actionButtonEnable(work.not(), false)
        findViewById<ActionButton>(R.id.viewActionShutterButton).isEnabled = !work
    }

    override fun onShutterActionCallback(action: ShutterAction) {
        onShutterCallback(action)
    }

    override fun onRecTimeChange(time: String) {
        findViewById<TextView>(R.id.textStatus).text = time
    }

    override fun onBatteryLevelChange(info: BatteryInfo) {

    }

    override fun onGpsInfo(info: ControlViewModel.GpsInfo) {
        // On the first call both views are made visible whatever gpsInfoViewVisible holds; later
        // calls only update their values.
        if (first) {
            first = false
            findViewById<DashboardView2>(R.id.viewDashboard).isVisible = true
            findViewById<DirectionView>(R.id.viewDirection).isVisible = true
        }
        // toInt truncates toward zero, so a speed of 12.9 shows as 12.
        findViewById<DashboardView2>(R.id.viewDashboard).setVelocity(info.speed.toInt())
        findViewById<DirectionView>(R.id.viewDirection).updateAngle(info.angle.toInt())
    }

    override fun onDeviceConfig(enableGps: Boolean, isMultiCamera: Boolean) {
        gpsInfoViewVisible = enableGps
        gpsInfoViewEnable(enableGps)
        findViewById<PressImageView>(R.id.viewActionSwitchVideo).isVisible = isMultiCamera
        // Without GPS views, the buttons switch to the compact sizes and margins.
        if(!gpsInfoViewVisible){
            updateActionButtonCompactLayout()
        }
    }

    override fun onWorkStateChange(state: WorkState) {

    }

    override fun onShowLoadingDialog(working: Boolean) {
    }

    override fun onSnapResponse(result: ShutterAction) {
        // Controls come back only when no recording is running; during recording they stay as they
        // were.
        if(findViewById<ActionButton>(R.id.viewActionShutterButton).working.not()){
            actionButtonEnable(true)
        }
        // Any failure, whatever its code, shows no_sdcard; only success shows operation_success.
        if(result.success.not()&&result.code != SHUTTER_ERR_NO_SDCARD){
            Toast.makeText(this@CameraPreviewActivity, R.string.no_sdcard, Toast.LENGTH_SHORT).show()
        }else if(result.success.not()&&result.code == SHUTTER_ERR_NO_SDCARD){
            Toast.makeText(this@CameraPreviewActivity, R.string.no_sdcard, Toast.LENGTH_SHORT).show()
        }else{
            Toast.makeText(this@CameraPreviewActivity, R.string.operation_success, Toast.LENGTH_SHORT).show()
        }

    }

    override fun onShortcutSettingChange(mode: String, key: String, value: String, failed: Boolean) {
    }

    override fun onStreamPlayEvent(play:Boolean,url: String) {
        println("==========onStreamPlayEvent url $url")
        if (play) {
            // Stopping first means a new URL replaces any stream that is already playing.
            findViewById<GeneralLiveStreamPlayerView>(R.id.playerView).stop()
            findViewById<GeneralLiveStreamPlayerView>(R.id.playerView).play(url)
        } else {
            findViewById<GeneralLiveStreamPlayerView>(R.id.playerView).stop()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        isOpen = false
    }

    /**
     * Maps a heading in degrees to a compass letter: 45 gives N, 46 gives E, 136 gives S, 314
     * gives W and 315 gives N; negative values and values above 359 also give N.
     */
    private fun formatAngle(angle: Int): String {
        return when (angle) {
            in 46..135 -> "E"
            in 136..225 -> "S"
            in 226..314 -> "W"
            else -> "N"
        }
    }
}
