package us.mellalio.pocketbridge

import java.io.File

/** Recordings copied and waiting to be taken: one file each in [dir], named by its key. */
class Spool(private val dir: File) {
    /** Half-written files stay here, out of the listing, until they are whole. */
    private val partial = File(dir, ".partial")

    fun all(): List<File> = dir.listFiles()?.filter { it.isFile }?.sortedBy { it.name }.orEmpty()

    fun has(recording: Recording) = File(dir, recording.key).isFile

    /** Writes the whole file aside first and moves it in, so a spooled file is always complete. */
    fun put(recording: Recording, bytes: ByteArray, capture: Long?) {
        partial.mkdirs()
        val part = File(partial, recording.key)
        part.writeBytes(bytes)
        if (capture != null) part.setLastModified(capture)
        if (!part.renameTo(File(dir, recording.key))) throw java.io.IOException("could not spool ${recording.key}")
    }
}
