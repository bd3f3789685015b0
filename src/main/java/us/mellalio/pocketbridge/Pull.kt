package us.mellalio.pocketbridge

/** One import.  It takes a [Source] and a [Spool] and copies every recording that is neither in the drive nor already spooled.
 *  Every file is listed before anything transfers. */
class Pull(private val source: Source, private val spool: Spool, private val inDrive: Set<String>, private val log: (String) -> Unit, private val progress: (Progress) -> Unit = {}, private val from: String = "the recorder", private val listed: suspend (List<Recording>) -> Unit = {}, ) {
    /** Copy whatever is missing and say what was copied. */
    suspend fun run(): List<Recording> {
        val copied = mutableListOf<Recording>()

        // List first, and hand the whole list over before anything moves.

        val all = source.recordings().sortedWith(compareBy({ it.date }, { it.name.sortableTime() }))
        listed(all)
        // Filtering happens after listed(), so that callback sees every recording, including ones
        // already in the drive or spool.
        val toFetch = all.filter { it.key !in inDrive && !spool.has(it) }

        // Expected byte count per recording, from its duration.

        val batch = Batch(toFetch.map { it.durationS * BYTES_PER_SECOND }.toMutableList(), progress)

        // Index i lines up with the batch entries because both come from toFetch in the same
        // order.
        for ((i, recording) in toFetch.withIndex()) {
            // Only BadTransfer is caught here; any other exception ends the whole run.
            try {
                log("Copying the ${recording.label} recording (${recording.length}) from $from")
                val audio = source.fetch(recording, batch.item(i, recording))
                // Spooled only after the fetch returns, so a failed transfer leaves nothing in the
                // spool.
                spool.put(recording, audio, source.capture(recording))
                batch.finish(i)
                copied += recording
            } catch (e: BadTransfer) {
                // A failed transfer is reported and skipped; it is not spooled, so a later run tries it again.
                log("Could not copy the ${recording.label} recording (${e.message}); will retry")
            }
        }
        return copied
    }

    /** Names starting with "PH" get that prefix replaced by "20" so they sort as times. */

    private fun String.sortableTime(): String = if (startsWith("PH")) "20" + substring(2) else this
}
