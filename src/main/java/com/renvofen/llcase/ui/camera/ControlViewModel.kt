/*
 * Backs a camera control screen: it sends user actions to the case device and reports the results
 * to one Event listener. onInit must run before anything that uses event, since that field is
 * lateinit. Work mostly runs in coroutines launched in scope, and results go back through Event
 * callbacks. Resume opens the preview stream, starts the heartbeat and starts GPS polling, while
 * pause closes the stream and stops GPS. curRes, _resolutionList and workMode are kept in step by
 * changeMode, updateResolutionList, setResolution and resolution-change events.
 */
package com.renvofen.llcase.ui.camera

import android.app.Activity
import android.content.Context

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

import com.renvofen.llcase.ui.viewmodel.CaseViewModel

import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import m.mifan.acase.core.BatteryInfo
import m.mifan.acase.core.BATTERY_UNAVAILABLE
import m.mifan.acase.core.CaseEvent
import m.mifan.acase.core.Chip
import m.mifan.acase.core.Parameter
import com.solnevo.camera.gpsparser.Timer
import m.mifan.acase.core.WifiObserver
import m.mifan.acase.core.WorkState
import m.mifan.acase.core.formatTime

class ControlViewModel(lifecycleOwner: LifecycleOwner, context: Context) :
    CaseViewModel(lifecycleOwner, context, true) {

    /**
     * Latitude and longitude are signed by hemisphere, and speed is already scaled by
     * parseGpsInfo.
     */
    data class GpsInfo(val lat: Double, val lon: Double, val speed: Float, val angle: Float)

    private lateinit var event: Event

    /**
     * Key of the active resolution; curResIndex looks it up in _resolutionList.
     */
    private var curRes = ""
    private var _resolutionList = listOf<Parameter.Item>()

    /**
     * Display strings in the same order as _resolutionList, so an index chosen from this array can
     * be passed to setResolution.
     */
    var resolutionList = arrayOf<String>()

    /**
     * Linear search for curRes; gives -1 when it is absent, for example while curRes is still
     * empty before the first changeMode.
     */
    val curResIndex: Int
        get() {
            for (i in _resolutionList.indices) {
                if (_resolutionList[i].key == curRes) return i
            }
            return -1
        }

    /**
     * Listener for all UI-facing results; most calls arrive from coroutines launched in scope.
     */
    interface Event {

        fun onShowLoading(work: Boolean)

        /**
         * @param play 视窗可见且页面在onResume状态时为true，否则为false
         */
        fun onStreamPlayEvent(play: Boolean, url: String)

        fun onSnapResponse(result: ShutterAction)
        fun onShutterActionCallback(action: ShutterAction)

        fun onGpsInfo(info: GpsInfo)
        fun onDeviceConfig(enableGps: Boolean, isMultiCamera: Boolean)
        fun onWifiConnectDisconnect()
        fun onInitFinish(working: Boolean)
        fun onShowLoadingDialog(working: Boolean)
        fun onBatteryLevelChange(info: BatteryInfo)
        fun onRecTimeChange(time: String)
        fun onWorkStateChange(state: WorkState)
        fun onResolutionChange(newRes: String, mode: String)
        fun onWorkModeChange(newMode: String)
        fun onShortcutSettingChange(mode: String, key: String, value: String, failed: Boolean)
    }

    override fun onCaseEventChange(event: CaseEvent) {
        super.onCaseEventChange(event)

        when (event) {
            is CaseEvent.ResolutionChangeEvent -> {
                curRes = event.value
                this.event.onResolutionChange(event.value, event.mode)
            }
            else -> {

            }
        }
    }

    protected override fun onCaseDeviceDisconnect() {
        super.onCaseDeviceDisconnect()

        event.onWifiConnectDisconnect()
    }

    protected override fun onAppExit() {
        super.onAppExit()

        (context as? Activity)?.finish()
    }

    fun setResolution(index: Int, isCapture: Boolean) {
        // The index is resolved before the launch, so an index outside _resolutionList throws at
        // the call site.
        val key = _resolutionList[index].key
        scope.launch {
            if (case.setResolution(
                    if (isCapture) "PHOTO" else "VIDEO",
                    key
                )
            ) {
                // curRes changes only if the device accepted the key, so a rejected change leaves
                // the old index selected.
                curRes = key
            }

            // Runs whether or not the change succeeded; playback=false reopens the preview without
            // restarting the heartbeat.
            checkStreamPlay(true, false)
        }
    }

    fun onInit(event: Event) {
        // Assigned first because every later callback goes through this field.
        this.event = event
        if (case.getChip() == Chip.MStart) {
            event.onBatteryLevelChange(BatteryInfo(BATTERY_UNAVAILABLE, false))
        }
        event.onDeviceConfig(case.enableGps, case.isMultiCamera)
        scope.launch {
            onInitCoroutine(this@ControlViewModel, event)
        }
        // Any Wi-Fi loss reported by the observer becomes a Disconnect case event.
        WifiObserver(context, lifecycleOwner) {
            case.sendCaseEvent(CaseEvent.Disconnect)
        }
    }

    var isRecording = false
        private set
    private var hasSdcard = false
    private var heartbeatRequestJob: Job? = null

    internal fun setRecordStatus(recording: Boolean) {
        println("=========socketEvent:2:$recording")

        // A recording report while in photo mode switches to video first; changeMode returns at
        // once and finishes its work in its own coroutine.
        if (recording && workMode == "PHOTO") {
            changeMode(false)
        }

        event.onShutterActionCallback(
            ShutterAction(
                if (recording) ActionStart else ActionStop,
                true
            )
        )
        // The timer counts up from 0 on start and is stopped on stop.
        if (recording) resetRecordTimer(workMode, 0) else recTimer.stop()
    }

    fun switchCamera(block: (Boolean) -> Unit) {
        scope.launch {
            val success = case.switchCamera()
            // The caller learns the result before the preview is refreshed; only compat devices
            // get a new stream URL.
            block(success)

            println("===========switchCamera:$success ,${case.isCompatDevice}")

            if (success && case.isCompatDevice) {
                event.onStreamPlayEvent(true, case.getRtspPreviewUrl())
            }
        }
    }

    private var delayValue = 0L

    /**
     * Splits on commas and needs at least 13 fields with "A" in field 2; otherwise null. Numbers
     * that fail to parse become 0. For example, fields 3..8 of "3150.5,S,1204.2,E,10,90" give lat
     * -3150.5, lon 1204.2, speed 18.52 and angle 90.
     */
    private fun parseGpsInfo(text: String): GpsInfo? {
        text.split(",").also { gps ->
            if (gps.size >= 13) {
                when (gps[2]) {
                    "A" -> {
                        // 纬度
                        val lat = (gps[3].toDoubleOrNull() ?: 0.0) * (if (gps[4] == "S") -1 else 1)
                        // 经度
                        val lon = (gps[5].toDoubleOrNull() ?: 0.0) * (if (gps[6] == "W") -1 else 1)
                        // 速度
                        val speed = (gps[7].toFloatOrNull() ?: 0f) * 1.852f
                        // 角度
                        val angle =
                            gps[8].toFloatOrNull() ?: 0f

                        return GpsInfo(lat, lon, speed, angle)
                    }
                    else -> return null
                }

            }
        }

        return null
    }

    /**
     * Survives pause and resume, so a reading equal to the last one seen is not emitted again
     * after resuming.
     */
    private var lastGpsInfo = ""
    private var getGpsSignal = false
    private var gpsJob: Job? = null

    /**
     * Does nothing when the device has GPS disabled; stopGetGpsInfo ends the loop through both the
     * flag and the cancel.
     */
    private fun startGetGpsInfo() {
        if (!case.enableGps) return
        getGpsSignal = true
        gpsJob = scope.launch {
            if (!getGpsSignal) return@launch
            var gps = case.getGpsInfo()

            // Polls every 1000 ms while the reading changes and every 3000 ms while it repeats,
            // until stopGetGpsInfo cancels the loop.
            while (true) {
                if (gps != lastGpsInfo) {
                    // An unparseable new reading is skipped, but it still counts as changed and
                    // gets the shorter delay.
                    parseGpsInfo(gps)?.let { info ->
                        event.onGpsInfo(info)
                    }
                    delayValue = 1000
                } else {
                    delayValue = 3000
                }

                lastGpsInfo = gps

                delay(delayValue)

                if (getGpsSignal) {
                    gps = case.getGpsInfo()
                } else {
                    break
                }
            }
        }
    }

    private fun stopGetGpsInfo() {
        getGpsSignal = false
        gpsJob?.cancel()
    }

    /**
     * Created on first use, and the flag records that, so release only stops a timer that exists.
     */
    private val recTimer by lazy {
        recTimerInit = true
        Timer({ recTimeChange(it) }, 1000)
    }

    private var recTimerInit = false

    @OptIn(DelicateCoroutinesApi::class)
    override fun release() {
        super.release()

        if (recTimerInit)
            recTimer.stop()

        case.stopEvent()

        GlobalScope.launch {
            releaseWork()
        }
    }

    /**
     * Any earlier loop is cancelled first, so at most one heartbeat loop started here runs;
     * stop=true only cancels.
     */
    fun runHeartbeatRequest(stop: Boolean = false) {
        heartbeatRequestJob?.cancel()
        heartbeatRequestJob = null

        if (stop) return

        heartbeatRequestJob = scope.launch {
            while (isActive) {
                // The result is not used; the request is repeated every 5000 ms until cancelled.
                case.isRecording()

                delay(5000)
            }
        }
    }

    override fun onLifecycleChange(event: Lifecycle.Event) {
        super.onLifecycleChange(event)

        when (event) {
            // Resume opens the preview with the heartbeat and starts GPS polling; pause reverses
            // both, but the heartbeat keeps running.
            Lifecycle.Event.ON_RESUME -> {
                checkStreamPlay(true)
                startGetGpsInfo()
            }
            Lifecycle.Event.ON_PAUSE -> {
                checkStreamPlay(false)
                stopGetGpsInfo()
            }
            else -> {}
        }
    }

    private fun checkStreamPlay(isVisible: Boolean, playback: Boolean = true) {
        switchLiveStream(isVisible, playback)
    }

    private fun switchLiveStream(open: Boolean, playback: Boolean) {

        // Opening waits 200 ms inside a coroutine before notifying, while closing notifies at once
        // on the caller's thread.
        if (open) {
            scope.launch {
                if (playback) {
                    runHeartbeatRequest(false)
                }

                delay(200)

                event.onStreamPlayEvent(open, case.getRtspPreviewUrl())
            }
        } else {
            event.onStreamPlayEvent(open, case.getRtspPreviewUrl())
        }
    }

    fun shortcutSetting(mode: String, key: String, value: String) {
        // The dialog is shown before the request and hidden after the result; failed is the
        // negation of success.
        event.onShowLoadingDialog(true)
        scope.launch {
            case.setParameterValue(mode, key, value).also { setting ->
                event.onShortcutSettingChange(mode, key, value, !setting.success)
                event.onShowLoadingDialog(false)
            }
        }
    }

    fun isPhotoMode(mode: String) = case.isPhotoMode(mode)

    val rtspPreviewUrl: String
        get() = case.getRtspPreviewUrl()

    /**
     * Tick callback of recTimer; the integer is formatted by formatTime.
     */
    internal fun recTimeChange(time: Int) {
        event.onRecTimeChange(formatTime(time))
    }

    private fun resetRecordTimer(mode: String, start: Int) {
        recTimer.start(start, -1)
    }

    private fun batteryLevelUpdateCall(time: Int) {
        scope.launch {
            case.getBatteryInfo()?.let { info ->
                event.onBatteryLevelChange(info)
            }
        }
    }

    /**
     * Capture reports a one-shot action and returns early. Record reports start or stop and
     * changes isRecording only on success. Unlike shutter2, this path does not start the timer.
     */
    fun shutter(work: Boolean, capture: Boolean) {
        scope.launch {
            if (capture) {
                case.capture(
                    "",
                    work
                ).also { operation ->
                    event.onShutterActionCallback(
                        ShutterAction(
                            ActionOneShot,
                            operation.success
                        )
                    )
                }

                return@launch
            }

            case.record(
                "",
                work
            ).also { operation ->
                event.onShutterActionCallback(
                    ShutterAction(
                        if (work) ActionStart else ActionStop,
                        operation.success
                    )
                )

                if (work && operation.success) {
                    isRecording = true
                } else if (!work && operation.success) {
                    recTimer.stop()

                    isRecording = false
                }
            }

        }
    }

    /**
     * Same as the capture branch of shutter2, but reported through onSnapResponse with an error
     * code.
     */
    fun snap() {
        scope.launch {
            var delay = false
            case.capture(
                "",
                true
            ).also { operation ->
                // Without success, SHUTTER_ERR_NO_SDCARD is reported only when no SD card is present
                if (operation.success || case.hasSdcard()) {
                    delay = false
                } else {
                    delay = true
                }

                event.onSnapResponse(
                    ShutterAction(
                        ActionOneShot,
                        operation.success,
                        if (delay) SHUTTER_ERR_NO_SDCARD else SHUTTER_ERR_NONE
                    )
                )
            }
        }
    }

    /**
     * Like shutter, but every result carries an error code, and a successful start resets the
     * timer to 0.
     */
    fun shutter2(work: Boolean, capture: Boolean) {
        scope.launch {
            var delay = false

            val operation = if (!capture) {
                case.record(
                    "",
                    work
                )
            } else {
                case.capture(
                    "",
                    work
                )
            }

            // The code is SHUTTER_ERR_NO_SDCARD only when the operation failed and no SD card is
            // present, otherwise SHUTTER_ERR_NONE.
            if (operation.success || case.hasSdcard()) {
                delay = false
            } else {
                delay = true
            }

            if (capture) {
                event.onShutterActionCallback(
                    ShutterAction(
                        ActionOneShot,
                        operation.success,
                        if (delay) SHUTTER_ERR_NO_SDCARD else SHUTTER_ERR_NONE
                    )
                )
            } else {

                event.onShutterActionCallback(
                    ShutterAction(
                        if (work) ActionStart else ActionStop,
                        operation.success,
                        if (delay) SHUTTER_ERR_NO_SDCARD else SHUTTER_ERR_NONE
                    )
                )

                if (work && operation.success) {
                    isRecording = true
                    resetRecordTimer(workMode, 0)
                } else if (!work && operation.success) {
                    recTimer.stop()

                    isRecording = false
                }
            }
        }
    }

    /**
     * Replaces both lists from the device's list for the mode. It re-reports the current
     * resolution only if curRes is in the new list, so an unknown key produces no
     * onResolutionChange.
     */
    internal suspend fun updateResolutionList(mode: String) {
        case.getResolutionList(mode).also { list ->
            _resolutionList = list
            resolutionList = Array(list.size) { index ->
                PreferenceTools.translate(
                    context,
                    _resolutionList[index].value
                )
            }

            if (resolutionList.isNotEmpty() && curResIndex >= 0) {
                val item = resolutionList[curResIndex]

                event.onResolutionChange(item, mode)
            }
        }
    }

    /**
     * Set by changeMode; setRecordStatus reads it to tell photo mode from video mode.
     */
    private var workMode = ""

    /**
     * workMode is set before the launch, so it changes at once. curRes is updated before
     * updateResolutionList so the new list can locate it. The returned Job lets callers wait until
     * loading is hidden.
     */
    fun changeMode(isCapture: Boolean): Job {
        event.onShowLoading(true)
        val mode = if (isCapture) "PHOTO" else "VIDEO"
        workMode = mode
        return scope.launch {
            case.getResolution(mode).also { item ->
                curRes = item.key

                updateResolutionList(mode)

                event.onWorkModeChange(mode)
                event.onShowLoading(false)
            }

        }
    }
}
