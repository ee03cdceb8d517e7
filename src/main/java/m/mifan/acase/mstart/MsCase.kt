/*
 * Adapts an MStart-chip camera to the app's Case interface. Commands and queries go through
 * MsProtocol over HTTP, and pushed key=value events arrive through a SocketEvent on port 2020.
 * loadMenuXml fetches and caches the menu XML with its Config. That load also decides whether the
 * device is compat, which wraps the protocol in MSSProtocol, selects the RTSP preview URLs and
 * lets setModeState send requests. getDeviceInfo clears the cache, so calling it first makes later
 * menu-based methods match the connected device.
 */
package m.mifan.acase.mstart

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import m.mifan.acase.R
import m.mifan.acase.core.BatteryInfo
import m.mifan.acase.core.Case
import m.mifan.acase.core.CaseEvent
import m.mifan.acase.core.Chip
import m.mifan.acase.core.DeviceInfo
import m.mifan.acase.core.LoadParam
import m.mifan.acase.core.Media
import m.mifan.acase.core.PARAM_TYPE_INFO
import m.mifan.acase.core.PARAM_TYPE_LIST
import m.mifan.acase.core.PARAM_TYPE_RESET
import m.mifan.acase.core.PARAM_TYPE_WIFI_NAME
import m.mifan.acase.core.PARAM_TYPE_WIFI_PASSWORD
import m.mifan.acase.core.Parameter
import m.mifan.acase.core.SocketEvent
import m.mifan.acase.core.STATE_MODE_PLAYBACK
import m.mifan.acase.core.STATE_MODE_SETTINGS
import m.mifan.acase.core.WorkMode
import m.mifan.acase.core.WorkState
import m.mifan.acase.core.preferences.Preference
import m.mifan.acase.mstart.MsProtocol.Response

/**
 * Page size for media listing: getMediaFiles turns page 2 into offset 40 with count 20.
 */
private const val PAGE_SIZE = 20

/** The camera's address: the "camera.host" setting, by default the camera's own gateway address. */
val API_HOST_MS: String = System.getProperty("camera.host", "192.72.1.1")

private val LIVE_STREAM_URL_V1 = "rtsp://$API_HOST_MS/liveRTSP/v1"

private val LIVE_STREAM_URL_V4 = "rtsp://$API_HOST_MS/liveRTSP/av4"

private val LIVE_STREAM_URL_V5 = "rtsp://$API_HOST_MS/liveRTSP/av5"

/**
 * Full parameter keys for the current resolutions; a menu parameter matches when this key ends
 * with its key, ignoring case, so "VideoRes" matches.
 */
const val MS_KEY_VIDEO_RESOLUTION = "Camera.Menu.VideoRes"

const val MS_KEY_PHOTO_RESOLUTION = "Camera.Menu.ImageRes"

const val MS_WORKMODE_PHOTO = "PHOTO"

const val MS_WORKMODE_VIDEO = "VIDEO"


class MsCase() : Case() {
    private var hasSdcard: Boolean = false
    private var isPlaybackMode = false
    /**
     * A var because checkCompatDevice replaces it with an MSSProtocol wrapping the current
     * protocol.
     */
    private var protocol = MsProtocol(API_HOST_MS)
    private val name: String = Chip.MStart.name
    private var liveStreamUrl: String = LIVE_STREAM_URL_V1
    /**
     * Compat preview streams by camera: index 0 is front (V4 by default) and index 1 is rear (V5);
     * loadMenuXml overwrites either slot with a non-empty URL from the menu XML.
     */
    private val liveStreamUrls: Array<String> = arrayOf(
        LIVE_STREAM_URL_V4,
         LIVE_STREAM_URL_V5
    )
    /**
     * An empty menu cache means not loaded: loadMenuXml refetches until the device returns at
     * least one menu, and getDeviceInfo empties the cache to force a reload.
     */
    private var menuXmlCache: List<Parameter> = emptyList()
    private var configCache: Config = Config()
    /**
     * Toggled by switchCamera only on success, and reset in getDeviceWorkState from the preview
     * source, falling back to CAMERA_ID_FRONT when the device omits it.
     */
    private var curCamId = CAMERA_ID_FRONT
    /**
     * Created on the first startEvent and kept until stopEvent, so a callback passed to a later
     * startEvent is not used while this instance exists.
     */
    private var socketEvent: SocketEvent<EventData>? = null
    private var isTimeLapseEnable = true
    override suspend fun startEvent(callback: (EventData) -> Unit) {
        if (socketEvent == null) {
            socketEvent = SocketEvent(API_HOST_MS,
                2020,
                dataHandler = MSDeviceSocketEventHandler(),
                callback = callback)
        }
        socketEvent?.connectAndReceive()
    }

    override fun stopEvent() {
        super.stopEvent()
        socketEvent?.stopEvent()
        socketEvent = null
    }

    override fun release() {

    }

    /**
     * Maps UI names to a device key and type: "VideoRes" becomes Videores/VIDEO, and "ImageRes" or
     * "Imageres" become Imageres/PHOTO. Any other name, including "Videores", keeps its name with
     * VIDEO. The type comes from the name alone.
     */
    override suspend fun setParameterValue(mode: String, name: String, value: String): Result<*> {
        var key = name
        val type:String
        when (name) {
            "VideoRes"-> {
                type = "VIDEO"
                key = "Videores"
            }
            "ImageRes"-> {
                type = "PHOTO"
                key = "Imageres"
            }
            "Imageres" -> {
                type = "PHOTO"
                key = "Imageres"
            }
            else -> {
                type = "VIDEO"
            }
        }
        val resolution = key == "Videores" || key == "Imageres"
        //设置参数前先停止录像
        if (protocol.isRecording()) {
            protocol.record(false)
        }
        val response = protocol.setParameterValue(key, value)
        // After a resolution change succeeds, the value is read back from the device, so listeners
        // get the matching item's value rather than the requested string.
        if (resolution && response.success) {
            val r = getResolution(type)
            dispatchEvent(CaseEvent.ResolutionChangeEvent(r.value, type))
        }
        return Result<Any>(response.success)
    }

    /**
     * Reads the device value under the full key, then finds the menu parameter whose key ends that
     * key. If one is found, its item with that key is returned, or an empty item if none has it.
     * With no such parameter, the raw value serves as both key and value.
     */
    override suspend fun getResolution(mode: String): Parameter.Item {
        val parameterList = loadMenuXml()
        val key = if(mode == "VIDEO") MS_KEY_VIDEO_RESOLUTION else MS_KEY_PHOTO_RESOLUTION
        val r = protocol.getParameterValue(key).attr(key)
        parameterList.forEach {
            if (key.endsWith(it.key, true)) {
                return it.items.firstOrNull { it.key == r } ?: Parameter.Item("", "")
            }
        }
        return Parameter.Item(r, r)
    }

    override suspend fun syncTime() {
        protocol.syncTime()
    }

    override suspend fun notifyAppExit() {
        super.notifyAppExit()
        dispatchEvent(CaseEvent.AppExit)
        protocol.setParameterValue("AppStatus", "exit")
    }

    override suspend fun notifyAppEnter() {
        super.notifyAppEnter()
        protocol.setParameterValue("AppStatus", "enter")
    }

    override suspend fun getGpsInfo(): String {
        return protocol.getGpsInfo()
    }

    override suspend fun formatSDCard(): Boolean {
        val suc = protocol.format()
        if (suc) {
            protocol.record(false)
        }
        return suc
    }

    /**
     * Compat devices get the rear or front slot of liveStreamUrls; other devices always get
     * LIVE_STREAM_URL_V1, so rear has no effect there.
     */
    private fun updateLiveStreamUrl(rear: Boolean = false) {
        liveStreamUrl = if (isCompatDevice) {
            if (rear)liveStreamUrls[1] else liveStreamUrls[0]
        } else {
            LIVE_STREAM_URL_V1
        }
        println("======liveStreamUrl $liveStreamUrl")
    }

    /**
     * The new camera id and preview URL are committed only when the device accepts the switch, so
     * a failed request leaves both unchanged.
     */
    override suspend fun switchCamera(): Boolean {
        super.switchCamera()
        val cam = if (curCamId == CAMERA_ID_FRONT) CAMERA_ID_REAR else CAMERA_ID_FRONT
        val response = protocol.switchCamera(cam)
        if (response.success) {
            curCamId = cam
            updateLiveStreamUrl(cam == CAMERA_ID_REAR)
        }
        return response.success
    }

    override suspend fun exitPlaybackMode(): Boolean {
        isPlaybackMode = false
        return protocol.playbackMode(false)
    }

    /**
     * A failed playback-mode request leaves the flag false, so the next call retries it; the
     * listing still proceeds at offset page * PAGE_SIZE.
     */
    override suspend fun getMediaFiles(type: Int, page: Int, rear: Boolean): List<Media> {
        if (!isPlaybackMode) {
            isPlaybackMode = protocol.playbackMode(true)
        }
        return protocol.getMediaFiles(type, page * PAGE_SIZE, PAGE_SIZE, rear)
    }

    override suspend fun deleteMediaFile(path: String): Boolean {
        return protocol.deleteFile(path).success
    }

    /**
     * deleteFileSync blocks, so the loop runs on the IO dispatcher, one path after another; a
     * repeated path keeps only its last result.
     */
    override suspend fun deleteMediaFiles(paths: List<String>): Map<String, Boolean> = withContext(Dispatchers.IO) {
        val map = mutableMapOf<String, Boolean>()
        paths.forEach {
            map[it] = protocol.deleteFileSync(it).success
        }
        return@withContext map
    }

    override suspend fun getWorkModeList(): List<WorkMode> {
        return listOf(WorkMode("video", "Video"), WorkMode("photo", "Photo"))
    }

    private fun checkCompatDevice(compat: Boolean) {
        isCompatDevice = compat
        if (isCompatDevice) {
            protocol = MSSProtocol(protocol)
            println("=====切换协议 --> MSSProtocol")
        }
    }

    /**
     * Clears the menu cache and the time-lapse flag first. If the parameter-list request fails,
     * GPS and multi-camera are turned off and null is returned. Otherwise a fresh menu load
     * settles compat mode and both flags, the preview resets to the front stream, and a missing
     * version or UI mode becomes an empty string.
     */
    override suspend fun getDeviceInfo(): DeviceInfo? {
        menuXmlCache = emptyList()
        isTimeLapseEnable = true
        val response: Response = protocol.getParameterList()
        if (!response.success) {
            enableGps = false
            isMultiCamera = false
            return null
        }
        //获取功能参数
        loadMenuXml()
        enableGps = configCache.enableGps
        isMultiCamera = configCache.isMultiCamera()
        val version = response.map["Camera.Menu.FWversion"] ?: ""
        updateLiveStreamUrl()
        val productName = response.map["Camera.Menu.UIMode"] ?: ""
        return DeviceInfo(version, productName, name, Chip.MStart)
    }

    override suspend fun getAllParameterValues(): Map<String, String> {
        val response = protocol.getParameterList()
        return if (response.success) response.map else emptyMap()
    }

    override fun isPhotoMode(mode: String): Boolean {
        return mode != "VIDEO"
    }

    /**
     * Fetches the menu XML once and caches both parts. Non-empty live paths from the Config
     * override the default compat streams, and a non-empty model marks the device as compat.
     */
    private suspend fun loadMenuXml(): List<Parameter> {
        if (menuXmlCache.isNotEmpty()) return menuXmlCache
        val pair = protocol.getParameterListXML()
        menuXmlCache = pair.second
        configCache = pair.first
        if (configCache.liveStreamUrl1.isNotEmpty()) liveStreamUrls[0] = configCache.liveStreamUrl1
        if (configCache.liveStreamUrl2.isNotEmpty()) liveStreamUrls[1] = configCache.liveStreamUrl2
        checkCompatDevice(configCache.model.isNotEmpty()) //是否新版固件
        println("============是否新版固件：" + isCompatDevice)
        return menuXmlCache
    }

    /**
     * Queries recording state, the Camera.Preview.* values, the parameter list and SD card
     * presence; only the preview request decides success. The resolution key follows the preview
     * mode, so a missing mode reads the photo resolution.
     */
    override suspend fun getDeviceWorkState(): Result<WorkState> {
        var resolution: String = ""
        val isRec = protocol.isRecording()
        val response: Response = protocol.getParameterValue("Camera.Preview.*")
        val result = Result<WorkState>(response.success)
        if (!response.success) {
            result.data = null
        } else {
            val camId = response.map["Camera.Preview.Source.1.Camid"]
            curCamId = camId ?: CAMERA_ID_FRONT
            var mode: String = response.map["Camera.Preview.MJPEG.status.mode"] ?: ""
            val key = if (isPhotoMode(mode)) MS_KEY_PHOTO_RESOLUTION else MS_KEY_VIDEO_RESOLUTION
            val response2: Response = protocol.getParameterList()
            resolution = response2.map[key] ?: ""
            val sdCardStatus: Boolean = protocol.hasSdcard()
            val workMode = listOf(WorkMode("VIDEO", "Video"), WorkMode("PHOTO", "Photo"))
            val workState = WorkState( "VIDEO", isRec,  0, sdCardStatus, resolution)
            workState.workModeList = workMode
            result.data = workState
        }
        return result
    }

    override fun getChip(): Chip {
        return Chip.MStart
    }

    override fun getRtspPreviewUrl(): String {
        return liveStreamUrl
    }

    override suspend fun capture(mode: String, work: Boolean): Result<*> {
        return toResult (protocol.capture())
    }

    override suspend fun record(mode: String, work: Boolean): Result<*> {
        return toResult (protocol.record(work))
    }

    override suspend fun getResolutionList(mode: String): List<Parameter.Item> {
        val parameterList = loadMenuXml()
        val key = if(mode == "VIDEO") MS_KEY_VIDEO_RESOLUTION else MS_KEY_PHOTO_RESOLUTION
        parameterList.firstOrNull { key.endsWith(it.key, true) }?.let {
            return it.items
        }
        return emptyList()
    }

    override suspend fun setResolution(mode: String, res: String): Boolean {
        val key = if(mode == "VIDEO") "Videores" else "Imageres"
        return setParameterValue(mode, key, res).success
    }

    override suspend fun setWifiName(name: String): Boolean {
        return protocol.setWifiName(name).success
    }

    override suspend fun setWifiPassword(password: String): Boolean {
        return protocol.setWifiPassword(password).success
    }

    override suspend fun isRecording(): Boolean {
        return protocol.isRecording()
    }

    /**
     * Device values are matched to menu parameters by the lowercased last key segment
     * ("Camera.Menu.VideoRes" becomes "videores") and written into the cached objects, so the
     * returned list is the cache itself. Card info and the Wi-Fi entries need extra blocking
     * requests, which is why the loop runs on the IO dispatcher.
     */
    override suspend fun getParameterList(mode: String): List<Parameter> {
        val response = protocol.getParameterList()
        val formatMap = response.map.mapKeys { (key, _) -> formatKey(key) }
        val parameterList = loadMenuXml()
        withContext(Dispatchers.IO) {
            parameterList.forEach {
                val value = formatMap[it.key.lowercase()] ?: ""
                it.value = value
                it.type = when (it.key) {
                    "FWversion" -> PARAM_TYPE_INFO
                    "FactoryReset" -> PARAM_TYPE_RESET
                    "Camera.Menu.CardInfo.*" -> {
                        val info = protocol.getSdcardInfo()
                        it.value = if (info.first.isEmpty()) "None" else "${info.second}/${info.first}"
                        PARAM_TYPE_INFO
                    }
                    "Net.WIFI_AP.SSID" -> {
                        it.value = protocol.getParameterValueSync2("Net.WIFI_AP.SSID")
                        PARAM_TYPE_WIFI_NAME
                    }
                    "Net.WIFI_AP.CryptoKey" -> {
                        it.value = protocol.getParameterValueSync2("Net.WIFI_AP.CryptoKey")
                        PARAM_TYPE_WIFI_PASSWORD
                    }
                    else -> PARAM_TYPE_LIST
                }
            }
        }
        return parameterList
    }

    private fun formatKey(key: String): String {
        return key.lowercase().substringAfterLast(".")
    }

    private fun toResult(response: Response): Result<*> {
        return Result<Any>(response.success)
    }

    override fun checkSdcard(): Boolean {
        return hasSdcard
    }

    override suspend fun reset(): Boolean {
        return protocol.reset()
    }

    /**
     * The map from getMenuValues is written in place, so it must accept puts. Wi-Fi name, key and
     * card info go in under their full keys before the preferences are built from the raw
     * resource. A retry request allows three extra card-info reads.
     */
    override suspend fun getPreferences(context: Context, param: LoadParam?): List<Preference> {
        val menu = protocol.getMenuList()
        if (menu.isEmpty()) {
            return listOf()
        }
        val values = protocol.getMenuValues()
        val retry = if(param?.sdcardFetchRetry == true) 3 else 0
        return withContext(Dispatchers.IO) {
            val mutableValues = values as MutableMap<String, String>
            //读取wifi名称和密码
            mutableValues["Camera.Menu.Net.WIFI_AP.SSID"] = protocol.getParameterValueSync2("Net.WIFI_AP.SSID")
            mutableValues["Camera.Menu.Net.WIFI_AP.CryptoKey"] = protocol.getParameterValueSync2("Net.WIFI_AP.CryptoKey")
            val sdcardInfo = getSdcardInfo(retry)
            val key = "Camera.Menu.CardInfo.*"
            mutableValues[key] = if (sdcardInfo.first.isEmpty()) "None" else "${sdcardInfo.second}/${sdcardInfo.first}"
            MsPreferenceBuilder("", context, values, isTimeLapseEnable, menu).loadForRaw(R.raw.ms_preferences)
        }
    }

    /**
     * Blocks the thread. If either part is empty, it retries up to retryCount reads, returning
     * once the first part is non-empty and sleeping 3 s after each miss; retryCount 3 means at
     * most four reads and 9 s asleep.
     */
    internal fun getSdcardInfo(retryCount: Int): Pair<String, String>  {
        var sdcardInfo = protocol.getSdcardInfo()
        if ((sdcardInfo.first.isEmpty() || sdcardInfo.second.isEmpty()) && retryCount > 0) {
            repeat(retryCount) {
                sdcardInfo = protocol.getSdcardInfo()
                if (sdcardInfo.first.isNotEmpty()) {
                    return sdcardInfo
                }
                Thread.sleep(3000)
            }
        }
        return sdcardInfo
    }

    /**
     * Non-compat devices report success without any request. For playback, the flag is set only
     * when off is true and the request succeeds; unknown modes return false.
     */
    override suspend fun setModeState(mode: Int, off: Boolean): Boolean {
        if(!isCompatDevice) return true
        return when (mode) {
            STATE_MODE_SETTINGS -> protocol.settingMode(off)
            STATE_MODE_PLAYBACK -> protocol.playbackMode(off).also { isPlaybackMode = off && it }
            else -> false
        }
    }

    override suspend fun hasSdcard(): Boolean {
        return protocol.hasSdcard()
    }

    override fun sendCaseEvent(event: CaseEvent) {
        super.sendCaseEvent(event)
        if (event is CaseEvent.DeviceBroadcast) {
            isTimeLapseEnable = isTimeLapseEnable(event.data)
        }
    }

    /**
     * Time-lapse stays enabled unless the broadcast carries exactly "disable" under "Timelapse"; a
     * missing key counts as enabled.
     */
    private fun isTimeLapseEnable(map: Map<String, String>): Boolean {
        return map["Timelapse"] != "disable"
    }

    override suspend fun getBatteryInfo(): BatteryInfo? {
        return null
    }

}
