package com.zalsarex.plugin

import android.content.Context

/** The host app that this plug-in serves. */
object Plugin {
    /** Zalsarex's package, then its debug build's. */
    val HOSTS = listOf("com.zalsarex", "com.zalsarex.dbg")
}

/** Opens the installed Zalsarex app; false when neither build is installed. */
fun Plugin.backToZalsarex(context: Context): Boolean {
    val open = HOSTS.firstNotNullOfOrNull { context.packageManager.getLaunchIntentForPackage(it) } ?: return false
    context.startActivity(open)
    return true
}
