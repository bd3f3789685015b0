/*
 * Keeps the paired device, a device snapshot, a reach reason, the last copy time and a rolling log
 * in the private preferences file "pocket". Writes use apply(), so they are queued rather than
 * confirmed. unpair also clears the snapshot and reach reason, but the copy time and log remain.
 */
package com.zalsarex.pocket

import android.content.Context
import us.mellalio.pocketbridge.DeviceInfo
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Small app state in private preferences. */
object PocketState {
    private fun prefs(c: Context) =
        c.getSharedPreferences("pocket", Context.MODE_PRIVATE)

    fun device(c: Context): PairedDevice? {
        val p = prefs(c)
        // A missing address means no pairing, and a missing name falls back to a fixed label.
        val address = p.getString("address", null) ?: return null
        return PairedDevice(address, p.getString("name", null) ?: "Pocket recorder")
    }

    fun pair(c: Context, d: PairedDevice) =
        prefs(c).edit()
            .putString("address", d.address)
            .putString("name", d.name)
            .apply()

    fun unpair(c: Context) =
        prefs(c).edit().remove("address").remove("name").remove("info").remove("reach").apply()

    /**
     * Returns 0 when nothing has been copied yet.
     */
    fun lastCopy(c: Context) = prefs(c).getLong("last_copy", 0)

    fun copied(c: Context) =
        prefs(c).edit().putLong("last_copy", System.currentTimeMillis()).apply()

    /** Last stored device snapshot as six tab-separated fields; missing fields are empty. */
    fun info(c: Context): DeviceInfo? {
        val p = prefs(c)
        val raw = p.getString("info", null) ?: return null
        // A record that does not have exactly six fields gives null rather than a partial
        // snapshot. For example, "80\t\t\t\t3\t120" gives 80, three nulls, 3 and 120.
        val f = raw.split('\t').takeIf { it.size == 6 } ?: return null
        // The first four fields may be empty and become null, but if either of the last two fails
        // to parse, the whole snapshot is null.
        return DeviceInfo(
            f[0].toIntOrNull(), f[1].toLongOrNull(), f[2].toLongOrNull(),
            f[3].ifEmpty { null }, f[4].toIntOrNull() ?: return null,
            f[5].toLongOrNull() ?: return null,
        )
    }

    /**
     * Writes the six fields that info reads back, in the same order. Tabs in firmware become
     * spaces so they cannot add a field, and nulls become empty strings.
     */
    fun setInfo(c: Context, d: DeviceInfo) =
        prefs(c).edit()
            .putString(
                "info",
                listOf(
                    d.batteryPct, d.freeMb, d.totalMb, d.firmware?.replace('\t', ' '),
                    d.recordings, d.seconds,
                ).joinToString("\t") { it?.toString() ?: "" },
            )
            .apply()

    /** Stores the reach reason; returns true only when it differs from the stored one. */
    fun reachChanged(c: Context, why: String?): Boolean {
        val p = prefs(c)
        // The stored value and why are both null when no reason is stored, so clearing twice
        // returns false.
        if (p.getString("reach", null) == why) return false
        p.edit().also { if (why == null) it.remove("reach") else it.putString("reach", why) }.apply()
        return true
    }

    fun log(c: Context, line: String) {
        val clock = SimpleDateFormat("MM-dd HH:mm:ss", Locale.ROOT).format(Date())
        // Blank lines are dropped, the timestamped line is appended, and only the newest
        // KEEP_LINES are kept.
        val next = (
            prefs(c).getString("log", "")!!.lines().filter { it.isNotEmpty() } + "$clock $line"
            ).takeLast(KEEP_LINES)
        prefs(c).edit()
            .putString("log", next.joinToString("\n")).apply()
        android.util.Log.i("com.zalsarex.pocket.dbg", line)
    }

    fun lines(c: Context): List<String> =
        prefs(c).getString("log", "")!!.lines().filter { it.isNotEmpty() }

    private const val KEEP_LINES = 100
}
