package com.zalsarex.pocket

import android.content.Context
import java.io.File

/** Filesystem paths used by the app. */
object PocketStorage {
    /**
     * Only builds the path under private files; the directory isn't created here.
     */
    fun spoolDir(c: Context) = File(c.filesDir, "spool")
}
