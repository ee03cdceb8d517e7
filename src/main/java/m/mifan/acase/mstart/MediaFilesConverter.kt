package m.mifan.acase.mstart

import java.text.SimpleDateFormat

import m.mifan.acase.core.HttpProtocol
import m.mifan.acase.core.MEDIA_TYPE_PHOTO
import m.mifan.acase.core.MEDIA_TYPE_VIDEO
import m.mifan.acase.core.Media

import org.jsoup.Jsoup

class MediaFilesConverter(private val host: String) : HttpProtocol.Converter<List<Media>> {

    override fun onConvert(content: String?): List<Media> {
        if (content == null) return emptyList()

        val doc = Jsoup.parse(content)
        val isPhoto = content.indexOf("<Photo>") != -1

        val list = mutableListOf<Media>()
        doc.select("file").forEach { e ->
            val path = e.getElementsByTag("name").text()
            val type = parseType(path)
            if (type != -1) {
                val media = Media()
                list.add(media)

                // Only the path swaps an uppercase "MOV" anywhere in the URL for "MP4"; the source
                // and thumbnail keep the listed name.
                media.setPath("$host$path".replace("MOV", "MP4"))
                media.setSource("$host$path")
                media.setType(type)
                media.setThumbUrl("$host$path")

                //不返回视频
                if (media.getType() == MEDIA_TYPE_VIDEO && isPhoto) {
                    // A video in a photo listing is dropped; the photos stay.
                    list.remove(media)
                    return@forEach
                }

                // A missing or unparsable size gives 0; duration defaults to 0.1 and is raised to
                // at least 1 before truncation, so "12.7" gives 12 and no value gives 1.
                e.children().forEach {
                    when (it.tagName()) {
                        "size" -> media.setSize(it.text().toLongOrNull() ?: 0)
                        "time" -> media.setDate(it.text().toTimestamp())
                        "format" -> media.setDuration(
                            (it.attr("time").toFloatOrNull() ?: 0.1f).coerceAtLeast(1f).toInt())
                    }
                }
            }
        }

        return list
    }

    // 1 = image, 2 = video, -1 = unsupported
    private fun parseType(path: String): Int {
        // Only the text after the last dot counts, lowercased, so "A.JPG" is a photo.
        return when (path.substringAfterLast(".").lowercase()) {
            "jpg" -> MEDIA_TYPE_PHOTO
            "ts", "mp4", "mov" -> MEDIA_TYPE_VIDEO
            else -> -1
        }
    }

    /**
     * Parses local time as yyyy-MM-dd HH:mm:ss after trimming; any failure yields 0.
     */
    private fun String.toTimestamp(): Long {
        return try {
            val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            format.parse(this.trim()).time
        } catch (e: Exception) {
            0L
        }
    }
}
