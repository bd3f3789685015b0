package us.mellalio.pocketbridge

import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class PullTest {
    private class Recorded(val files: Map<Recording, ByteArray>, val failures: MutableMap<String, Exception> = mutableMapOf()) : Source {
        val fetched = mutableListOf<String>()
        override suspend fun recordings() = files.keys.toList()
        override suspend fun fetch(recording: Recording, progress: (Long, Long) -> Unit): ByteArray {
            fetched += recording.name
            failures[recording.key]?.let { throw it }
            return files.getValue(recording).also { progress(it.size.toLong(), it.size.toLong()) }
        }
    }

    private val old = Recording("20240130", "PH240130070000.mp3", 10)
    private val spooled = Recording("20240131", "PH240131083000.mp3", 20)
    private val later = Recording("20240131", "PH240131090000.mp3", 30)
    private val first = Recording("20240131", "20240131080000.mp3", 40)
    private val spool = Spool(Files.createTempDirectory("spool").toFile())

    @Test
    fun copiesWhatIsNeitherDeliveredNorSpooledAndListsEverything() = runBlocking {
        spool.put(spooled, byteArrayOf(1), null)
        val source = Recorded(listOf(later, spooled, old, first).associateWith { ByteArray(it.durationS) })
        var listed = emptyList<Recording>()
        val seen = mutableListOf<Progress>()
        val copied = Pull(source, spool, setOf(old.key), {}, { seen += it }, listed = { listed = it }).run()

        assertEquals(listOf(old, first, spooled, later), listed)
        assertEquals(listOf(first, later), copied)
        assertEquals(listOf(first.name, later.name), source.fetched)
        assertEquals(listOf(first.key, later.key, spooled.key).sorted(), spool.all().map { it.name })
        // The capture time comes from the name, "PH" reading "20", in UTC.
        assertEquals(1706691600000L, spool.all().single { it.name == later.key }.lastModified())
        // Expected sizes give way to the real ones.
        assertEquals(Progress(later, 70, 70), seen.last())
    }

    @Test
    fun aBadTransferIsSkippedAndFetchedAgainOnTheNextRun() = runBlocking {
        val source = Recorded(mapOf(first to ByteArray(4), later to ByteArray(5)), mutableMapOf(first.key to BadTransfer("stalled")))
        val log = mutableListOf<String>()
        assertEquals(listOf(later), Pull(source, spool, emptySet(), { log += it }).run())
        assertEquals(false, spool.has(first))
        assertTrue("Could not copy the 2024-01-31 08:00 recording (stalled); will retry" in log)
        source.failures.clear()
        assertEquals(listOf(first), Pull(source, spool, emptySet(), {}).run())
    }

    @Test
    fun anyOtherErrorEndsTheRun() {
        val source = Recorded(mapOf(first to ByteArray(4), later to ByteArray(5)), mutableMapOf(first.key to DeviceUnavailable("disconnected")))
        assertThrows(DeviceUnavailable::class.java) { runBlocking { Pull(source, spool, emptySet(), {}).run() } }
        assertEquals(listOf(first.name), source.fetched)
        assertEquals(emptyList<Any>(), spool.all())
    }
}
