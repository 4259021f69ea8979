/*
 * Branding settings read from JSON with Gson and stored under Store.Key.WHITE_LABEL. load falls
 * back to an empty instance with version 0 when nothing is stored, and isUpdated compares an
 * incoming version with the stored one.
 */
package com.renlelin.livestb.launcher.data.entitiy

import androidx.annotation.Keep
import com.renlelin.livestb.launcher.util.Store
import com.google.gson.Gson

@Keep
data class WhiteLabel (
    val name: String,
    val version: Int = 0,
    val logo: String,
    val support: String,
    val screenSaver: String,
    val introVideo: String,
    val timeServer: String?,
    val b64Logo: String?,
    val disclaimerLines: List<DisclaimerLine>
) {
    companion object {
        fun fromJson(json: String): WhiteLabel {
            return Gson().fromJson(json, WhiteLabel::class.java)
        }

        fun load(): WhiteLabel {
            val json = Store.load(Store.Key.WHITE_LABEL)
            return json?.let {
                Gson().fromJson(it, WhiteLabel::class.java)
            }?:WhiteLabel("",0,"","","", "", null,null, emptyList())
        }

        /**
         * True only if the new version is strictly greater. With nothing stored, the stored
         * version is 0, so any positive version counts as updated.
         */
        fun isUpdated(json: String): Boolean {
            return load()?.let {
                return fromJson(json).version > it.version
            }?: false
        }
    }

    /**
     * A b64Logo counts as available even when it is an empty string.
     */
    fun isLogoAvailable(): Boolean = logo.isNotEmpty() || b64Logo != null

    /**
     * timeServer, b64Logo and disclaimerLines are left out of this text.
     */
    override fun toString(): String {
        return "WhiteLabel(name='$name', version='$version', logo='$logo', support='$support', screenSaver='$screenSaver', introVideo='$introVideo')"
    }
}
