/*
 * Keeps app settings as strings in an encrypted SharedPreferences file, reached through static
 * functions on the companion of Store. init must run first: it checks the AES-256-GCM master key
 * spec, creates that key in the Android keystore if absent, opens the encrypted file and sets the
 * flag that load, save and list check. Values are plain strings or JSON read back with Gson.
 * Per-app entries, such as install error counts kept as decimal strings, use keys joined from a
 * base key in Key and a package name.
 */
package com.renlelin.livestb.launcher.util

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyProperties
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import com.google.gson.Gson
import java.security.KeyStore
import javax.crypto.KeyGenerator

class Store {

    companion object {
        private const val TAG = "Store"
        /**
         * Assigned only by init; reading it earlier would throw
         * UninitializedPropertyAccessException, so callers test _initialized first.
         */
        private lateinit var _pref: SharedPreferences
        private var _initialized = false

        const val UA_VERSION = 4

        fun load(key: String): String? {
            if (!_initialized) throw Exception("Configuration must initialize")
            return _pref.getString(key, null)
        }
        /**
         * Returns null when the key is absent; otherwise the stored string is parsed as JSON into
         * classOfT.
         */
        fun <T> load(key: String, classOfT: Class<T>): T? {
            if (!_initialized) throw Exception("Configuration must initialize")
            val gson = Gson()
            return _pref.getString(key, null)?.let { gson.fromJson(it, classOfT) }
        }
        /**
         * Copies the raw stored string; when fromKey is absent nothing is written, so toKey keeps
         * its old value.
         */
        fun copy(fromKey: String, toKey: String) {
            load(fromKey)?.let {
                save(toKey, it)
            }
        }

        val initialized get() = _initialized

        fun increaseInstallError(appPackage: String) {
            val firmwareKey = toFirmwareKey(Key.INSTALL_ERROR, appPackage)
            // A missing counter counts as "0", so the first call stores "1"; a stored "2" becomes
            // "3". A non-numeric stored value makes toInt throw NumberFormatException.
            val current = (load(firmwareKey) ?: "0").toInt() +1
            LiveLog.info("increaseInstallError","Bumping up install error for $appPackage to $current")
            save(firmwareKey, current.toString())
        }

        fun init(context: Context) {
            // The block validates the spec, makes sure its key exists, then yields the keystore
            // alias passed to EncryptedSharedPreferences.
            val masterKeyAlias = MasterKeys.AES256_GCM_SPEC.let {
                val keySize = it.keySize
                // Each require throws IllegalArgumentException when the spec differs, so init
                // fails before any key is made.
                require(keySize == 256) {
                    "invalid key size, want 256 bits got $keySize bits"
                }

                val blockModes = it.blockModes
                require(blockModes.contentEquals(arrayOf(KeyProperties.BLOCK_MODE_GCM))) {
                    "invalid block mode, want GCM got ${blockModes.contentToString()}"
                }

                val purposes = it.purposes
                require (purposes == (KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)) {
                    "invalid purposes mode, want PURPOSE_ENCRYPT | PURPOSE_DECRYPT got $purposes"
                }

                val paddings = it.encryptionPaddings
                require(paddings.contentEquals(arrayOf(KeyProperties.ENCRYPTION_PADDING_NONE))) {
                    "invalid padding mode, want NoPadding got ${paddings.contentToString()}"
                }

                // Keys that would need user authentication for every single use, meaning a
                // validity under one second, are refused.
                if (it.isUserAuthenticationRequired
                    && it.userAuthenticationValidityDurationSeconds < 1) {
                    throw IllegalArgumentException(
                        "per-operation authentication is not supported " +
                                "(UserAuthenticationValidityDurationSeconds must be >0)")
                }

                val masterKeyAlias = it.keystoreAlias
                // load(null) must run before the AndroidKeyStore can be queried for aliases.
                val keyStore = KeyStore.getInstance("AndroidKeyStore").apply {
                    load(null)
                }

                // The key is generated only on the first init; later runs reuse it, so entries
                // written earlier stay decryptable.
                if (!keyStore.containsAlias(masterKeyAlias)) {
                    val keyGenerator = KeyGenerator.getInstance(
                        KeyProperties.KEY_ALGORITHM_AES,
                        "AndroidKeyStore"
                    ).apply {
                        init(it)
                    }
                    keyGenerator.generateKey()
                }

                masterKeyAlias
            }

            // Entry names use deterministic AES256-SIV, so the same key string always maps to the
            // same stored name and lookups work; values use AES256-GCM.
            _pref = EncryptedSharedPreferences.create(
                "encrypted_preferences",
                masterKeyAlias,
                context,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )

            // Set only after the file opens; if create throws, the store stays uninitialized and
            // load, save and list keep failing.
            _initialized = true
            LiveLog.debug(TAG, "Store is initialized ..")
        }

        fun list() {
            check(_initialized) { "Configuration must initialize" }

            LiveLog.debug(TAG, "Listing all preferences")
            val allEntries = _pref.all
            for ((key, value) in allEntries) {
                LiveLog.debug(TAG, "Key: $key, Value: $value")
            }

        }

        fun remove(key: String) {
            _pref.edit().remove(key).apply()
        }

        /**
         * Clears the white label and the launcher package's own install error and firmware
         * entries; every other entry is kept.
         */
        fun reset() {
            remove(Key.WHITE_LABEL)
            remove(toFirmwareKey(Key.INSTALL_ERROR, "com.renlelin.livestb"))
            remove(toFirmwareKey(Key.LATEST_FIRMWARE_INFO, "com.renlelin.livestb"))
        }

        fun resetInstallError(appPackage: String) {
            // Writes "0" rather than removing the entry, so load returns "0", not null.
            save(toFirmwareKey(Key.INSTALL_ERROR, appPackage), "0")
        }

        fun save(key: String, value: String) {
            LiveLog.debug(TAG, "Saving preference with $key")
            check(_initialized) { "Configuration must initialize" }

            // apply writes to disk in the background, but the new value is visible to load right
            // away.
            _pref.edit()
                ?.putString(key, value)
                ?.apply()
        }

        fun set24HourFormat(format: String) {
            save(Key.TIME_FORMAT_24, format)
        }

        /**
         * Per-app keys look like "KEY_INSTALL_ERROR-com.renlelin.livestb".
         */
        fun toFirmwareKey(baseKey: String, appPackage: String): String {
            return "$baseKey-$appPackage"
        }
    }

    /**
     * Base key names; INSTALL_ERROR and LATEST_FIRMWARE_INFO are combined with a package through
     * toFirmwareKey.
     */
    object Key {
        const val TIME_FORMAT_24 = "KEY_TIME_FORMAT_24"
        const val WHITE_LABEL = "KEY_WHITE_LABEL"
        const val WHITE_LABEL_UPDATED = "KEY_WHITE_LABEL_UPDATED"
        const val VI_YEK = "KEY_VI_YEK"
        const val SE_YEK = "KEY_SE_YEK"
        const val CHANNELS = "KEY_CHANNELS"
        const val DEVICE_ID = "KEY_DEVICE_ID"
        const val ACCOUNT = "KEY_ACCOUNT"
        const val USER_AGENT = "KEY_USER_AGENT"
        const val DEVICE_INFO = "KEY_DEVICE_INFO"
        const val DEVICE_SETTINGS = "KEY_DEVICE_SETTINGS"
        const val WIZARD_DATA = "KEY_WIZARD_DATA"
        const val SCREEN_SAVER = "KEY_SCREEN_SAVER"
        const val CANNOT_RESET = "KEY_CANNOT_RESET"
        const val LATEST_FIRMWARE_INFO = "KEY_LATEST_FIRMWARE_INFO"
        const val INSTALL_ERROR = "KEY_INSTALL_ERROR"
        const val BAPTIZE_INFO = "KEY_BAPTIZE_INFO"
        const val FAVORITES = "KEY_FAVORITES"
        const val BAPTIZE_ID = "KEY_BAPTIZE_ID"
    }
}
