package com.zalsarex.pocket

import com.zalsarex.plugin.Delivered
import us.mellalio.pocketbridge.Pull
import us.mellalio.pocketbridge.Recording
import us.mellalio.pocketbridge.Source
import us.mellalio.pocketbridge.Spool

/**
 * One copy of the recorder into the spool, skipping recordings whose keys
 * are already listed as delivered.
 */
class PocketCopy(
    private val device: Source,
    private val spool: Spool,
    private val delivered: Delivered,
    private val log: (String) -> Unit,
    private val listed: suspend (List<Recording>) -> Unit = {},
) {
    // The delivered keys are read once per run, so a key added during a run is skipped only from
    // the next run on.
    suspend fun run(): List<Recording> = Pull(
        device,
        spool,
        delivered.keys(),
        log,
        from = "the Pocket recorder",
        listed = listed,
    ).run()
}
