/*
 * Stand-in for the device keystore ("AndroidKeyStore"), which the host (Robolectric) lacks: a
 * security provider under that name with an in-memory KeyStore and an AES KeyGenerator that takes
 * the KeyGenParameterSpec Store.init gives it. Installed by the tests and the start, never by the app.
 */
package com.renlelin.livestb.launcher.host

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

class AndroidKeyStoreStandIn : Provider("AndroidKeyStore", "1.0", "in-memory device keystore stand-in") {

    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        /**
         * This gives the time of the call, not the time the key was made, which the device
         * keystore reports.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (alias in keys) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) {
            keys[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
        }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = alias in keys
        override fun engineSize(): Int = keys.size
        override fun engineIsKeyEntry(alias: String): Boolean = alias in keys
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    /** Makes a plain AES key of the spec's size and keeps it under the spec's alias. */
    class AesGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random: SecureRandom? = null

        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
            this.random = random
        }

        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec) { "not initialized" }
            val key = KeyGenerator.getInstance("AES").run {
                random?.let { init(spec.keySize, it) } ?: init(spec.keySize)
                generateKey()
            }
            // Only the spec's key size and alias are used. Its purposes, block modes, padding and
            // authentication rules, which the device keystore enforces, are ignored, and the key
            // is an ordinary software key.
            keys[spec.keystoreAlias] = key
            return key
        }
    }

    companion object {
        /**
         * Keys live only in this process's memory, whereas the device keystore's keys outlast the
         * process.
         */
        private val keys = Collections.synchronizedMap(mutableMapOf<String, SecretKey>())

        /** Registers the provider, replacing one that another class loader (sandbox) registered. */
        fun install() {
            if (Security.getProvider("AndroidKeyStore")?.javaClass != AndroidKeyStoreStandIn::class.java) {
                Security.removeProvider("AndroidKeyStore")
                Security.addProvider(AndroidKeyStoreStandIn())
            }
        }
    }
}
