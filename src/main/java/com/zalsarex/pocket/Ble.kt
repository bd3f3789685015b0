package com.zalsarex.pocket

/** Timings and link settings for talking to the Pocket recorder. */
object Ble {
    /** How long a connect() may take before we call it a miss. */
    const val CONNECT_TIMEOUT_MS = 30_000L

    /** One GATT operation (MTU, service discovery, writes). */
    const val GATT_TIMEOUT_MS = 10_000L

    /** One request/response round trip. */
    const val REPLY_TIMEOUT_MS = 5_000L

    /** Listing the recorder's index. */
    const val LIST_TIMEOUT_MS = 10_000L

    /** No notification at all for this long ends a transfer in progress. */
    const val STALL_TIMEOUT_MS = 15_000L

    /** Quiet this long after the last notification means the end really came. */
    const val SETTLE_QUIET_MS = 2_000L

    /** The longest settling may last. */
    const val SETTLE_MAX_MS = 20 * 60_000L

    /** The ATT MTU to use with the recorder. */
    const val MTU = 247

    /** How long to scan for a paired recorder before declaring it out of range. */
    const val SCAN_TIMEOUT_MS = 20_000L

    /** Period, in minutes, between scheduled copies. */
    const val COPY_PERIOD_MIN = 15L

    /** Settle for a moment after the last byte before cutting the link. */
    const val TAIL_WAIT_MS = 2_000L
}
