package com.zalsarex.plugin

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import com.zalsarex.pocket.PocketStorage
import java.security.MessageDigest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder
import us.mellalio.pocketbridge.Recording
import us.mellalio.pocketbridge.Spool

@RunWith(RobolectricTestRunner::class)
class ProviderTest {
    private val app = RuntimeEnvironment.getApplication()
    private val certificate = "a certificate this test makes".toByteArray()

    /** The provider behind a check that this test's certificate passes. */
    class Signed : RecordingsProvider() {
        override fun spoolDir(context: Context) = PocketStorage.spoolDir(context)
        override val callers = AllowedCallers.parse("com.zalsarex", MessageDigest.getInstance("SHA-256")
            .digest("a certificate this test makes".toByteArray()).joinToString("") { "%02x".format(it) })
    }

    private fun caller(pkg: String) {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(certificate))) }
        })
        shadowOf(app.packageManager).setPackagesForUid(10_077, pkg)
        ShadowBinder.setCallingUid(10_077)
    }

    private fun list(authority: String) = app.contentResolver.query(Uri.parse("content://$authority/"), null, null, null, null)

    @Test
    fun onlyZalsarexSignedWithTheNamedCertificateMayRead() {
        assertThrows(SecurityException::class.java) { list("com.zalsarex.pocket.recordings") }
        // Zalsarex's package, but not signed with the digest that PocketProvider names.
        caller("com.zalsarex")
        assertThrows(SecurityException::class.java) { list("com.zalsarex.pocket.recordings") }
        // The right certificate on another package.
        Robolectric.buildContentProvider(Signed::class.java).create("signed")
        caller("com.zalsarex.other")
        assertThrows(SecurityException::class.java) { list("signed") }
    }

    @Test
    fun listOpenAndTakeAsDelivered() {
        Robolectric.buildContentProvider(Signed::class.java).create("signed")
        caller("com.zalsarex")
        val spool = Spool(PocketStorage.spoolDir(app).apply { mkdirs() })
        val taken = Recording("20240131", "PH240131083000.mp3", 3)
        spool.put(taken, byteArrayOf(1, 2, 3), 1706689800000L)
        spool.put(Recording("20240201", "PH240201100000.mp3", 2), byteArrayOf(4), null)

        list("signed")!!.use {
            assertEquals(2, it.count)
            it.moveToFirst()
            assertEquals(listOf(taken.key, taken.name, "3", "1706689800000"), (0 until 4).map(it::getString))
        }
        val uri = Uri.parse("content://signed/").buildUpon().appendPath(taken.key).build()
        assertArrayEquals(byteArrayOf(1, 2, 3), app.contentResolver.openInputStream(uri)!!.use { it.readBytes() })
        assertEquals(1, app.contentResolver.delete(uri, null, null))
        assertEquals(setOf(taken.key), Delivered.beside(PocketStorage.spoolDir(app)).keys())
        assertEquals(false, spool.has(taken))
        assertEquals(1, list("signed")!!.use { it.count })
        // Only what the spool lists opens.
        assertThrows(java.io.FileNotFoundException::class.java) {
            app.contentResolver.openInputStream(Uri.parse("content://signed/").buildUpon().appendPath("../spool.delivered").build())
        }
    }
}
