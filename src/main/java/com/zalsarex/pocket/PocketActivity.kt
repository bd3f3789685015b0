/*
 * Shows the Pocket recorder plugin's one screen, built in code, and drives pairing and copying
 * from it. show() alone reads PocketState, the spool and the log to fill the status text, button
 * labels, button visibility and log view, so each action ends by calling it. Pairing starts in
 * askAndPair, which requests permissions when needed; pairNow then scans, stores the found
 * recorder and starts a copy.
 */
package com.zalsarex.pocket

import android.Manifest
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import com.zalsarex.plugin.Plugin
import com.zalsarex.plugin.backToZalsarex
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import us.mellalio.pocketbridge.Spool

class PocketActivity : ComponentActivity() {

    private lateinit var status: TextView
    private lateinit var pair: Button
    private lateinit var copy: Button
    private lateinit var done: Button
    private lateinit var log: TextView

    /**
     * The result map is ignored: PocketPullWorker.allowed is checked again, and pairing goes on
     * only if it now passes.
     */
    private val permissions =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            if (PocketPullWorker.allowed(this)) pairNow()
            else show("Bluetooth was not allowed: Android needs it to reach the Pocket recorder.")
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val dp = resources.displayMetrics.density
        // Builds a TextView with 8 dp of vertical padding converted to pixels; at density 2.0 that
        // is 16 px above and below.
        fun text(size: Float) = TextView(this).apply {
            textSize = size
            setPadding(0, (8 * dp).toInt(), 0, (8 * dp).toInt())
        }
        status = text(16f)
        pair = Button(this).apply { setOnClickListener { askAndPair() } }
        copy = Button(this).apply {
            text = "Copy now"
            // show() runs right after the copy is requested, so it shows the state from before
            // that copy finishes.
            setOnClickListener { PocketPullWorker.copyNow(this@PocketActivity); show() }
        }
        done = Button(this).apply {
            text = "Done — back to Zalsarex"
            setOnClickListener { backToApp() }
        }
        log = text(12f).apply { setTextIsSelectable(true) }

        setContentView(ScrollView(this).apply {
            addView(LinearLayout(this@PocketActivity).apply {
                orientation = LinearLayout.VERTICAL
                val pad = (20 * dp).toInt()
                setPadding(pad, (24 * dp).toInt(), pad, (24 * dp).toInt())
                addView(text(22f).apply { text = "Pocket recorder" })
                addView(status); addView(pair); addView(copy); addView(done); addView(log)
            })
        })
        // Scheduling happens each time the activity is created.
        PocketPullWorker.schedule(this)
    }

    override fun onResume() { super.onResume(); show() }

    private fun backToApp() {
        // The toast appears only when backToZalsarex returns false.
        if (!Plugin.backToZalsarex(this)) Toast.makeText(this, "Install the Zalsarex app first", Toast.LENGTH_LONG).show()
    }

    private fun askAndPair() {
        // POST_NOTIFICATIONS is added only on API 33 and up, where it is a runtime permission.
        val wanted = PocketPullWorker.PERMISSIONS +
            if (Build.VERSION.SDK_INT >= 33) listOf(Manifest.permission.POST_NOTIFICATIONS) else emptyList()
        // When allowed already passes, no dialog appears, so the notification permission is not
        // requested on that path.
        if (PocketPullWorker.allowed(this)) pairNow() else permissions.launch(wanted.toTypedArray())
    }

    /** Find a recorder and remember it. */
    private fun pairNow() {
        show("Looking for the Pocket recorder: wake it, keep it near the phone, and close the Pocket app if it is open.")
        lifecycleScope.launch {
            // CancellationException is rethrown so that leaving the screen cancels the scan
            // instead of reporting that no recorder was found.
            try {
                val found = Scanner.find(this@PocketActivity, emptySet()) { PocketState.log(this@PocketActivity, it) }
                // The stored pairing is cleared before the found recorder is stored.
                PocketState.unpair(this@PocketActivity)
                PocketState.pair(this@PocketActivity, found)
                PocketPullWorker.copyNow(this@PocketActivity)
                show()
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) { show("No Pocket recorder found: ${e.message}") }
        }
    }

    private fun show(message: String? = null) {
        val device = PocketState.device(this)
        val info = PocketState.info(this)
        val last = PocketState.lastCopy(this)
        val spooled = Spool(PocketStorage.spoolDir(this)).all().size
        // listOfNotNull drops absent parts: with no battery, firmware 1.2 and 3 recordings, the
        // info line reads "firmware 1.2 · 3 recordings on it". A last copy time of 0 means none
        // yet.
        status.text = listOfNotNull(
            message,
            if (device != null) "Paired: ${device.name}" else "No recorder paired yet.",
            info?.let { listOfNotNull(it.batteryPct?.let { p -> "$p% battery" }, it.firmware?.let { f -> "firmware $f" }, "${it.recordings} recordings on it").joinToString(" · ") },
            if (device != null) (if (last == 0L) "Not copied yet." else "Last copy: ${DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(last))}") else null,
            "$spooled recording(s) waiting for Zalsarex to take them.",
            "Zalsarex copies them to your Google Drive once you approve this plugin there (Settings, External recorders, Add).",
        ).joinToString("\n")
        pair.text = if (device == null) "Pair the Pocket recorder" else "Pair another Pocket recorder"
        copy.visibility = if (device != null) View.VISIBLE else View.GONE
        // Both buttons stay hidden until a recorder is paired.
        done.visibility = copy.visibility
        log.text = PocketState.lines(this).takeLast(15).joinToString("\n")
    }
}
