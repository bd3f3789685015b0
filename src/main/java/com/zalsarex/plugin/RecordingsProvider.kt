package com.zalsarex.plugin

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Binder
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException
import us.mellalio.pocketbridge.Spool

/**
 * Hands the spooled recordings to the host app. Query lists them (key, display name, size,
 * capture time), openFile opens the one whose key is the uri's last segment, and delete takes it as
 * delivered. Only [callers] may use it.
 */
abstract class RecordingsProvider : ContentProvider() {
    abstract fun spoolDir(context: Context): File
    abstract val callers: AllowedCallers

    override fun onCreate() = true

    private fun dir(): File {
        val c = context!!
        if (!callers.allows(c, Binder.getCallingUid())) throw SecurityException("not an allowed caller")
        return spoolDir(c)
    }

    /** Only a file that the spool lists, so a key can't reach outside it. */
    private fun spooled(dir: File, uri: Uri) =
        Spool(dir).all().firstOrNull { it.name == uri.lastPathSegment } ?: throw FileNotFoundException("$uri")

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val cursor = MatrixCursor(COLUMNS)
        for (f in Spool(dir()).all()) cursor.addRow(arrayOf(f.name, f.name.substringAfter('&'), f.length(), f.lastModified()))
        return cursor
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(spooled(dir(), uri), ParcelFileDescriptor.MODE_READ_ONLY)

    /** Delivered: the key is kept so no later copy fetches it again, and the file leaves the spool. */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val dir = dir()
        val file = spooled(dir, uri)
        Delivered.beside(dir).add(file.name)
        return if (file.delete()) 1 else 0
    }

    override fun getType(uri: Uri) = "audio/mpeg"

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException()

    companion object {
        val COLUMNS = arrayOf("key", "_display_name", "_size", "capture")
    }
}
