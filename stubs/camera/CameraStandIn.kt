// Plain stand-in for the Wi-Fi dashcam (a device these machines lack): it keeps a small state
// (menu values, recording, camera id, modes, SD card) and a folder of media, answers the app's CGI,
// menu, listing and file requests over HTTP on port 80, and sends key=value messages on TCP port
// 2020 when its state changes. Start: CameraStandIn.main(host, folder[, --no-sd]).
package stub.camera

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO

class CameraStandIn(private val host: String, val folder: File, var hasSdCard: Boolean = true) {

    class Menu(val id: String, val title: String, val items: List<String>, val default: String) {
        var value = default
    }

    val menus = listOf(
        Menu("Videores", "Video resolution", listOf("1080P30", "720P30", "720P60"), "1080P30"),
        Menu("Imageres", "Photo resolution", listOf("12M", "8M", "5M"), "12M"),
        Menu("LoopingVideo", "Loop recording", listOf("1MIN", "3MIN", "5MIN"), "3MIN"),
        Menu("Timelapse", "Timelapse", listOf("enable", "disable"), "enable"),
        Menu("TimelapseTime", "Timelapse interval", listOf("1SEC", "5SEC"), "1SEC"),
        Menu("Exposure", "Exposure", listOf("-1", "0", "+1"), "0"),
        Menu("GSensor", "G-sensor", listOf("OFF", "LOW", "HIGH"), "LOW"),
        Menu("Net.WIFI_AP.SSID", "Wi-Fi name", emptyList(), "CARDV"),
        Menu("Net.WIFI_AP.CryptoKey", "Wi-Fi password", emptyList(), "12345678"),
        Menu("FWversion", "Firmware", emptyList(), "FW-1.0.0"),
        Menu("FactoryReset", "Factory reset", emptyList(), ""),
        Menu("Camera.Menu.CardInfo.*", "SD card", emptyList(), "")
    )
    @Volatile var recording = false
    @Volatile var cameraId = "front"
    @Volatile var mode = "VIDEO"
    @Volatile var appStatus = ""
    @Volatile var playback = ""
    @Volatile var setting = ""
    @Volatile var streamStatus = "ON"
    @Volatile var time = ""
    @Volatile var gpsSentence = "\$GPRMC,120000,A,2232.1234,N,11403.5678,E,21.6,90.0,171226,,,A"

    private lateinit var http: HttpServer
    private lateinit var events: ServerSocket
    private val clients = CopyOnWriteArrayList<Socket>()
    private val stamp = SimpleDateFormat("yyyy_MMdd_HHmmss")
    private var clock = System.currentTimeMillis()

    fun menu(id: String) = menus.first { it.id == id }

    /** Whether an app listens on the event socket. */
    val eventClients: Int
        get() = clients.size

    fun start(): CameraStandIn {
        if (folder.list().isNullOrEmpty()) sampleMedia()
        val address = InetAddress.getByName(host)
        http = HttpServer.create(InetSocketAddress(address, 80), 16).apply {
            createContext("/") { handle(it) }
            start()
        }
        events = ServerSocket(2020, 16, address)
        Thread {
            while (!events.isClosed) runCatching { clients += events.accept() }
        }.apply { isDaemon = true }.start()
        return this
    }

    fun stop() {
        http.stop(0)
        events.close()
        clients.forEach { runCatching { it.close() } }
        clients.clear()
    }

    /** Sends one key=value message to every connected app. */
    fun send(key: String, value: String) {
        clients.forEach { s ->
            runCatching { s.getOutputStream().apply { write("$key=$value".toByteArray()); flush() } }.onFailure { clients -= s }
        }
        Thread.sleep(50)
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.rawPath
        val (code, body, type) = when {
            path == "/cgi-bin/Config.cgi" -> Triple(200, cgi(query(ex.requestURI.rawQuery ?: "")).toByteArray(), "text/plain")
            path == "/cdv/cammenu.xml" -> Triple(200, cammenu().toByteArray(), "text/xml")
            else -> fileOf(path)?.takeIf { it.isFile }?.let { Triple(200, it.readBytes(), "application/octet-stream") }
                ?: Triple(404, ByteArray(0), "text/plain")
        }
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    private fun query(raw: String) = raw.split("&").filter { it.contains("=") }.associate {
        it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
    }

    private fun ok(lines: List<String> = emptyList()) = "0\nOK\n" + lines.joinToString("\n")
    private val fail = "1\nFAILED\n"

    private fun menuKey(id: String) = "Camera.Menu." + when (id) {
        "Videores" -> "VideoRes"
        "Imageres" -> "ImageRes"
        else -> id
    }

    private fun menuValues() = menus.filter { it.items.isNotEmpty() }.map { "${menuKey(it.id)}=${it.value}" } + listOf(
        "Camera.Menu.FWversion=${menu("FWversion").value}", "Camera.Menu.UIMode=$mode",
        "Camera.Menu.SD0=${if (hasSdCard) "READY" else "NO_CARD"}", "Camera.Menu.SDInfo=${if (hasSdCard) "on" else "off"}"
    )

    @Synchronized
    private fun cgi(q: Map<String, String>): String {
        val property = q["property"] ?: ""
        val value = q["value"] ?: ""
        return when (q["action"]) {
            "get" -> get(property)
            "set" -> set(property, value)
            "setcamid" -> if (value == "front" || value == "rear") ok().also { cameraId = value } else fail
            "dir", "reardir" -> listing(property, q["action"] == "reardir", q["from"]?.toIntOrNull() ?: 0, q["count"]?.toIntOrNull() ?: 20)
            "del" -> fileOf(property.replace('$', '/').replace('&', '/'))?.takeIf { it.isFile && it.delete() }?.let { ok() } ?: fail
            else -> fail
        }
    }

    private fun get(property: String): String {
        val preview = listOf(
            "Camera.Preview.Source.1.Camid=$cameraId", "Camera.Preview.MJPEG.status.mode=$mode",
            "Camera.Preview.MJPEG.status.record=${if (recording) "Recording" else "Standby"}", "Camera.Preview.RTSP.av=4"
        )
        return when (property) {
            "Camera.Menu.*" -> ok(menuValues())
            "Camera.Menu.CardInfo.*" -> if (hasSdCard) ok(listOf("Camera.Menu.CardInfo.LifeTimeTotal=100", "Camera.Menu.CardInfo.RemainLifeTime=95")) else ok()
            "Camera.Preview.*" -> ok(preview)
            "Net.WIFI_AP.SSID", "Net.WIFI_AP.CryptoKey" -> ok(listOf("$property=${menu(property).value}"))
            "Camera.GPSinfo" -> ok(listOf(gpsSentence))
            else -> (preview + menuValues()).firstOrNull { it.startsWith("$property=") }?.let { ok(listOf(it)) } ?: fail
        }
    }

    private fun set(property: String, value: String): String {
        when (property) {
            "Video" -> when (value) {
                "record" -> {
                    if (!hasSdCard) return fail
                    recording = !recording
                    if (!recording) addFile("DCIM", "F", "MP4")
                    send("Camera.Preview.MJPEG.status.record", if (recording) "Recording" else "Standby")
                }
                "capture" -> if (hasSdCard) addFile("Photo", "F", "JPG") else return fail
                else -> return fail
            }
            "SD0" -> if (hasSdCard && value == "format") folder.listFiles()?.forEach { it.deleteRecursively() } else return fail
            "FactoryReset" -> menus.forEach { it.value = it.default }
            "TimeSettings" -> time = value
            "AppStatus" -> appStatus = value
            "Playback" -> playback = value
            "Setting" -> setting = value
            "StreamStatus" -> streamStatus = value
            "Camera.Menu.UIMode" -> mode = value
            else -> {
                val menu = menus.firstOrNull { it.id == property } ?: return fail
                if (menu.items.isNotEmpty() && value !in menu.items || menu.items.isEmpty() && value.isEmpty()) return fail
                menu.value = value
                send(property, value)
            }
        }
        return ok()
    }

    private fun listing(property: String, rear: Boolean, from: Int, count: Int): String {
        val dir = File(folder, "$property/${if (rear) "R" else "F"}")
        val files = (dir.listFiles()?.toList() ?: emptyList()).sortedByDescending { it.name }.drop(from).take(count)
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<$property>\n" + files.joinToString("") {
            "<file><name>/SD/$property/${if (rear) "R" else "F"}/${it.name}</name><format type=\"${it.extension}\"/>" +
                "<size>${it.length()}</size><time>${time.format(Date(it.lastModified()))}</time></file>\n"
        } + "</$property>\n"
    }

    private fun cammenu() = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<camera>\n<soc>MStart</soc>\n" +
        "<livePath>rtsp://$host/liveRTSP/av4</livePath>\n<livePath2>rtsp://$host/liveRTSP/av5</livePath2>\n<enable_gps>true</enable_gps>\n" +
        menus.joinToString("") { m ->
            "<menu id=\"${m.id}\" title=\"${m.title}\">" + m.items.joinToString("") { "<item id=\"$it\">$it</item>" } + "<sel>${m.value}</sel></menu>\n"
        } + "</camera>\n"

    /** Served paths are /SD/<property>/<F|R>/<name>. */
    private fun fileOf(path: String): File? {
        if (!path.startsWith("/SD/") || path.contains("..")) return null
        return File(folder, path.removePrefix("/SD/"))
    }

    private fun addFile(property: String, side: String, ext: String): File {
        clock += 60_000
        val file = File(folder, "$property/$side/${stamp.format(Date(clock))}$side.$ext")
        file.parentFile.mkdirs()
        if (ext == "JPG") writePhoto(file, Color.getHSBColor((clock / 60_000 % 12) / 12f, 0.6f, 0.9f)) else writeVideo(file)
        file.setLastModified(clock)
        return file
    }

    private fun sampleMedia() {
        repeat(25) { addFile("DCIM", "F", "MP4") }
        repeat(3) { addFile("DCIM", "R", "MP4") }
        repeat(2) { addFile("Event", "F", "MP4") }
        repeat(4) { addFile("Photo", "F", "JPG") }
    }

    companion object {
        fun writePhoto(file: File, color: Color) {
            val image = BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB)
            image.createGraphics().apply { this.color = color; fillRect(0, 0, 64, 48); dispose() }
            ImageIO.write(image, "jpg", file)
        }

        /**
         * A ten-second MP4 (one AAC track, silent samples) whose "gps " box carries GPS records in
         * the form the GPS parser reads; records = 0 gives a video without GPS.
         */
        fun writeVideo(file: File, records: Int = 5) {
            val samples = 431
            val gps = (0 until records).joinToString("|") {
                "$it,12,0,$it,2026,12,17,A,N,E,${2232.0 + it * 0.01},${11403.0 + it * 0.01},${20 + it},90,0,0,0,12,0,$it,2026,12,17"
            }.toByteArray()
            fun box(type: String, vararg parts: ByteArray): ByteArray {
                val payload = parts.fold(ByteArray(0)) { a, b -> a + b }
                return java.nio.ByteBuffer.allocate(8 + payload.size).putInt(8 + payload.size).put(type.toByteArray()).put(payload).array()
            }
            fun ints(vararg v: Int) = java.nio.ByteBuffer.allocate(4 * v.size).apply { v.forEach { putInt(it) } }.array()
            fun shorts(vararg v: Int) = java.nio.ByteBuffer.allocate(2 * v.size).apply { v.forEach { putShort(it.toShort()) } }.array()
            val matrix = ints(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000)
            val esds = byteArrayOf(3, 25, 0, 1, 0, 4, 17, 0x40, 0x15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 2, 0x12, 0x10, 6, 1, 2)
            val mp4a = box("mp4a", ByteArray(6), shorts(1), ByteArray(8), shorts(2, 16, 0, 0), ints(44100 shl 16), box("esds", ints(0), esds))
            fun moov(mdatOffset: Int) = box("moov",
                box("mvhd", ints(0, 0, 0, 1000, 10000, 0x10000), shorts(0x100), ByteArray(10), matrix, ByteArray(24), ints(2)),
                box("trak",
                    box("tkhd", ints(7, 0, 0, 1, 0, 10000), ByteArray(8), shorts(0, 0, 0x100, 0), matrix, ints(0, 0)),
                    box("mdia",
                        box("mdhd", ints(0, 0, 0, 44100, samples * 1024), shorts(0x55c4, 0)),
                        box("hdlr", ints(0, 0), "soun".toByteArray(), ByteArray(13)),
                        box("minf",
                            box("smhd", ints(0, 0)),
                            box("dinf", box("dref", ints(0, 1), box("url ", ints(1)))),
                            box("stbl",
                                box("stsd", ints(0, 1), mp4a),
                                box("stts", ints(0, 1, samples, 1024)),
                                box("stsc", ints(0, 1, 1, samples, 1)),
                                box("stsz", ints(0, 16, samples)),
                                box("stco", ints(0, 1, mdatOffset)))))))
            val head = box("ftyp", "isom".toByteArray(), ints(0x200), "isommp41".toByteArray()) +
                (if (records > 0) box("gps ", gps) else ByteArray(0))
            val moovSize = moov(0).size
            file.writeBytes(head + moov(head.size + moovSize + 8) + box("mdat", ByteArray(samples * 16)))
        }

        @JvmStatic
        fun main(args: Array<String>) {
            CameraStandIn(args[0], File(args[1]).apply { mkdirs() }, "--no-sd" !in args).start()
            println("camera stand-in on ${args[0]}:80 and :2020, media in ${args[1]}")
            Thread.currentThread().join()
        }
    }
}
