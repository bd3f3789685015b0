/*
 * Holds a paired recorder's address and the name shown for it.
 */
package com.zalsarex.pocket

data class PairedDevice(val address: String, val name: String)
