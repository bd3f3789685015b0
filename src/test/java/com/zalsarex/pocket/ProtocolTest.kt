package com.zalsarex.pocket

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import us.mellalio.pocketbridge.Recording

class ProtocolTest {
    @Test
    fun splitsAndReadsMessages() {
        assertEquals(listOf("MCU&FW&1", "MCU&DIRS_SUM&2"), Protocol.split("MCU&FW&1\u0000MCU&DIRS_SUM&2 "))
        assertEquals("2", Protocol.valueOf("MCU&DIRS_SUM&2", "DIRS_SUM"))
        assertNull(Protocol.valueOf("MCU&DIRS_SUM&2", "DIRS"))
        assertEquals("", Protocol.valueOf("MCU&OFF", "OFF"))
        assertEquals(7000L to 8000L, Protocol.space("7000&8000"))
        assertNull(Protocol.space("7000"))
        assertEquals("T&20240131083000", Protocol.clock(1706689800000L))
    }

    @Test
    fun listingsCountBeforeTheyFilter() {
        assertEquals(listOf("20240131"), Protocol.dates(listOf("MCU&DIRS_SUM&2", "MCU&DIRS&20240131", "MCU&DIRS&..")))
        assertNull(Protocol.dates(listOf("MCU&DIRS_SUM&2", "MCU&DIRS&20240131")))
        val entries = listOf("MCU&LIST&2", "MCU&F&20240131&a.mp3&12", "MCU&F&20240131&a/b&3")
        assertEquals(listOf(Recording("20240131", "a.mp3", 12)), Protocol.recordings(entries))
        assertNull(Protocol.recordings(listOf("MCU&LIST&2", "MCU&F&20240131&a.mp3&12", "MCU&F&20240131&b.mp3")))
    }

    @Test
    fun onlyAWholeMp3Passes() {
        val mp3 = byteArrayOf(0xff.toByte(), 0xfb.toByte(), 0)
        assertTrue(Protocol.isWholeMp3(mp3, 3))
        assertFalse(Protocol.isWholeMp3(mp3, 4))
        assertFalse(Protocol.isWholeMp3(byteArrayOf(0, 0, 0), 3))
    }
}
