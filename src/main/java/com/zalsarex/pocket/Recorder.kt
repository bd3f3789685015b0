package com.zalsarex.pocket

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import us.mellalio.pocketbridge.BadTransfer
import us.mellalio.pocketbridge.DeviceInfo
import us.mellalio.pocketbridge.DeviceUnavailable
import us.mellalio.pocketbridge.Recording
import us.mellalio.pocketbridge.Source

/**
 * A recorder made part of one session: connected, answering to the key, with its clock set.
 *
 * GATT callbacks are turned into waiting here: an operation holds the lock until its outcome arrives,
 * audio is relayed by notifications as it arrives, and a dropped link fails the session.
 */
class Recorder private constructor(
    private val sessionKey: String,
    private val log: (String) -> Unit,
) : Source, Closeable {

    private lateinit var gatt: BluetoothGatt

    /** Serializes GATT operations; only one outcome is awaited at a time. */
    private val opLock = Mutex()
    /** Completed by the callbacks with the status of the operation in flight. */
    private var pending: CompletableDeferred<Int>? = null

    /** Completes once services are discovered; fails when the link drops. */
    internal val connected = CompletableDeferred<Unit>()
    /** Set once the link drops; later operations fail instead of waiting. */
    @Volatile private var lost = false

    private val messages = Channel<String>(Channel.UNLIMITED)
    private val audio = ByteArrayOutputStream()
    private val audioLock = Any()
    private lateinit var reply: BluetoothGattCharacteristic

    /** Reports outcomes to [pending], replies to [messages] and audio to [audio]. */
    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                g.discoverServices()
            } else {
                lost = true
                connected.completeExceptionally(DeviceUnavailable("disconnected (status $status)"))
                // An operation already waiting fails at once instead of running out its 10 s.
                pending?.completeExceptionally(DeviceUnavailable("disconnected (status $status)"))
                // Closing the channel makes any collect in progress throw DeviceUnavailable.
                messages.close()
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                connected.complete(Unit)
            } else {
                connected.completeExceptionally(DeviceUnavailable("service discovery failed ($status)"))
            }
        }

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            pending?.complete(status)
        }

        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) {
            // Replies are split into messages; audio is appended to the buffer.
            when (c.uuid) {
                // trySend on an unlimited channel only fails once it is closed, so replies after a
                // drop are dropped.
                Protocol.REPLY -> for (m in Protocol.split(value.toString(Charsets.US_ASCII))) messages.trySend(m)
                // Notifications arrive on a Bluetooth thread while coroutines read the size, hence
                // the lock.
                Protocol.AUDIO -> synchronized(audioLock) { audio.write(value) }
            }
        }

        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            pending?.complete(status)
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            pending?.complete(status)
        }
    }

    /** Runs one GATT operation under the lock and waits up to 10 s for its status. */
    private suspend fun op(what: String, start: () -> Boolean) {
        opLock.withLock {
            if (lost) throw DeviceUnavailable("disconnected")
            val completion = CompletableDeferred<Int>()
            // The deferred is installed before the operation starts, so a callback that fires at
            // once still finds it.
            pending = completion
            if (!start()) throw DeviceUnavailable("$what could not start")
            val status = withTimeoutOrNull(Ble.GATT_TIMEOUT_MS) { completion.await() }
                ?: throw DeviceUnavailable("$what timed out")
            if (status != BluetoothGatt.GATT_SUCCESS) throw DeviceUnavailable("$what failed ($status)")
        }
    }

    private suspend fun subscribe(c: BluetoothGattCharacteristic) {
        // This only enables delivery on the phone; the descriptor write below asks the recorder to
        // send.
        gatt.setCharacteristicNotification(c, true)
        val d = c.getDescriptor(Protocol.CCCD)
        op("subscribe ${c.uuid}") {
            @Suppress("DEPRECATION")
            gatt.writeDescriptor(d, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) ==
                BluetoothStatusCodes.SUCCESS
        }
    }

    private suspend fun send(command: String) {
        // The verb is the text before the first '&', so "LIST&date" is checked as "LIST".
        val verb = command.substringBefore('&')
        require(verb in Protocol.ALLOWED) { "command not allowed: $command" }
        // Drop stale messages so the answer read next belongs to this command.
        drain()
        // Every command goes out as ASCII with the "APP&" prefix.
        val bytes = "APP&$command".toByteArray(Charsets.US_ASCII)
        op("write $command") {
            @Suppress("DEPRECATION")
            val result = gatt.writeCharacteristic(reply, bytes, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
            result == BluetoothStatusCodes.SUCCESS
        }
    }

    /** Discards messages nobody has read. */
    private fun drain() {
        // tryReceive fails on an empty or closed channel, so this loop always ends.
        while (messages.tryReceive().isSuccess) Unit
    }

    /**
     * Gathers messages until [done] yields a result; null when [timeoutMs] passes first.
     */
    private suspend fun <T> collect(timeoutMs: Long, done: (List<String>) -> T?): T? =
        withTimeoutOrNull(timeoutMs) {
            val seen = mutableListOf<String>()
            var result: T? = null
            // Each step passes every message seen so far to done, so an answer split over several
            // notifications can still be recognised.
            while (result == null) {
                // The channel closes when the link dies.
                val m = messages.receiveCatching().getOrNull() ?: throw DeviceUnavailable("disconnected")
                seen += m
                result = done(seen)
            }
            result
        }

    private suspend fun ask(command: String, answer: String, timeoutMs: Long = Ble.REPLY_TIMEOUT_MS): String? {
        send(command)
        // The first message carrying the answer's value wins, whatever came before it.
        return collect(timeoutMs) { seen -> seen.firstNotNullOfOrNull { Protocol.valueOf(it, answer) } }
    }

    private suspend fun open(device: BluetoothDevice, context: Context) {
        gatt = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
        // connected completes only after service discovery, so 30 s covers both.
        if (withTimeoutOrNull(Ble.CONNECT_TIMEOUT_MS) { connected.await() } == null) {
            throw DeviceUnavailable("recorder not in range")
        }
        val service = gatt.getService(Protocol.SERVICE)
            ?: throw DeviceUnavailable("not a Pocket recorder")
        reply = service.getCharacteristic(Protocol.REPLY)

        // The outcome arrives in onMtuChanged. An MTU of 247 leaves 244 bytes of payload per
        // notification.
        op("mtu") { gatt.requestMtu(Ble.MTU) }
        // No callback completes pending for this request, so it does not go through op.
        gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)
        subscribe(reply)
        subscribe(service.getCharacteristic(Protocol.AUDIO))
        // The session key goes first, then the clock.
        when (ask("SK&$sessionKey", "SK")) {
            "OK" -> Unit
            "ERR" -> throw IOException("the recorder refused the session key")
            else -> throw DeviceUnavailable("no answer to the session key")
        }
        // The clock answer is not checked; no answer is accepted too.
        ask(Protocol.clock(System.currentTimeMillis()), "T")
    }

    /**
     * Waits for the recorder to finish a copy still running from an interrupted transfer, then discards it.
     */
    private suspend fun settle() {
        val started = System.currentTimeMillis()
        var seen = synchronized(audioLock) { audio.size() }
        var growing = started
        // Done when MCU&OFF arrives, when the audio stops growing, or when the limit passes.
        var finished = collect(PROGRESS_MS) { it.firstOrNull { m -> m == "MCU&OFF" } } != null
        while (!finished && System.currentTimeMillis() - started < Ble.SETTLE_MAX_MS) {
            val now = synchronized(audioLock) { audio.size() }
            if (now != seen) {
                seen = now
                growing = System.currentTimeMillis()
            } else if (System.currentTimeMillis() - growing >= Ble.SETTLE_QUIET_MS) {
                break
            }
            finished = collect(PROGRESS_MS) { it.firstOrNull { m -> m == "MCU&OFF" } } != null
        }
        // The earlier copy is not the file asked for next.
        val discarded = synchronized(audioLock) {
            val n = audio.size()
            audio.reset()
            n
        }
        if (discarded > 0) {
            // Integer division: 2500 bytes are reported as 2 KB.
            log("Waited ${(System.currentTimeMillis() - started) / 1000} s for the recorder to finish an earlier, interrupted copy (${discarded / 1000} KB)")
        }
    }

    override suspend fun recordings(): List<Recording> {
        // Only "0" lets the listing go on; any other answer, or none, stops it.
        when (ask("STE", "STE")) {
            "0" -> Unit
            else -> throw DeviceUnavailable("the recorder is recording")
        }
        // A copy still streaming from an interrupted transfer would mix its audio and messages
        // into the listing.
        settle()
        send("LIST_DIRS")
        val dates = collect(Ble.LIST_TIMEOUT_MS) { Protocol.dates(it) }
            ?: throw DeviceUnavailable("incomplete list of dates")
        val listed = mutableListOf<Recording>()
        for (date in dates) {
            send("LIST&$date")
            val names = collect(Ble.LIST_TIMEOUT_MS) { Protocol.recordings(it) }
                ?: throw DeviceUnavailable("incomplete list of $date")
            listed += names
        }
        return listed
    }


    override suspend fun fetch(recording: Recording, progress: (Long, Long) -> Unit): ByteArray {
        // Bytes left over from earlier would otherwise be counted toward this file's size.
        synchronized(audioLock) { audio.reset() }
        val name = recording.key
        // Both a missing answer and a non-numeric one end the transfer.
        val size = ask("U&$name", "U")?.toLongOrNull() ?: throw BadTransfer("no size announced")
        val started = System.currentTimeMillis()
        var last = -1
        var movedAt = started
        var finished = collect(PROGRESS_MS) { it.firstOrNull { m -> m == "MCU&OFF" } } != null
        while (true) {
            val now = synchronized(audioLock) { audio.size() }
            progress(now.toLong(), size)
            if (finished || now >= size) {
                // MCU&OFF may arrive before the last audio notifications: wait briefly for the announced size.
                withTimeoutOrNull(Ble.TAIL_WAIT_MS) {
                    // Polls every 50 ms for up to 2 s and stops early once the link is lost.
                    while (synchronized(audioLock) { audio.size() } < size && !lost) delay(50)
                }
                break
            }
            if (now != last) {
                last = now
                movedAt = System.currentTimeMillis()
            } else if (System.currentTimeMillis() - movedAt > Ble.STALL_TIMEOUT_MS) {
                throw BadTransfer("stalled at $now of $size bytes")
            }
            finished = collect(PROGRESS_MS) { it.firstOrNull { m -> m == "MCU&OFF" } } != null
        }
        val bytes = synchronized(audioLock) { audio.toByteArray() }
        if (!Protocol.isWholeMp3(bytes, size))
            throw BadTransfer("got ${bytes.size} of $size bytes")
        return bytes
    }

    /**
     * Battery, storage and firmware as the recorder reports them, with totals of the [listed] recordings.
     */
    suspend fun info(listed: List<Recording>): DeviceInfo {
        val spa = Protocol.space(ask("SPACE", "SPA"))
        val bat = ask("BAT", "BAT")?.toIntOrNull()
        val fw = ask("FW", "FW")
        return DeviceInfo(
            bat,
            spa?.first,
            spa?.second,
            fw,
            listed.size,
            listed.sumOf { it.durationS.toLong() },
        )
    }

    override fun close() {
        // Nothing to release if the connection was never started.
        if (this::gatt.isInitialized) {
            gatt.disconnect()
            gatt.close()
        }
    }

    companion object {
        private const val PROGRESS_MS = 500L
        /** Connects, opens the session and returns the recorder; closes it when opening fails. */
        suspend fun connect(
            context: Context,
            address: String,
            sessionKey: String,
            log: (String) -> Unit,
        ): Recorder {
            val bluetooth = context.getSystemService(BluetoothManager::class.java).adapter
                ?: throw DeviceUnavailable("no Bluetooth")
            val recorder = Recorder(sessionKey, log)
            try {
                recorder.open(bluetooth.getRemoteDevice(address), context)
            } catch (t: Throwable) {
                // close skips the disconnect when connectGatt was never reached.
                recorder.close()
                throw t
            }
            return recorder
        }
    }
}
