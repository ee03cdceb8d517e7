/*
 * Checks the app's parsing and formatting rules one at a time: CGI and GPS replies, the camera
 * menu XML, file listings, preference rows built from a raw resource, GPS records inside MP4
 * files, downloaded file names, player times, album list merging and selection, and a failed
 * download. Most tests call converters and helpers directly on literal inputs. The GPS test writes
 * MP4s with CameraStandIn.writeVideo, and the download test fetches from camera.host, the camera
 * that CameraRule provides. Robolectric supplies the application needed for resources, strings and
 * JSON.
 */
package com.renvofen.llcase

import com.renvofen.llcase.camera.AlbumItem
import com.renvofen.llcase.camera.download.FileDownload
import com.renvofen.llcase.ex.Time
import com.renvofen.llcase.ui.camera.album.AlbumItemView
import com.renvofen.llcase.ui.camera.album.CameraAlbumAdapter
import com.renvofen.llcase.ui.home.album.MediaStorage
import com.solnevo.camera.gpsparser.GPSParser
import com.solnevo.camera.gpsparser.GpsInfo
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import m.mifan.acase.core.preferences.ListPreference
import m.mifan.acase.core.preferences.SwitchPreference
import m.mifan.acase.mstart.MediaFilesConverter
import m.mifan.acase.mstart.MenuConverter
import m.mifan.acase.mstart.MsCgiResponseConverter
import m.mifan.acase.mstart.MsMenu
import m.mifan.acase.mstart.MsMenuConverter
import m.mifan.acase.mstart.MsMenuItem
import m.mifan.acase.mstart.MsPreferenceBuilder
import m.mifan.acase.mstart.MsProtocol
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stub.camera.CameraStandIn

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @get:Rule
    val camera = CameraRule()

    @Test
    fun cgiRepliesAndGpsSentences() {
        // A reply is a code line, a status line, then key=value lines. The expected map keeps only
        // Camera.Menu.A, with its key trimmed. It leaves out B=2=3, which has a second =, and C,
        // which has none.
        val reply = MsCgiResponseConverter().onConvert("0\nOK\n Camera.Menu.A =1\nB=2=3\nC")
        assertTrue(reply.success)
        assertEquals(mapOf("Camera.Menu.A" to "1"), reply.map)
        // A nonzero code fails even when lines follow it. A reply too short to carry a code, or a
        // null reply, gives code -1.
        assertFalse(MsCgiResponseConverter().onConvert("723\nERROR\n").success)
        assertEquals(-1, MsCgiResponseConverter().onConvert("ERROR").code)
        assertEquals(-1, MsCgiResponseConverter().onConvert(null).code)
        // A GPS reply gives its third line only when the code is 0. It gives an empty string when
        // the code is nonzero or the sentence line is missing.
        val gps = MsProtocol.GpsInfoConverter()
        assertEquals("\$GPRMC,1", gps.onConvert("0\nOK\n\$GPRMC,1"))
        assertEquals("", gps.onConvert("1\nOK\n\$GPRMC,1"))
        assertEquals("", gps.onConvert("0\nOK"))
    }

    @Test
    fun menuXmlGivesConfigMenusAndValues() {
        // One menu with two items and a selected value, plus config tags. enable_gps defaults to
        // true when the tag is absent, as the bare <camera/> check shows.
        val xml = "<camera><soc>S</soc><liveFrontPath>rtsp://a/1</liveFrontPath><enable_gps>false</enable_gps>" +
            "<menu id=\"Videores\" title=\"Res\"><item id=\"1080P\">1080P</item><item id=\"720P\">720P</item><sel>720P</sel></menu></camera>"
        val (config, menus) = MenuConverter().onConvert(xml)
        assertEquals("S", config.model)
        assertEquals("rtsp://a/1", config.liveStreamUrl1)
        assertFalse(config.enableGps)
        // Only one live path is given, so the config is not multi-camera.
        assertFalse(config.isMultiCamera())
        assertEquals(listOf("1080P", "720P"), menus.single().items.map { it.key })
        assertEquals("720P", menus.single().value)
        assertTrue(MenuConverter().onConvert("<camera/>").first.enableGps)
        // MsMenuConverter reads the same XML into MsMenu objects, taking the current id from sel
        // and each item's id and text.
        val msMenu = MsMenuConverter().onConvert(xml).single()
        assertEquals("720P", msMenu.currentId)
        assertEquals(listOf(MsMenuItem("1080P", "1080P"), MsMenuItem("720P", "720P")), msMenu.items.toList())
    }

    @Test
    fun fileListingsGiveTypesPathsSizesAndDates() {
        val converter = MediaFilesConverter("http://cam")
        val files = converter.onConvert("<DCIM><file><name>/SD/F/a.MOV</name><size>12</size><time>2026-12-17 12:00:00</time></file>" +
            "<file><name>/SD/F/b.JPG</name></file><file><name>/SD/F/c.TXT</name></file></DCIM>")
        // The TXT file is left out of the results. The MOV is type 2 and the JPG type 1. The MOV's
        // path is given with an MP4 extension while its source keeps MOV, and both carry the base
        // url as prefix.
        assertEquals(listOf(2, 1), files.map { it.getType() })
        assertEquals("http://cam/SD/F/a.MP4", files[0].getPath())
        assertEquals("http://cam/SD/F/a.MOV", files[0].getSource())
        // size and time are read when present. The JPG without them is still listed.
        assertEquals(12L, files[0].getSize())
        assertTrue(files[0].getDate() > 0)
        // A Photo listing keeps only pictures, so the MP4 in it is dropped.
        val photos = converter.onConvert("<Photo><file><name>/SD/b.JPG</name></file><file><name>/SD/a.MP4</name></file></Photo>")
        assertEquals(listOf("http://cam/SD/b.JPG"), photos.map { it.getSource() })
    }

    @Test
    fun preferenceRowsFollowTheCameraMenu() {
        // Timelapse has a menu with no items, and Videores has one item. The values map uses the
        // key Camera.Menu.VideoRes for the Videores menu.
        val menus = mapOf("Videores" to MsMenu().apply { id = "Videores"; items = arrayOf(MsMenuItem("720P30", "720P30")) },
            "Timelapse" to MsMenu().apply { id = "Timelapse" })
        val values = mutableMapOf("Camera.Menu.VideoRes" to "720P30", "Camera.Menu.FWversion" to "FW-2")
        // loadForRaw reads the row definitions from ms_preferences in the core module's raw
        // resources.
        val rows = MsPreferenceBuilder("", RuntimeEnvironment.getApplication(), values, false, menus)
            .loadForRaw(m.mifan.acase.R.raw.ms_preferences)
        val app = RuntimeEnvironment.getApplication()
        // Timelapse is hidden when disabled, rows without a menu are left out, and only the last of
        // a run of headers stays.
        assertEquals(listOf(app.getString(R.string.settings_header_video), app.getString(R.string.settings_video_resolution), app.getString(R.string.settings_header_sdcard)),
            rows.take(3).map { it.title })
        assertTrue(rows.none { it.key == "Timelapse" || it.key == "Net.WIFI_AP.SSID" })
        // The row after the video header is a list row. It carries the current value and only the
        // items that the menu lists.
        val list = rows[1] as ListPreference
        assertEquals("720P30", list.setValue)
        assertEquals(listOf("720P30"), list.entries.map { it.value })
        // FWversion's summary is taken from Camera.Menu.FWversion in the values map.
        assertEquals("FW-2", rows.first { it.key == "FWversion" }.summary)
        val switch = MsPreferenceBuilder("", app, values, true, menus)
            .toPreferences("switch", "Mic", "Mic", "ON", JSONObject("{\"on\":\"ON\",\"off\":\"OFF\"}")) as SwitchPreference
        assertTrue(switch.checked)
        assertEquals("ON", switch.setValue)
    }

    @Test
    fun gpsRecordsAreReadFromVideoFilesAndConverted() {
        val dir = Files.createTempDirectory("gps").toFile()
        // writeVideo's record n has latitude 2232.0 + n × 0.01, longitude 11403.0 + n × 0.01 and
        // speed 20 + n. With records = 0 no gps box is written, so parse gives null.
        val withGps = File(dir, "a.MP4").also { CameraStandIn.writeVideo(it, 3) }
        val withoutGps = File(dir, "b.MP4").also { CameraStandIn.writeVideo(it, 0) }
        assertNull(GPSParser.parse(withoutGps.path))
        val records = GPSParser.parse(withGps.path)!!
        assertEquals(3, records.size)
        // The expected values are read as degrees and minutes: 2232.0 gives 22 + 32/60 ≈ 22.5333,
        // and 11403.0 gives 114 + 3/60 = 114.05. Record 2's speed is 20 + 2 = 22.
        assertEquals(22.5333, records[0].latitude, 1e-3)
        assertEquals(114.05, records[0].longitude, 1e-3)
        assertEquals(22f, records[2].speed)
        // A sentence with too few fields gives a latitude of 0.
        assertEquals(0.0, GpsInfo("1,2,3").latitude, 0.0)
    }

    @Test
    fun downloadedFileNamesCarryTheCameraMark() {
        MediaStorage.run {
            // A file in an R folder gains R before its extension. A name that already ends in its
            // folder's mark is kept as is, and so is a path with no F or R folder.
            assertEquals("clipR.mp4", "/SD/DCIM/R/clip.mp4".getFileName())
            assertEquals("clipF.mp4", "/SD/DCIM/F/clipF.mp4".getFileName())
            assertEquals("clip.mp4", "/SD/DCIM/clip.mp4".getFileName())
        }
    }

    @Test
    fun playerTimeShowsHoursOnceThereAreAny() {
        // 125 s is 2 min 5 s and shows as 02:05. 3725 s is 1 h 2 min 5 s, and only then does the
        // hour part appear.
        assertEquals("02:05", Time.formatTime(125))
        assertEquals("01:02:05", Time.formatTime(3725))
    }

    @Test
    fun albumPagesMergeAndSelectionCounts() = runBlocking {
        val event = object : AlbumItemView.ClickEvent<AlbumItem?> {
            override fun onClick(longClick: Boolean, item: AlbumItem?) {}
        }
        val adapter = CameraAlbumAdapter(true, event) {}
        fun item(name: String) = AlbumItem().apply { fileUrl = "http://cam/$name" }
        // The second page is merged in, not swapped in. b is already present by url and is not
        // added twice, so a, b and c remain.
        adapter.submitList(listOf(item("a"), item("b")))
        adapter.submitList(listOf(item("b"), item("c")))
        assertEquals(listOf("a", "b", "c"), adapter.data.map { it.fileUrl.substringAfterLast("/") })
        // selectAll selects nothing while selectView is off. Once it is on, unselecting a leaves
        // two of three selected, and removeSelectItem drops exactly those two.
        adapter.selectAll(true)
        assertTrue(adapter.getSelectItems().isEmpty())
        adapter.selectView = true
        adapter.selectAll(true)
        adapter.data[0].select = false
        assertEquals(2, adapter.getSelectItems().size)
        adapter.removeSelectItem()
        assertEquals(listOf("http://cam/a"), adapter.data.map { it.fileUrl })
    }

    @Test
    fun aFailedDownloadLeavesNoFile() {
        // The url names a file that CameraStandIn's folder lacks, and it answers such a request
        // with 404.
        val save = File(Files.createTempDirectory("dl").toFile(), "x.MP4")
        var result: Pair<Int, Int>? = null
        val item = AlbumItem()
        FileDownload(object : FileDownload.Event {
            override fun onTaskProgress(url: String, progress: Int, taskIndex: Int, taskCount: Int) {}
            override fun onTaskComplete(url: String, save: File) {}
            // The counts come from the final callback: 0 to 1 means the single task failed. The
            // saved file must then be gone and the item not marked downloaded.
            override fun onAllTaskComplete(success: ArrayList<FileDownload.Task>, fail: ArrayList<FileDownload.Task>) {
                result = success.size to fail.size
            }
        }).addTask(listOf(FileDownload.Task("http://${camera.host}/SD/DCIM/F/missing.MP4", save, item)))
        CameraRule.waitFor { result != null }
        assertEquals(0 to 1, result)
        assertFalse(save.exists())
        assertFalse(item.downloaded)
    }
}
