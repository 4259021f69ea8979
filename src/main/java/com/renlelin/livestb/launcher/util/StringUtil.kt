/*
 * Builds random strings from a 52-letter list of ASCII letters, a to z and A to Z.
 */
package com.renlelin.livestb.launcher.util

import kotlin.random.Random

object StringUtil {

    private val alpha = ('a'..'z') + ('A'..'Z')

    /**
     * A length of 0 or less gives an empty range and so an empty string.
     */
    fun randomAlpha(length: Int): String {
        return (1..length).map { alpha[Random.nextInt(alpha.size)] }.joinToString("")
    }
}
