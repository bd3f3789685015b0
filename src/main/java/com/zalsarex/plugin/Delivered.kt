package com.zalsarex.plugin

import java.io.File

/**
 * Keys of recordings that have already been handed over, one per line, so a
 * later pull can skip them.
 */
class Delivered(private val file: File) {

    /**
     * A missing file means nothing was delivered yet. Blank lines are dropped and repeated keys
     * collapse into one.
     */
    fun keys(): Set<String> {
        if (!file.exists()) return emptySet()
        return file.readLines().filter { it.isNotBlank() }.toSet()
    }

    /** Remember a delivered key. */
    fun add(key: String) {
        // Creates the parent directory so the first add works before anything else has made it.
        file.parentFile?.mkdirs()
        // Only appends, so adding a key twice is harmless: keys() merges the repeats.
        file.appendText(key + "\n")
    }

    companion object {
        /** The standard place: next to the spool, in the same parent directory. */
        fun beside(spoolDir: File): Delivered {
            // For a spool directory "files/pocket" this gives "files/pocket.delivered".
            return Delivered(File(spoolDir.parentFile, spoolDir.name + ".delivered"))
        }
    }
}
