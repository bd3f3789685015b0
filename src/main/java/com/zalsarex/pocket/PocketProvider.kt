package com.zalsarex.pocket

import android.content.Context
import com.zalsarex.plugin.AllowedCallers
import com.zalsarex.plugin.RecordingsProvider
import java.io.File

/** Serves the spooled Pocket recordings to Zalsarex. */
class PocketProvider : RecordingsProvider() {
    /**
     * This must be the same directory the activity counts, or the count on screen won't match what
     * Zalsarex can read.
     */
    override fun spoolDir(context: Context): File = PocketStorage.spoolDir(context)

    // The Zalsarex packages allowed to read, and the signing certificate digest
    // they must carry.
    override val callers = AllowedCallers.parse(
        "com.zalsarex,com.zalsarex.dbg",
        "895e22285320b5ccbc3f287083e285b3ec86ead138fa69fed96f40640e3c69d3",
    )
}
