package us.mellalio.pocketbridge

/** What the recorder said of itself, with the number and total seconds of its recordings. */
data class DeviceInfo(
    val batteryPct: Int?,
    val freeMb: Long?,
    val totalMb: Long?,
    val firmware: String?,
    val recordings: Int,
    val seconds: Long,
)
