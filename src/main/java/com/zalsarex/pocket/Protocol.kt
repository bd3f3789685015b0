/*
 * Parses and builds the text messages exchanged with the recorder. Incoming text is cut into
 * "MCU&" messages, and valueOf extracts the payload of a named one. dates and recordings compare
 * the items against the announced count, return null on a mismatch, and drop names that fail
 * isSafeName. clock builds a "T&" command from an epoch time.
 */
package com.zalsarex.pocket

import java.util.Date
import java.util.UUID
import us.mellalio.pocketbridge.Recording
import us.mellalio.pocketbridge.utc

/** Pocket wire vocabulary. */
object Protocol {
    const val NAME_PREFIX = "PKT01"

    val SERVICE: UUID = UUID.fromString("001120a0-2233-4455-6677-889912345678")
    val AUDIO: UUID = UUID.fromString("001120a1-2233-4455-6677-889912345678")
    val REPLY: UUID = UUID.fromString("001120a3-2233-4455-6677-889912345678")
    /**
     * Standard Bluetooth Client Characteristic Configuration descriptor UUID.
     */
    val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    /** Short service IDs expanded onto the Bluetooth base UUID. */
    val ADVERTISED: List<UUID> =
        listOf("5536", "2222").map { UUID.fromString("0000$it-0000-1000-8000-00805f9b34fb") }

    /** Allowed command names. */
    val ALLOWED = setOf("SK", "T", "STE", "FW", "BAT", "SPACE", "LIST_DIRS", "LIST", "U")

    fun split(text: String): List<String> =
        Regex("(?=MCU&)").split(text.replace("\u0000", "")).map { it.trim() }.filter { it.isNotEmpty() }

    /**
     * Gives "" for a bare name, the text after "name&" for a payload, and null otherwise, so
     * "MCU&LISTX" does not match LIST.
     */
    fun valueOf(message: String, name: String): String? = when {
        message == "MCU&$name" -> ""
        message.startsWith("MCU&$name&") -> message.substring("MCU&$name&".length)
        else -> null
    }

    /**
     * Accepts a nonempty run of letters, digits, dot, underscore or hyphen, excluding "." and
     * "..".
     */
    fun isSafeName(value: String) = value.matches(Regex("[A-Za-z0-9._-]+")) && value != "." && value != ".."

    fun clock(epochMillis: Long) =
        "T&" + utc("yyyyMMddHHmmss").format(Date(epochMillis))

    fun dates(messages: List<String>): List<String>? {
        val values = messages.mapNotNull { valueOf(it, "DIRS") }
        val count = messages.firstNotNullOfOrNull { valueOf(it, "DIRS_SUM") }?.toIntOrNull() ?: return null
        // Unsafe names are dropped only after the count matches.
        return if (count == values.size) values.filter(::isSafeName) else null
    }

    fun recordings(messages: List<String>): List<Recording>? {
        // Entries with fewer than three parts are removed before the count check, so one malformed
        // entry makes the whole listing null.
        val fields = messages.mapNotNull { valueOf(it, "F") }.map { it.split("&") }.filter { it.size >= 3 }
        val count = messages.firstNotNullOfOrNull { valueOf(it, "LIST") }?.trim()?.toIntOrNull() ?: return null
        if (count != fields.size) return null
        return fields.filter { isSafeName(it[0]) && isSafeName(it[1]) }
            .map { Recording(it[0], it[1], it[2].toIntOrNull() ?: 0) }
    }

    /** Two `&`-separated numbers as a pair, or null if the value doesn't parse. */
    fun space(value: String?): Pair<Long, Long>? {
        val parts = value?.split("&")?.takeIf { it.size == 2 } ?: return null
        // "512&1024" gives (512, 1024), while "512" or "a&1" gives null.
        return parts[0].toLongOrNull()?.let { free -> parts[1].toLongOrNull()?.let { free to it } }
    }

    /**
     * Null unless the message is a U message with a numeric value.
     */
    fun transferSize(message: String) = valueOf(message, "U")?.toLongOrNull()

    /** Size and MP3 frame-sync plausibility check, not full validation. */
    fun isWholeMp3(bytes: ByteArray, announced: Long) =
        announced > 0 &&
            bytes.size.toLong() == announced &&
            bytes[0] == 0xff.toByte() &&
            (bytes[1].toInt() and 0xe0) == 0xe0
}
