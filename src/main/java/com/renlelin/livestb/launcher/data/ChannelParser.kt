/*
 * Turns a channel-list JSON string into Stream objects, accepting three shapes. parse inspects the
 * root: an object with a "v" or "version" key goes to parseV1 or parseV2, and any non-object root
 * is read directly as a Stream list by Gson. parseV1 lets Gson map the "data" array and then
 * prefixes relative URIs with server bases. parseV2 builds each Stream field by field, with
 * root-level values as defaults. A required key that is absent makes the element access throw, and
 * callers must handle that.
 */
package com.renlelin.livestb.launcher.data

import com.renlelin.livestb.launcher.data.entitiy.Stream
import com.renlelin.livestb.launcher.util.LiveLog
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import java.util.LinkedList

object ChannelParser {
    private val tag = ChannelParser::class.java.simpleName

    private const val KEY_VERSION_1 = "v"

    private const val KEY_VERSION_2 = "version"

    private const val KEY_LOGO = "logo"

    private const val KEY_STREAM = "str"

    private const val KEY_CHANNEL_NO = "ch"

    private const val KEY_DESCRIPTION = "desc"

    private const val KEY_SIZE = "size"

    private const val KEY_LOGO_URI = "logoURI"

    private const val KEY_STREAM_URI = "srtURI"

    private const val KEY_DRM = "drm"

    private const val KEY_NAME = "name"

    private const val KEY_CHANNELS = "channels"

    private fun parseV1(root: JsonObject): List<Stream> {
        val channels = LinkedList<Stream>()

        // Both "servers.img" and "servers.stream" must be present, or this throws before any
        // channel is read.
        val imgBase = root["servers"].asJsonObject["img"].asString
        val streamBase = root["servers"].asJsonObject["stream"].asString

        val gson = Gson()
        val jsonChannels = root["data"]
        val list = gson.fromJson<List<Stream>>(
            jsonChannels, object : TypeToken<List<Stream>>() {}.type
        )

        // Relative URIs are prefixed with the matching server base
        for (c in list) {
            var s = c
            // The prefix test also accepts "https". For example, base "B" and uri "c1" become
            // "Bc1", while a uri starting with "http" stays unchanged.
            if (!s.uri.startsWith("http")) {
                s = s.copy(uri = streamBase + s.uri)
            }
            if (!s.posterUri.startsWith("http")) {
                s = s.copy(posterUri = imgBase + s.posterUri)
            }
            channels.add(s)
        }
        return channels
    }

    /**
     * Name, logo, str and ch are required for every channel. Desc, size, drm and the two base URIs
     * are optional.
     */
    private fun parseV2(root: JsonObject): List<Stream> {
        val channels = LinkedList<Stream>()

        val logoBase = root[KEY_LOGO_URI].asString
        val srtBase = root[KEY_STREAM_URI].asString
        val drm = root[KEY_DRM].asString

        val jsonChannels = root[KEY_CHANNELS].asJsonArray

        for (c in jsonChannels) {
            val ch = c.asJsonObject
            val name = ch[KEY_NAME].asString
            val logo = ch[KEY_LOGO].asString
            val srt = ch[KEY_STREAM].asString
            val number = ch[KEY_CHANNEL_NO].asInt
            val chLogoUri = ch[KEY_LOGO_URI]
            val chStreamUri = ch[KEY_STREAM_URI]

            val desc = ch[KEY_DESCRIPTION]?.asString
            // A missing size defaults to 1.
            val size = ch[KEY_SIZE]?.asInt ?: 1
            // A channel-level drm overrides the root drm.
            val chDrm = ch[KEY_DRM]?.asString ?: drm

            // A channel's own srtURI replaces the root base. With root base "A", channel base "B"
            // and str "s", the result is "Bs". Without a channel base it is "As".
            val uri = chStreamUri?.let {
                it.asString + srt
            } ?: srtBase + srt

            val logoUri = chLogoUri?.let {
                it.asString + logo
            } ?: logoBase + logo

            // The id is name and number joined, such as "News-5". Two channels with the same name
            // and number get the same id.
            val chId = "$name-$number"

            channels.add(Stream(chId, logoUri, name, desc, chDrm, uri, size, number))
        }
        return channels
    }

    fun parse(json: String): List<Stream> {
        LiveLog.debug(tag, "Parsing json")
        val root = JsonParser.parseString(json)

        var channels = emptyList<Stream>()

        if (root is JsonObject) {
            // The version key decides which format the document uses
            val version = when {
                // "v" is checked first, so a document with both keys uses its value. Any version
                // other than 1 or 2 leaves the result empty, and so does the 0 used when neither
                // key exists.
                root[KEY_VERSION_1] != null -> {
                    LiveLog.debug(tag, "Parsing with v1 parser")
                    root[KEY_VERSION_1].asInt
                }
                root[KEY_VERSION_2] != null -> {
                    LiveLog.debug(tag, "Parsing with v2 parser")
                    root[KEY_VERSION_2].asInt
                }
                else -> 0
            }

            when (version) {
                1 -> channels = parseV1(root)
                2 -> channels = parseV2(root)
            }

        } else {
            // A non-object root, such as a bare array of streams, bypasses the version logic.
            val type = object : TypeToken<List<Stream>>() {}.type
            channels = Gson().fromJson(json, type)
        }

        LiveLog.debug(tag, "Final channels $channels")
        return channels
    }
}
