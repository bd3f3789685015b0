/*
 * Runs one BLE scan until an advertisement from an address not in known carries the recorder name
 * prefix or a listed service UUID, then returns that device as a PairedDevice. The callback
 * completes a deferred on the first match, find waits on it under a timeout, and the scan stops
 * however the wait ends.
 */
package com.zalsarex.pocket

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import us.mellalio.pocketbridge.DeviceUnavailable

/** Find a nearby recorder by its advertised name or services, skipping addresses already [known]. */
object Scanner {
    suspend fun find(c: Context, known: Set<String>, log: (String) -> Unit): PairedDevice {
        // A missing adapter or LE scanner, which happens when Bluetooth is off, fails here before
        // any scan starts.
        val scanner = c.getSystemService(BluetoothManager::class.java).adapter?.bluetoothLeScanner
            ?: throw DeviceUnavailable("Bluetooth is off")
        val found = CompletableDeferred<ScanResult>()
        val cb = object : ScanCallback() {
            override fun onScanResult(type: Int, result: ScanResult) {
                val name = result.scanRecord?.deviceName ?: result.device.name
                val uuids = result.scanRecord?.serviceUuids.orEmpty().map { it.uuid }
                if (result.device.address in known) return
                val advertises = name?.startsWith(Protocol.NAME_PREFIX) == true ||
                    uuids.any { it in Protocol.ADVERTISED }
                // complete only takes effect once, so later matches arriving before stopScan are
                // ignored.
                if (advertises) found.complete(result)
            }
        }
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        scanner.startScan(null, settings, cb)
        val result = try {
            // Waits at most 20 seconds; null means nothing matched in time.
            withTimeoutOrNull(Ble.SCAN_TIMEOUT_MS) { found.await() }
        } finally { scanner.stopScan(cb) }
        if (result == null) throw DeviceUnavailable(
            "recorder not found nearby (asleep, or another app is connected to it)")

        // Unlike the matching above, this falls back to a fixed label, not the device's cached
        // name.
        val name = result.scanRecord?.deviceName ?: "Pocket recorder"
        log("Found a recorder ($name)")
        return PairedDevice(result.device.address, name)
    }
}
