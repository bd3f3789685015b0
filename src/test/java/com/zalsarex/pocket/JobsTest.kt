package com.zalsarex.pocket

import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Looper
import android.widget.Toast
import androidx.work.WorkManager
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import us.mellalio.pocketbridge.Spool

@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun recorder(inRange: Boolean = true) =
        StandInRecorder(app, "PKT01-B2", battery = 64, firmware = "3.0.1", freeMb = 100, totalMb = 200, inRange = inRange).apply {
            files += StandInRecorder.File("20240131", "PH240131083000.mp3", 3, StandInRecorder.mp3(1500))
            files += StandInRecorder.File("20240201", "PH240201100000.mp3", 2, StandInRecorder.mp3(700))
        }

    private fun grant() = shadowOf(app).grantPermissions(*PocketPullWorker.PERMISSIONS.toTypedArray())

    private fun paired(r: StandInRecorder) = PocketState.pair(app, PairedDevice(r.address, r.name))

    @Test
    fun openTheScreen() {
        val screen = Phone.screen(Phone.launch().get())
        assertTrue(screen, screen.contains("No recorder paired yet.\n0 recording(s) waiting"))
        assertTrue(screen, screen.endsWith("[Pair the Pocket recorder]\n"))
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("pocket-copy").get().size)
        Phone.awaitWork()
    }

    @Test
    fun pairFindsTheRecorderAndCopies() {
        grant()
        val recorder = recorder()
        val activity = Phone.launch().get()
        Phone.tap(activity, "Pair the Pocket recorder")
        assertTrue(Phone.screen(activity), Phone.screen(activity).contains("Paired: PKT01-B2"))
        Phone.awaitWork()
        assertEquals(2, Spool(PocketStorage.spoolDir(app)).all().size)
        assertTrue(recorder.commands.contains("U&20240131&PH240131083000.mp3"))
    }

    @Test
    fun pairWithNothingInRangeOrNoPermission() {
        recorder(inRange = false)
        val activity = Phone.launch().get()
        Phone.tap(activity, "Pair the Pocket recorder")
        val asked = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(Phone.screen(activity).startsWith("Pocket recorder\nBluetooth was not allowed"))

        grant()
        Phone.tap(activity, "Pair the Pocket recorder")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
        assertTrue(Phone.screen(activity).contains("No Pocket recorder found: recorder not found nearby"))
        assertEquals(null, PocketState.device(app))
        Phone.awaitWork()
    }

    @Test
    fun copyEveryPeriodAndNowFetchesEachRecordingOnce() {
        grant()
        val recorder = recorder()
        paired(recorder)
        val launched = Phone.launch()
        Phone.awaitWork()
        Phone.tap(launched.get(), "Copy now")
        Phone.awaitWork()
        launched.pause().resume()
        val screen = Phone.screen(launched.get())
        assertTrue(screen, screen.contains("64% battery · firmware 3.0.1 · 2 recordings on it\nLast copy: "))
        assertTrue(screen, screen.contains("2 recording(s) waiting"))
        assertEquals(2, recorder.commands.count { it.startsWith("U&") })
        assertEquals(2, recorder.commands.count { it.startsWith("SK&") })
    }

    @Test
    fun anUnreachableRecorderIsReportedOnce() {
        grant()
        paired(recorder(inRange = false))
        val launched = Phone.launch()
        Phone.awaitWork()
        Phone.tap(launched.get(), "Copy now")
        Phone.awaitWork()
        val reported = PocketState.lines(app).filter { "Could not reach PKT01-B2: disconnected (status 133)" in it }
        assertEquals(1, reported.size)
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size)
    }

    @Test
    fun doneOpensZalsarexOrAsksToInstallIt() {
        PocketState.pair(app, PairedDevice("C0:FF:EE:00:00:09", "PKT01-C3"))
        val activity = Phone.launch().get()
        Phone.tap(activity, "Done — back to Zalsarex")
        assertEquals("Install the Zalsarex app first", ShadowToast.getTextOfLatestToast())

        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.zalsarex.dbg")
        shadowOf(app.packageManager).addResolveInfoForIntent(launcher, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.zalsarex.dbg"; name = "com.zalsarex.Main" }
        })
        Phone.tap(activity, "Done — back to Zalsarex")
        assertEquals("com.zalsarex.dbg", shadowOf(activity).nextStartedActivity.component?.packageName)
        Phone.awaitWork()
    }
}
