// A stand-in for the Pocket recorder, the Bluetooth LE device that this app copies from: not the
// device and not rebuilt. It plays the recorder over Robolectric's Bluetooth shadows: it advertises
// to the next LE scan, offers Protocol.SERVICE when Recorder connects, and answers each command that
// Recorder writes in the form Protocol parses, from the recordings that the run puts in [files].
package com.zalsarex.pocket

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import org.robolectric.Shadows.shadowOf

class StandInRecorder(
    context: Context,
    val name: String,
    private val battery: Int,
    private val firmware: String,
    private val freeMb: Long,
    private val totalMb: Long,
    val address: String = "C0:FF:EE:00:00:01",
    /** Out of range, it neither advertises nor connects. */
    var inRange: Boolean = true,
) {
    class File(val date: String, val name: String, val seconds: Int, val bytes: ByteArray)

    val files = mutableListOf<File>()
    /** While recording it answers STE with 1. */
    var recording = false
    /** Answers SK with ERR. */
    var refusesKey = false
    /** Every command the app wrote, without its "APP&". */
    val commands = mutableListOf<String>()

    private val adapter = context.getSystemService(BluetoothManager::class.java).adapter

    init {
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { connect(it) }
        if (inRange) shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, ScanRecord.parseFromBytes(advertised()), -50, 0))
    }

    /** Flags, the complete local name, and the first 16-bit service id of Protocol.ADVERTISED. */
    private fun advertised(): ByteArray {
        val n = name.toByteArray(Charsets.US_ASCII)
        val id = Protocol.ADVERTISED[0].toString().substring(4, 8).toInt(16)
        return byteArrayOf(2, 0x01, 0x06, (n.size + 1).toByte(), 0x09) + n +
            byteArrayOf(3, 0x03, (id and 0xff).toByte(), (id shr 8).toByte())
    }

    private fun connect(gatt: BluetoothGatt) {
        val shadow = shadowOf(gatt)
        val app = shadow.gattCallback
        if (!inRange) return app.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED)
        fun characteristic(uuid: java.util.UUID, properties: Int) =
            BluetoothGattCharacteristic(uuid, properties, BluetoothGattCharacteristic.PERMISSION_WRITE).apply {
                addDescriptor(BluetoothGattDescriptor(Protocol.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
            }
        val reply = characteristic(Protocol.REPLY,
            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE or BluetoothGattCharacteristic.PROPERTY_NOTIFY)
        val audio = characteristic(Protocol.AUDIO, BluetoothGattCharacteristic.PROPERTY_NOTIFY)
        val service = BluetoothGattService(Protocol.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(reply)
        service.addCharacteristic(audio)
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(reply)
        shadow.allowCharacteristicNotification(audio)
        fun say(vararg messages: String) =
            messages.forEach { app.onCharacteristicChanged(gatt, reply, it.toByteArray(Charsets.US_ASCII)) }
        // Sees each write, and answers it once the app has its outcome.
        shadow.gattCallback = object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) = app.onConnectionStateChange(g, status, newState)
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)
            override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(g, mtu, status)
            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) = app.onDescriptorWrite(g, d, status)

            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                app.onCharacteristicWrite(g, c, status)
                @Suppress("DEPRECATION")
                val command = c.value.toString(Charsets.US_ASCII).removePrefix("APP&")
                commands += command
                val args = command.split("&")
                when (args[0]) {
                    "SK" -> say("MCU&SK&" + if (refusesKey) "ERR" else "OK")
                    "T" -> say("MCU&T&OK")
                    "STE" -> say("MCU&STE&" + if (recording) 1 else 0)
                    "BAT" -> say("MCU&BAT&$battery")
                    "SPACE" -> say("MCU&SPA&$freeMb&$totalMb")
                    "FW" -> say("MCU&FW&$firmware")
                    "LIST_DIRS" -> files.map { it.date }.distinct().let { dates ->
                        say("MCU&DIRS_SUM&${dates.size}", *dates.map { "MCU&DIRS&$it" }.toTypedArray())
                    }
                    "LIST" -> files.filter { it.date == args[1] }.let { listed ->
                        say("MCU&LIST&${listed.size}", *listed.map { "MCU&F&${it.date}&${it.name}&${it.seconds}" }.toTypedArray())
                    }
                    "U" -> files.firstOrNull { it.date == args[1] && it.name == args[2] }?.let { f ->
                        say("MCU&U&${f.bytes.size}")
                        f.bytes.asList().chunked(244).forEach { app.onCharacteristicChanged(g, audio, it.toByteArray()) }
                        say("MCU&OFF")
                    }
                }
            }
        }
        shadow.notifyConnection(address)
    }

    companion object {
        /** [size] bytes that begin with an MPEG audio frame sync, as a recording does. */
        fun mp3(size: Int) = ByteArray(size) { i -> if (i == 0) 0xff.toByte() else if (i == 1) 0xfb.toByte() else (i * 31).toByte() }
    }
}
