/*
 * Builds Protobuf-wire frames for manual control as byte arrays. Each public method fills a fresh
 * buffer, writes field 1 with the fixed constant, then writes only the fields its frame type
 * carries. Signed axes go through writeSInt32 and bit masks through writeUInt32, and both emit
 * their bytes through writeVarint. The object keeps no state, so the methods can be called in any
 * order and from any thread.
 */
package com.evnevik.blackpanther

import java.io.ByteArrayOutputStream

/**
 * ManualControl 帧的 Protobuf 编码：
 *     field 1 : uint32，固定写 1
 *     field 2 : x       sint32 ZigZag varint
 *     field 3 : y       sint32 ZigZag varint
 *     field 4 : z       sint32 ZigZag varint
 *     field 5 : r       sint32 ZigZag varint
 *     field 6 : buttons1 uint32 按键位掩码
 *     field 7 : buttons2 uint32 按键位掩码
 *
 * 所有字段均以 varint（wire type 0）写入，值为 0 时同样落线。
 *
 * 纯 Kotlin，无 Android 依赖，可单测。
 */
object ManualControlEncoder {

    /** field 1 的固定取值。 */
    private const val DEFAULT_UUID: Int = 0x01

    /**
     * 编码摇杆模拟帧：field 1 之后依次写 x/y/z/r；
     * field 6/7 buttons1/buttons2 在摇杆帧中不发送。
     */
    fun encodeJoystick(x: Int, y: Int, z: Int, r: Int): ByteArray {
        // The capacity is only a starting size, and the stream grows if the varints need more
        // room.
        val out = ByteArrayOutputStream(24)
        writeUInt32(out, 1, DEFAULT_UUID)
        writeSInt32(out, 2, x)
        writeSInt32(out, 3, y)
        writeSInt32(out, 4, z)
        writeSInt32(out, 5, r)
        return out.toByteArray()
    }

    /**
     * 编码瞬时按钮帧。`bit` 取值 0..31，掩码为 `1 << bit`：
     *   - isButtons2 = false → 写入 field 6（buttons1）
     *   - isButtons2 = true  → 写入 field 7（buttons2）
     */
    fun encodeButton(bit: Int, isButtons2: Boolean): ByteArray {
        require(bit in 0..31) { "ManualControl bit out of range: $bit" }
        val out = ByteArrayOutputStream(12)
        writeUInt32(out, 1, DEFAULT_UUID)
        // A bit of 31 gives Int.MIN_VALUE, which writeUInt32 widens to 2147483648 and writes as
        // five varint bytes.
        val mask = 1 shl bit
        if (isButtons2) {
            writeUInt32(out, 7, mask)
        } else {
            writeUInt32(out, 6, mask)
        }
        return out.toByteArray()
    }

    /**
     * 编码复位帧：buttons1 与 buttons2 均显式写入 0。
     */
    fun encodeReset(): ByteArray {
        val out = ByteArrayOutputStream(8)
        writeUInt32(out, 1, DEFAULT_UUID)
        writeUInt32(out, 6, 0)
        writeUInt32(out, 7, 0)
        return out.toByteArray()
    }

    private fun writeUInt32(out: ByteArrayOutputStream, field: Int, value: Int) {
        // The low three bits stay 0, which is wire type varint, so field 6 gives the tag byte 48.
        val tag = field shl 3
        writeVarint(out, tag.toLong())
        // Masking to 32 bits stops a negative Int from sign-extending, so -1 is written as
        // 4294967295 in five bytes instead of ten.
        writeVarint(out, value.toLong() and 0xFFFFFFFFL)
    }

    private fun writeSInt32(out: ByteArrayOutputStream, field: Int, value: Int) {
        // shr 31 is 0 for non-negative values and all ones for negative ones, so 0→0, -1→1, 1→2
        // and -2→3, and small magnitudes of either sign stay short.
        val zigzag = (value shl 1) xor (value shr 31)
        writeVarint(out, (field shl 3).toLong())
        writeVarint(out, zigzag.toLong() and 0xFFFFFFFFL)
    }

    private fun writeVarint(out: ByteArrayOutputStream, value: Long) {
        var v = value
        // The compare is unsigned so that values with the top bit set keep looping. Each pass
        // writes the low 7 bits with the continuation bit set, so 300 becomes 0xAC 0x02.
        while (java.lang.Long.compareUnsigned(v, 0x80L) >= 0) {
            out.write(((v and 0x7F) or 0x80).toInt())
            v = v ushr 7
        }
        out.write(v.toInt())
    }
}
