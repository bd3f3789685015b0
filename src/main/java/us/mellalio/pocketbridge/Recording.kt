package us.mellalio.pocketbridge

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/** One recording on the recorder: the folder [date] it lies in, its file [name], and its length. */
data class Recording(val date: String, val name: String, val durationS: Int) {
    /** The recorder's own address of the file; also its name in the spool and its delivered key. */
    val key get() = "$date&$name"

    /** When it was made, read from its name, or the name itself where it doesn't read as a time. */
    val label get() = capturedAt(name)?.let { utc("yyyy-MM-dd HH:mm").format(it) } ?: name

    val length get() = "%d:%02d".format(durationS / 60, durationS % 60)
}

/** A date format in UTC, the recorder's clock. */
fun utc(pattern: String) = SimpleDateFormat(pattern, Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }

/** A name such as "PH240131083000.mp3" reads as 2024-01-31 08:30:00 UTC; null when it doesn't. */
internal fun capturedAt(name: String): Long? {
    val digits = (if (name.startsWith("PH")) "20" + name.substring(2) else name).take(14)
    if (!digits.matches(Regex("\\d{14}"))) return null
    return utc("yyyyMMddHHmmss").apply { isLenient = false }.runCatching { parse(digits)!!.time }.getOrNull()
}
