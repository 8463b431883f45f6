/*
 * Image stand-ins: plain placeholder pictures (one solid colour per name) for covers, banners and
 * comic pages, and the captcha picture, which draws its digits as seven-segment strokes. PNGs are
 * written here directly, so no graphics library is needed.
 */
package one.yymh.app.stubs

import java.io.ByteArrayOutputStream
import java.util.zip.CRC32
import java.util.zip.Deflater

object Pictures {
    /** A solid picture whose colour follows the name, so different names look different. */
    fun placeholder(name: String, width: Int = 90, height: Int = 120): ByteArray {
        val h = name.hashCode()
        val rgb = intArrayOf(96 + (h and 0x7f), 96 + (h shr 8 and 0x7f), 96 + (h shr 16 and 0x7f))
        return png(width, height) { _, _ -> rgb }
    }

    // Segments a..g of each digit, as (x0, y0, x1, y1) boxes on a 10 x 18 cell.
    private val segments = listOf(
        intArrayOf(1, 0, 9, 2), intArrayOf(8, 1, 10, 9), intArrayOf(8, 9, 10, 17), intArrayOf(1, 16, 9, 18),
        intArrayOf(0, 9, 2, 17), intArrayOf(0, 1, 2, 9), intArrayOf(1, 8, 9, 10),
    )
    private val digits = listOf("abcdef", "bc", "abged", "abgcd", "fgbc", "afgcd", "afgedc", "abc", "abcdefg", "abcdfg")

    /** The captcha's digits, dark on light, 4 px per cell unit. */
    fun captcha(code: String): ByteArray {
        val scale = 3
        val width = (code.length * 14 + 6) * scale
        val height = 26 * scale
        return png(width, height) { x, y ->
            val cx = x / scale - 4
            val cy = y / scale - 4
            val index = cx / 14
            val lx = cx - index * 14
            val on = cx >= 0 && index < code.length && digits[code[index] - '0'].any { s ->
                val b = segments[s - 'a']
                lx in b[0] until b[2] && cy in b[1] until b[3]
            }
            if (on) intArrayOf(40, 40, 60) else intArrayOf(235, 238, 245)
        }
    }

    private fun png(width: Int, height: Int, pixel: (Int, Int) -> IntArray): ByteArray {
        val raw = ByteArrayOutputStream()
        for (y in 0 until height) {
            raw.write(0)
            for (x in 0 until width) pixel(x, y).forEach { raw.write(it) }
        }
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        fun chunk(type: String, data: ByteArray) {
            out.write(int(data.size))
            val typed = type.toByteArray() + data
            out.write(typed)
            out.write(int(CRC32().apply { update(typed) }.value.toInt()))
        }
        chunk("IHDR", int(width) + int(height) + byteArrayOf(8, 2, 0, 0, 0))
        val deflater = Deflater().apply { setInput(raw.toByteArray()); finish() }
        val compressed = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        while (!deflater.finished()) compressed.write(buffer, 0, deflater.deflate(buffer))
        chunk("IDAT", compressed.toByteArray())
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }

    private fun int(v: Int) = byteArrayOf((v ushr 24).toByte(), (v ushr 16).toByte(), (v ushr 8).toByte(), v.toByte())
}
