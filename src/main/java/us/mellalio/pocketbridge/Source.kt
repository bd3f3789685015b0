package us.mellalio.pocketbridge

/** Where recordings come from: lists them, and copies one with its progress as (bytes done, bytes in all). */
interface Source {
    suspend fun recordings(): List<Recording>

    suspend fun fetch(recording: Recording, progress: (Long, Long) -> Unit): ByteArray

    /** The moment the recording was made, in UTC milliseconds; null when its name doesn't tell. */
    fun capture(recording: Recording): Long? = capturedAt(recording.name)
}
