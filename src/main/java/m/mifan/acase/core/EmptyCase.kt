/*
 * Provides a Case whose chip is Chip.None and whose release does nothing. CameraCompat.checkDevice
 * tests for this type and calls release only on a case that is not an EmptyCase.
 */
package m.mifan.acase.core

class EmptyCase : Case() {

    override fun getRtspPreviewUrl(): String {
        TODO("not implemented")
    }

    override suspend fun getResolutionList(mode: String): List<Parameter.Item> {
        TODO("not implemented")
    }

    override suspend fun setResolution(mode: String, res: String): Boolean {
        TODO("not implemented")
    }

    override fun getChip(): Chip {
        // None is the enum's value for an unknown chip.
        return Chip.None
    }

    override suspend fun getDeviceInfo(): DeviceInfo {
        TODO("not implemented")
    }

    override suspend fun getBatteryInfo(): BatteryInfo {
        TODO("not implemented")
    }

    override suspend fun syncTime() {
        TODO("not implemented")
    }

    override suspend fun capture(mode: String, work: Boolean): Result<*> {
        TODO("not implemented")
    }

    override suspend fun record(mode: String, work: Boolean): Result<*> {
        TODO("not implemented")
    }

    override suspend fun getDeviceWorkState(): Result<WorkState> {
        TODO("not implemented")
    }

    override suspend fun deleteMediaFile(path: String): Boolean {
        TODO("not implemented")
    }

    override suspend fun deleteMediaFiles(paths: List<String>): Map<String, Boolean> {
        TODO("not implemented")
    }

    override suspend fun setParameterValue(mode: String, name: String, value: String): Result<*> {
        TODO("not implemented")
    }

    override suspend fun getMediaFiles(type: Int, page: Int, rear: Boolean): List<Media> {
        TODO("not implemented")
    }

    override suspend fun getParameterList(mode: String): List<Parameter> {
        TODO("not implemented")
    }

    override suspend fun getWorkModeList(): List<WorkMode> {
        TODO("not implemented")
    }

    override suspend fun getAllParameterValues(): Map<String, String> {
        TODO("not implemented")
    }

    override fun isPhotoMode(mode: String): Boolean {
        TODO("not implemented")
    }

    /**
     * The body is empty, so calling release any number of times has no effect.
     */
    override fun release() {}
}
