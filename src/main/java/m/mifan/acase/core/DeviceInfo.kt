package m.mifan.acase.core

data class DeviceInfo(val version: String, val productName: String, val name: String, val chip: Chip)

/** level is BATTERY_UNAVAILABLE when the camera gives no reading. */
data class BatteryInfo(val level: Int, val charging: Boolean)

data class WorkMode(val key: String, val name: String)
