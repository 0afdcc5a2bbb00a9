/*
 * Stand-in for the radio side of an incoming SMS. It encodes a sender and a text as real GSM
 * SMS-DELIVER PDUs (3GPP TS 23.040: 7-bit default alphabet, or UCS-2 when a character is outside
 * it; longer texts as concatenated parts with a UDH) and delivers them as the SMS_RECEIVED
 * broadcast the phone sends, so the app's receiver decodes them with the framework's own
 * `Telephony.Sms.Intents.getMessagesFromIntent`.
 */
package stubs.sms

import android.content.Context
import android.content.Intent
import android.provider.Telephony
import java.io.ByteArrayOutputStream
import java.util.Calendar
import java.util.TimeZone

/** Builds SMS-DELIVER PDUs and the SMS_RECEIVED broadcast that carries them. */
object IncomingSms {

    /** GSM 03.38 default alphabet; a character's index is its septet. */
    private const val GSM7 =
        "@£\$¥èéùìòÇ\nØø\rÅåΔ_ΦΓΛΩΠΨΣΘΞ\u001BÆæßÉ !\"#¤%&'()*+,-./0123456789:;<=>?" +
            "¡ABCDEFGHIJKLMNOPQRSTUVWXYZÄÖÑÜ§¿abcdefghijklmnopqrstuvwxyzäöñüà"

    private var nextReference = 1

    /** True when [c] is in the GSM 7-bit default alphabet. */
    fun isGsm7(c: Char): Boolean = GSM7.indexOf(c) >= 0

    /** Sends [text] from [sender] as the SMS_RECEIVED broadcast, stamped [atMillis] by the network. */
    fun broadcast(context: Context, sender: String, text: String, atMillis: Long = System.currentTimeMillis()) {
        context.sendBroadcast(intent(sender, text, atMillis))
    }

    /** The SMS_RECEIVED intent for [text] from [sender]. */
    fun intent(sender: String, text: String, atMillis: Long = System.currentTimeMillis()): Intent =
        Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", pdus(sender, text, atMillis).toTypedArray<Any>())
            .putExtra("format", "3gpp")

    /** One PDU per part: a single part when the text fits, else concatenated parts. */
    fun pdus(sender: String, text: String, atMillis: Long): List<ByteArray> {
        // Characters of the GSM extension table such as {, [, ~ or € are not in GSM7, so any one
        // of them sends the whole text as UCS-2 in 70/67-character parts, where a phone's encoder
        // writes them as two-septet escapes in 7-bit.
        val gsm = text.all(::isGsm7)
        val single = if (gsm) 160 else 70
        val perPart = if (gsm) 153 else 67
        if (text.length <= single) return listOf(pdu(sender, text, atMillis, gsm, null))
        val parts = text.chunked(perPart)
        val ref = nextReference++ and 0xFF
        return parts.mapIndexed { i, part ->
            // UDH: concatenated short messages, 8-bit reference (IEI 0x00, length 3).
            pdu(sender, part, atMillis, gsm, byteArrayOf(0x00, 0x03, ref.toByte(), parts.size.toByte(), (i + 1).toByte()))
        }
    }

    private fun pdu(sender: String, text: String, atMillis: Long, gsm: Boolean, udh: ByteArray?): ByteArray {
        val out = ByteArrayOutputStream()
        // A decoded message therefore has no service centre address, while a PDU from a phone's
        // radio carries the centre's number.
        out.write(0x00) // no SMSC address
        out.write(0x04 or (if (udh != null) 0x40 else 0)) // SMS-DELIVER, no more messages, UDHI
        writeAddress(out, sender)
        out.write(0x00) // protocol identifier
        out.write(if (gsm) 0x00 else 0x08) // data coding: 7-bit default or UCS-2
        out.write(timestamp(atMillis))
        val header = udh?.let { byteArrayOf(it.size.toByte()) + it } ?: ByteArray(0)
        if (gsm) {
            val headerSeptets = (header.size * 8 + 6) / 7
            val septets = text.map { GSM7.indexOf(it) }
            val total = headerSeptets + septets.size
            val ud = ByteArray((total * 7 + 7) / 8)
            header.copyInto(ud)
            septets.forEachIndexed { i, s -> putSeptet(ud, (headerSeptets + i) * 7, s) }
            out.write(total)
            out.write(ud)
        } else {
            val ud = header + text.toByteArray(Charsets.UTF_16BE)
            out.write(ud.size)
            out.write(ud)
        }
        return out.toByteArray()
    }

    /** Writes the 7 bits of [septet] starting at [bit], least significant bit first. */
    private fun putSeptet(buf: ByteArray, bit: Int, septet: Int) {
        for (b in 0 until 7) {
            if ((septet shr b) and 1 == 1) {
                val at = bit + b
                buf[at / 8] = (buf[at / 8].toInt() or (1 shl (at % 8))).toByte()
            }
        }
    }

    /** A numeric sender as swapped BCD (international with '+'), any other as a 7-bit alphanumeric address. */
    private fun writeAddress(out: ByteArrayOutputStream, sender: String) {
        val digits = sender.removePrefix("+")
        if (digits.isNotEmpty() && digits.all { it.isDigit() }) {
            out.write(digits.length)
            out.write(if (sender.startsWith("+")) 0x91 else 0x81)
            out.write(semiOctets(digits))
        } else {
            val septets = sender.map { GSM7.indexOf(it).coerceAtLeast(GSM7.indexOf('?')) }
            val packed = ByteArray((septets.size * 7 + 7) / 8)
            septets.forEachIndexed { i, s -> putSeptet(packed, i * 7, s) }
            out.write((septets.size * 7 + 3) / 4) // useful semi-octets
            out.write(0xD0)
            out.write(packed)
        }
    }

    /** Digits as swapped nibbles, padded with F. */
    private fun semiOctets(digits: String): ByteArray {
        val padded = if (digits.length % 2 == 1) digits + "F" else digits
        return ByteArray(padded.length / 2) { i ->
            val lo = padded[2 * i].digitToInt(16)
            val hi = padded[2 * i + 1].digitToInt(16)
            ((hi shl 4) or lo).toByte()
        }
    }

    /** Service centre time stamp in UTC (time zone 0). */
    private fun timestamp(atMillis: Long): ByteArray {
        val c = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = atMillis }
        val fields = listOf(
            c.get(Calendar.YEAR) % 100, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
            c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), 0,
        )
        // The zone field is always 0, while a real network stamps its own local offset.
        return semiOctets(fields.joinToString("") { "%02d".format(it) })
    }
}
