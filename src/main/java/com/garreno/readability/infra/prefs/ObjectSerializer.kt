/*
 * Turns a Serializable object into text by Java-serializing it to bytes and writing each byte as
 * two uppercase hex digits, and reverses this by parsing the hex back into bytes and reading the
 * object from them. A null object becomes an empty string, and an empty or null string becomes
 * null, so nulls survive the round trip.
 */
package com.garreno.readability.infra.prefs

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable

/**
 * Serializes a [Serializable] object to a hex String and back,
 * e.g. to store it into preferences.
 */
class ObjectSerializer : Serializable {
    companion object {
        private val HEX_CHARS: CharArray = "0123456789ABCDEF".toCharArray()

        @Throws(IOException::class)
        fun serialize(obj: Serializable?): String {
            if (obj == null) {
                return ""
            }
            val serialObj = ByteArrayOutputStream()
            val objStream = ObjectOutputStream(serialObj)
            objStream.writeObject(obj)
            objStream.close()
            return toHex(serialObj.toByteArray())
        }

        @Throws(IOException::class, ClassNotFoundException::class)
        fun deserialize(str: String?): Any? {
            if (str == null || str.isEmpty()) {
                return null
            }
            val serialObj = ByteArrayInputStream(hexStringToByteArray(str))
            val objStream = ObjectInputStream(serialObj)
            return objStream.readObject()
        }

        private fun toHex(bytes: ByteArray): String {
            val buffer = StringBuffer()
            for (aByte in bytes) {
                // The high nibble is written first: masking with 0xF0 and then shifting right by 4
                // maps byte 0xA7 to 'A', and the next line maps its low nibble to '7'.
                buffer.append(HEX_CHARS[aByte.toInt() and 0xF0 ushr 4])
                buffer.append(HEX_CHARS[aByte.toInt() and 0x0F])
            }
            return buffer.toString()
        }

        private fun hexStringToByteArray(s: String): ByteArray {
            val len = s.length
            val data = ByteArray(len / 2)
            var i = 0
            while (i < len) {
                // Each pair of characters rebuilds one byte as high digit times 16 plus low digit,
                // so input must use the uppercase digits that toHex writes; a string of odd length
                // fails on the last character.
                data[i shr 1] = (HEX_CHARS.indexOf(s[i]).shl(4).or(HEX_CHARS.indexOf(s[i + 1]))).toByte()
                i += 2
            }
            return data
        }
    }
}
