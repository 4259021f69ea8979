/*
 * Hashes a file in 8 KiB chunks with whichever MessageDigest the caller passes, so the algorithm
 * is the caller's choice.
 */
package com.renlelin.livestb.launcher.util

import java.io.File
import java.security.MessageDigest

object HashUtil {

    /**
     * Lower-case hex digest of the whole file.
     */
    fun getCheckSumFromFile(digest: MessageDigest, filePath: String): String {
        File(filePath).inputStream().use { input ->
            val buffer = ByteArray(8192)
            var read = input.read(buffer)
            while (read > 0) {
                digest.update(buffer, 0, read)
                read = input.read(buffer)
            }
        }
        // digest() also resets the digest, so the caller's instance can be reused. Each byte
        // becomes two hex digits, for example 10 as 0a and -1 as ff.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
