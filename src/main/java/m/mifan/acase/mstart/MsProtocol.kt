/*
 * Wraps the camera's CGI interface over HTTP: each command is a GET to Config.cgi with an action
 * such as get, set, del or dir, plus property and value pairs. Converters turn the body into a
 * Response map, a media list, a menu list or a GPS string. Suspend helpers use the asynchronous
 * HTTP call, while the Sync variants run on the calling thread. Exceptions are caught and turned
 * into empty results, so a failed command shows up as a Response with code -1 and success false.
 * Menu definitions come separately from the cammenu.xml file on the same host.
 */
package m.mifan.acase.mstart

import android.net.Uri
import java.text.SimpleDateFormat
import java.util.Date

import m.mifan.acase.core.BaseProtocol
import m.mifan.acase.core.HttpProtocol
import m.mifan.acase.core.MEDIA_TYPE_PHOTO
import m.mifan.acase.core.MEDIA_TYPE_VIDEO
import m.mifan.acase.core.MEDIA_TYPE_VIDEO_EMR
import m.mifan.acase.core.MEDIA_TYPE_VIDEO_PARKING
import m.mifan.acase.core.Media
import m.mifan.acase.core.Parameter

private const val ActionGet = "get"
private const val ActionSet = "set"


const val MS_ATTR_SDCARD_STATE = "Camera.Menu.SD0"
const val MS_ATTR_VALUE_NO_CARD = "NO_CARD"
const val CAMERA_ID_FRONT = "front"
const val CAMERA_ID_REAR = "rear"

@Deprecated("不建议继续使用")
open class MsProtocol(val ip: String) : BaseProtocol {

    private val httpProtocol = HttpProtocol(true)

    private val host = "http://$ip"
    private val baseUrl = "$host/cgi-bin/Config.cgi?"
    private val converter = MsCgiResponseConverter()
    private val gpsInfoConverter = GpsInfoConverter()
    /**
     * These converters are built on first use without synchronization, so they are meant to be
     * touched from one thread.
     */
    private val mediaConverter: MediaFilesConverter by lazy(LazyThreadSafetyMode.NONE) {
        MediaFilesConverter(
            host
        )
    }
    private val menuConverter: MenuConverter by lazy(LazyThreadSafetyMode.NONE) { MenuConverter() }

    override fun release() = httpProtocol.release()

    /**
     * ms指令cgi请求的响应
     */
    class Response(val code: Int = -1, val map: Map<String, String> = emptyMap()) {

        val success: Boolean
            get() = code == 0

        // Returns an empty string for a missing key, so callers cannot tell an absent attribute
        // from an empty one.
        fun attr(name: String) = map[name] ?: ""
    }

    /**
     * Unlike asyncGet, returns the body as produced by the GPS converter, or an empty string on
     * any exception.
     */
    protected open suspend fun asyncGetString(action: String, query: String): String {
        return try {
            httpProtocol.getAsync(
                baseUrl,
                "action=$action&$query",
                gpsInfoConverter
            ).await()
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    protected open suspend fun asyncGet(
        action: String,
        query: Array<String>
    ): Response {
        val url: String

        // Joins the parts with "&" after the action, so action "set" with ["property=A",
        // "value=B"] gives "action=set&property=A&value=B". Parts are sent as given, so callers
        // encode values themselves.
        if (query.isEmpty()) {
            url = "action=$action"
        } else {
            var q = ""
            query.forEachIndexed { i, it ->
                if (i == 0) q = "&"
                q += it
                if (i != query.size - 1) q += "&"
            }

            url = "action=$action$q"
        }
        return try {
            httpProtocol.getAsync(baseUrl, url, converter).await()
        } catch (e: Exception) {
            e.printStackTrace()
            Response()
        }
    }

    /**
     * Builds the query exactly as asyncGet does, but the request runs on the calling thread.
     */
    protected open fun syncGet(
        action: String,
        vararg query: String
    ): Response {
        var url: String

        if (query.isEmpty()) {
            url = "action=$action"
        } else {
            var q = ""
            query.forEachIndexed { i, it ->
                if (i == 0) q = "&"
                q += it
                if (i != query.size - 1) q += "&"
            }

            url = "action=$action$q"
        }

        return try {
            httpProtocol.get(baseUrl, url, converter)
        } catch (e: Exception) {
            e.printStackTrace()
            Response()
        }
    }

    /**
     * 是否有sd卡
     */
    fun hasSdcard(map: Map<String, String>): Boolean =
        map[MS_ATTR_SDCARD_STATE]?.let {
            // The return leaves hasSdcard directly: a present SD0 state means a card unless it is
            // NO_CARD, while a map without the key gives false.
            return it != MS_ATTR_VALUE_NO_CARD
        } ?: false

    /**
     * 读取指定属性值-同步方式
     */
    open fun getParameterValueSync(
        name: String
    ): Response {
        return syncGet(ActionGet, "property=$name")
    }


    open fun getParameterValueSync2(name: String): String =
        getParameterValueSync(name).attr(name)


    /**
     * 读取指定属性值
     */
    open suspend fun getParameterValue(name: String): Response {
        return asyncGet(ActionGet, arrayOf("property=$name"))
    }

    /**
     * 设置指定属性值
     */
    open suspend fun setParameterValue(name: String, value: String): Response {
        // Only the value is URI-encoded; the property name goes into the query unchanged.
        return asyncGet(
            ActionSet,
            arrayOf("property=$name", "value=${Uri.encode(value)}")
        )
    }

    /**
     * 获取属性列表
     */
    open suspend fun getParameterList(): Response = getParameterValue("Camera.Menu.*")

    /**
     * 是否有sd卡
     */
    open suspend fun hasSdcard(): Boolean {
        // Prefers the SDInfo property, where "on" in any case means a card is present. If that
        // request fails it falls back to the full menu list, where a missing SD0 key, including
        // the empty map of a failed request, also counts as a card.
        getParameterValue("Camera.Menu.SDInfo").let {
            if (it.success) {
                return it.attr("Camera.Menu.SDInfo").equals("on", true)
            }
        }

        return getParameterList().map[MS_ATTR_SDCARD_STATE] != MS_ATTR_VALUE_NO_CARD
    }

    /**
     * 录像
     */
    open suspend fun record(work: Boolean): Response {
        val action = "Video"
        val param = "record"
        return setParameterValue(action, param)
    }

    /**
     * 拍照
     */
    open suspend fun capture(): Response {
        val action = "Video"
        val param = "capture"
        return setParameterValue(action, param)
    }

    /**
     * 获取工作模式
     */
    suspend fun getWorkMode(): Response {
        return getParameterValue("Camera.Menu.UIMode")
    }

    /**
     * 获取视频流类型
     */
    suspend fun getStreamType(): String {
        getParameterValue("Camera.Preview.RTSP.av").let {
            return if (it.success) it.attr("Camera.Preview.RTSP.av") else ""
        }
    }

    /**
     * 设置工作模式
     */
    suspend fun setWorkMode(mode: String) = setParameterValue("Camera.Menu.UIMode", mode)

    /**
     * 是否正在录制视频
     */
    open suspend fun isRecording(): Boolean {
        getParameterValue("Camera.Preview.MJPEG.status.record").let {
            return it.map["Camera.Preview.MJPEG.status.record"] == "Recording"
        }
    }

    /**
     * 设置日期
     */
    suspend fun setDate(date: Date? = null): Response {
        // The device takes the time as year, month, day, hour, minute and second joined by "$",
        // formatted in the default time zone; a null date means now.
        val action = "TimeSettings"
        val param =
            SimpleDateFormat("yyyy\$MM\$dd\$HH\$mm\$ss").format(date ?: Date())
        return setParameterValue(action, param)
    }

    /**
     * 重置网络
     */
    suspend fun resetNetwork(): Response {
        return setParameterValue("Net", "reset")
    }

    /**
     * 重置相机设置
     */
    suspend fun reset() = setParameterValue("FactoryReset", "FactoryReset").success

    /**
     * 关机
     */
    suspend fun shutdown(): Response {
        return setParameterValue("Camera.System.Power", "Off")
    }

    /**
     * 根据完成路径删除文件
     * @param path 为http开头，否则为相对路径
     */
    suspend fun deleteFile(path: String): Response {
        return asyncGet("del", arrayOf("property=${formatDelPath(path)}"))
    }

    /**
     * 格式化sd卡
     */
    suspend fun format() = setParameterValue("SD0", "format").success

    /**
     * Full URLs lose the host and have "/" turned into "$", so "$host/DCIM/a.mp4" becomes
     * "$DCIM$a.mp4"; relative paths have "/" replaced by "&" instead.
     */
    private fun formatDelPath(path: String): String {
        return if (path.startsWith("http")) {
            path.replace(host, "")
                .replace("/", "$")
        } else {
            path.replace("/", "&")
        }
    }

    /**
     * 根据完成路径删除文件
     * @param path 为http开头，否则为相对路径
     */
    fun deleteFileSync(path: String) =
        syncGet("del", "property=${formatDelPath(path)}")

    /**
     * 同步时间
     */
    suspend fun syncTime(): Response {
        val action = "TimeSettings"
        // SimpleDateFormat accepts the millisecond count as a Number, giving the same
        // "$"-separated form as setDate.
        val param =
            SimpleDateFormat("yyyy\$MM\$dd\$HH\$mm\$ss").format(System.currentTimeMillis())
        return setParameterValue(action, param)
    }

    /**
     * 获取媒体文件列表
     * @param type 1=照片 2=视频 3=事件 4=停车
     */
    suspend fun getMediaFiles(
        type: Int,
        from: Int = 0,
        count: Int = 20,
        reardir: Boolean = false
    ): List<Media> {
        // Unknown types return an empty list without contacting the device.
        val property = when (type) {
            MEDIA_TYPE_PHOTO -> "Photo"
            MEDIA_TYPE_VIDEO -> "DCIM"
            MEDIA_TYPE_VIDEO_EMR -> "Event"
            MEDIA_TYPE_VIDEO_PARKING -> "Parking"
            else -> return emptyList()
        }
        val action = if (reardir) "reardir" else "dir"

        // Asks for up to count entries starting at index from; the rear camera's files use the
        // reardir action instead of dir.
        val url = "action=$action&property=$property&format=all&from=$from&count=$count&backward="
        return try {

            val mm:List<Media> = httpProtocol.getAsync(baseUrl, url, mediaConverter).await()
            println("==============mediaConverter:${mm.size}")

            mm
        } catch (e: Exception) {
            e.printStackTrace()
            emptyList()
        }
    }

    /**
     * 通过解析配置文件获取配置信息
     */
    suspend fun getParameterListXML(): Pair<Config, List<Parameter>> {
        // Fetched as a full URL with no query, outside the Config.cgi endpoint.
        val url = "http://${ip}/cdv/cammenu.xml"

        return try {
            httpProtocol.getAsync(url, null, menuConverter).await()
        } catch (e: Exception) {
            e.printStackTrace()

            Pair(Config(), emptyList())
        }
    }

    /**
     * 获取所有设置的当前值
     */
    suspend fun getMenuValues(): Map<String, String> {
        return getParameterValue("Camera.Menu.*").map
    }

    /**
     * 获取配置信息和当前值
     */
    suspend fun getMenuList(): Map<String, MsMenu> {
        return try {
            val menus: List<MsMenu> = httpProtocol.getAsync(
                "http://${ip}/cdv/cammenu.xml",
                null,
                MsMenuConverter()
            ).await()

            // Keys each menu by its id; if two menus share an id, the later one wins.
            menus.associateBy { it.id }
        } catch (e: Exception) {
            e.printStackTrace()
            emptyMap()
        }
    }

    /**
     * 设置wifi名称
     */
    suspend fun setWifiName(name: String) = setParameterValue("Net.WIFI_AP.SSID", name)

    /**
     * 设置wifi密码
     */
    suspend fun setWifiPassword(pws: String) = setParameterValue("Net.WIFI_AP.CryptoKey", pws)

    /**
     * 获取sd卡信息
     * Pair(first=LifeTimeTotal, second=RemainLifeTime)
     */
    fun getSdcardInfo(): Pair<String, String> {
        // Both counters come from one wildcard request; either is an empty string if the request
        // fails or omits it.
        val data = getParameterValueSync("Camera.Menu.CardInfo.*")
        return Pair(
            data.attr("Camera.Menu.CardInfo.LifeTimeTotal"),
            data.attr("Camera.Menu.CardInfo.RemainLifeTime")
        )
    }

    suspend fun changeMode(mode: String, enter: Boolean): Boolean {
        // Sends the mode name as the property with "enter" or "exit" as the value, for example
        // Playback with enter; the result is only whether the device reported code 0.
        val param = if (enter) "enter" else "exit"
        return setParameterValue(mode, param).success
    }

    suspend fun playbackMode(enter: Boolean) = changeMode("Playback", enter)

    suspend fun settingMode(enter: Boolean) = changeMode("Setting", enter)

    /**
     * 开启预览视频流
     */
    suspend fun startPreviewStream() = setParameterValue("StreamStatus", "ON").success

    /**
     * 关闭预览视频流
     */
    suspend fun stopPreviewStream() = setParameterValue("StreamStatus", "OFF").success

    /**
     * 获取gps信息
     */
    suspend fun getGpsInfo(): String {
        return asyncGetString(ActionGet, "property=Camera.GPSinfo")
    }

    /**
     * 切换摄像头
     */
    suspend fun switchCamera(id: String): Response {
        // The camera id is put into a single query part, unencoded, next to the property name.
        return asyncGet("setcamid", arrayOf("property=Camera.Preview.Source.1.Camid&value=$id"))
    }

    /**
     * 转gps信息
     */
    class GpsInfoConverter : HttpProtocol.Converter<String> {
        /**
         * Accepts a body only when it has at least three newline-separated lines and the first is
         * "0", then returns the third line. "0\nx\ny" yields "y"; anything else yields an empty
         * string.
         */
        override fun onConvert(content: String?): String =
            content?.takeIf { it.isNotEmpty() }?.split("\n")?.takeIf { it.size >= 3 && it[0] == "0" }
                ?.get(2) ?: ""
    }
}
