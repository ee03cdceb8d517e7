/*
 * Holds one storage-card media entry as mutable private fields behind getter and setter pairs.
 * Strings start empty and date, size and duration start at zero. type starts at -1, which matches
 * none of the MEDIA_TYPE constants (0 to 4) until setType is called.
 */
package m.mifan.acase.core

class Media {

    /** 服务端返回的文件路径 */
    private var path: String = ""

    /** 对应的类型 */
    private var type = -1

    /** 文件创建日期 */
    private var date: Long = 0L

    private var source: String = ""

    /** 文件大小 */
    private var size: Long = 0

    private var thumbUrl: String = ""

    private var duration: Int = 0

    fun getPath(): String {
        return path
    }

    fun setPath(path: String) {
        this.path = path
    }

    fun getType(): Int {
        return type
    }

    fun setType(type: Int) {
        this.type = type
    }

    fun getDate(): Long {
        return date
    }

    fun setDate(date: Long) {
        this.date = date
    }

    fun getSource(): String {
        return source
    }

    fun setSource(source: String) {
        this.source = source
    }

    fun getSize(): Long {
        return size
    }

    fun setSize(size: Long) {
        this.size = size
    }

    fun getThumbUrl(): String {
        return thumbUrl
    }

    fun setThumbUrl(thumbUrl: String) {
        this.thumbUrl = thumbUrl
    }

    fun getDuration(): Int {
        return duration
    }

    fun setDuration(duration: Int) {
        this.duration = duration
    }

    /**
     * The string includes path, size, thumbUrl, type and date but leaves out source and duration,
     * so two entries that differ only in those print the same.
     */
    override fun toString(): String {
        return "[path=$path , size=$size , thumbUrl=$thumbUrl , type=$type ,date=$date]"
    }
}
