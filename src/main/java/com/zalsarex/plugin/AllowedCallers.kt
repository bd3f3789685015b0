package com.zalsarex.plugin

import android.content.Context
import android.content.pm.PackageManager
import java.security.MessageDigest

/** The packages that may call, each signed with a certificate whose SHA-256 digest is [sha256]. */
class AllowedCallers private constructor(private val packages: Set<String>, private val sha256: String) {

    /** True when the app of [uid] is one of the packages and carries the certificate. */
    fun allows(context: Context, uid: Int): Boolean {
        val pm = context.packageManager
        return pm.getPackagesForUid(uid).orEmpty().any { it in packages && signed(pm, it) }
    }

    private fun signed(pm: PackageManager, pkg: String): Boolean {
        val info = try {
            pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo
        } catch (e: PackageManager.NameNotFoundException) { null } ?: return false
        val signers = if (info.hasMultipleSigners()) info.apkContentsSigners else info.signingCertificateHistory
        return signers.orEmpty().any { digest(it.toByteArray()) == sha256 }
    }

    private fun digest(cert: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(cert).joinToString("") { "%02x".format(it) }

    companion object {
        /** [packages] separated by commas; [sha256] in hex. */
        fun parse(packages: String, sha256: String) = AllowedCallers(
            packages.split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet(),
            sha256.lowercase(),
        )
    }
}
