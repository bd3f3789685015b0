// The start command (README): Android here is Robolectric. Start opens the app from its launcher
// entry with the stand-in recorder in range, prints the screen, taps Pair as a user would, waits for
// the copy that pairing starts, and prints the screen again. Phone is how Start and the tests start
// the app and read its screen.
package com.zalsarex.pocket

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.startup.AppInitializer
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val recorder = StandInRecorder(app, "PKT01-A7", battery = 76, firmware = "2.1.4", freeMb = 7000, totalMb = 8000)
        val now = System.currentTimeMillis()
        for ((i, seconds) in listOf(95, 42).withIndex()) {
            val name = us.mellalio.pocketbridge.utc("yyyyMMddHHmmss").format(now - (i + 1) * 3_600_000L)
            recorder.files += StandInRecorder.File(name.take(8), "PH${name.drop(2)}.mp3", seconds, StandInRecorder.mp3(seconds * 500))
        }
        shadowOf(app).grantPermissions(*PocketPullWorker.PERMISSIONS.toTypedArray())
        val launched = Phone.launch()
        val screen = launched.get()
        Phone.awaitWork()
        println("\n" + Phone.screen(screen))
        Phone.tap(screen, "Pair the Pocket recorder")
        Phone.awaitWork()
        // The screen reads the stored state when it shows again.
        launched.pause().resume()
        println("\n" + Phone.screen(screen) + "\n")
    }
}

object Phone {
    /** Starts the app's process as Android does (a fresh WorkManager through androidx.startup) and opens its launcher entry. */
    fun launch(): ActivityController<PocketActivity> {
        // Robolectric makes a new Application for each test, but leaves these singletons behind.
        ReflectionHelpers.setStaticField(AppInitializer::class.java, "sInstance", null)
        ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, "sDefaultInstance", null)
        ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, "sDelegatedInstance", null)
        val app = RuntimeEnvironment.getApplication()
        app.contentResolver.acquireContentProviderClient("${app.packageName}.androidx-startup")!!.close()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return Robolectric.buildActivity(PocketActivity::class.java, intent).setup()
    }

    /** Waits until no copy runs or is due now. */
    fun awaitWork() {
        val work = WorkManager.getInstance(RuntimeEnvironment.getApplication())
        val deadline = System.currentTimeMillis() + 60_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val infos = listOf("pocket-copy", "pocket-copy-now").flatMap { work.getWorkInfosForUniqueWork(it).get() }
            if (infos.none { it.state == WorkInfo.State.RUNNING ||
                    it.state == WorkInfo.State.ENQUEUED && it.nextScheduleTimeMillis <= System.currentTimeMillis() }) break
            check(System.currentTimeMillis() < deadline) { "the copy did not end: $infos" }
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The text that shows: each text, and each button's in brackets. */
    fun screen(activity: Activity) = views(activity.findViewById(android.R.id.content)).joinToString("\n") { if (it is Button) "[${it.text}]" else "${it.text}" }

    fun tap(activity: Activity, button: String) {
        views(activity.findViewById(android.R.id.content)).filterIsInstance<Button>().single { it.text == button }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun views(v: View): List<TextView> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is ViewGroup -> (0 until v.childCount).flatMap { views(v.getChildAt(it)) }
        v is TextView -> listOf(v)
        else -> emptyList()
    }
}
