package us.mellalio.pocketbridge

/** Expected bytes per second of recording, until the recorder announces the real size. */
const val BYTES_PER_SECOND = 4_000L

/** How far one run is: [done] of [total] bytes, now on [recording]. */
data class Progress(val recording: Recording, val done: Long, val total: Long)

/** The progress of one run over its recordings, each at its [expected] size until fetch tells the real one. */
class Batch(private val expected: MutableList<Long>, private val progress: (Progress) -> Unit) {
    private val done = MutableList(expected.size) { 0L }
    private var current: Recording? = null

    /** The (done, total) callback for the [i]th recording. */
    fun item(i: Int, recording: Recording): (Long, Long) -> Unit = { bytes, total ->
        current = recording
        expected[i] = total
        done[i] = bytes
        report()
    }

    fun finish(i: Int) {
        done[i] = expected[i]
        report()
    }

    private fun report() {
        current?.let { progress(Progress(it, done.sum(), expected.sum())) }
    }
}
