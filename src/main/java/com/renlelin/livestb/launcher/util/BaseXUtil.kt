/*
 * Converts Ints to and from positional strings over a character alphabet. The default alphabet is
 * base 62: digits, then uppercase letters, then lowercase letters. encode and decode are inverses
 * for non-negative values that use the same alphabet.
 */
package com.renlelin.livestb.launcher.util

object BaseXUtil {
    private val defaultChars: CharArray =
        "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray()

    /**
     * Reads characters from right to left, adding each character's alphabet index times a growing
     * power of the alphabet size. For example, "1Z" gives 35 + 1·62 = 97. Long inputs wrap Int
     * arithmetic without any error.
     */
    fun decode(value: String, chars: CharArray = defaultChars): Int {
        val alphabetLength = chars.size
        val encodedLength: Int = value.length
        var result = 0
        var magnitude = 1
        for (index in encodedLength - 1 downTo 0) {
            result += magnitude * chars.indexOf(value[index])
            magnitude *= alphabetLength
        }
        return result
    }

    fun encode(input: Int, chars: CharArray = defaultChars, fixedLength: Int = 0): String {
        val alphabetLength = chars.size
        // 33 slots hold the 32 digits of a base-2 Int plus one slot for a sign.
        val index = IntArray(Integer.SIZE + 1)
        var reversePosition = index.size - 1 // Reverse current
        var value = input

        val negative = value < 0
        if (negative) {
            value = -value
        }

        // Fills digits from the end of the array, least significant first. For example, 97 gives
        // 97 % 62 = 35 ('Z'), leaving 1 as the leading digit, so the result is "1Z".
        while (value >= alphabetLength) {
            index[reversePosition] = value % alphabetLength
            reversePosition -= 1
            value /= alphabetLength
        }

        index[reversePosition] = value

        val output = CharArray(index.size)
        for (cursor in reversePosition until output.size) {
            output[cursor] = chars[index[cursor]]
        }
        if (negative) {
            output[--reversePosition] = '-'
        }

        val encoded = String(output, reversePosition, output.size - reversePosition)
        // '0' padding is added only when the result is shorter than fixedLength, and the default 0
        // adds none.
        return encoded.padStart(fixedLength, '0')
    }
}
