/*
 * Process-wide singleton that holds the channel list and favorites in memory, backed by Store.
 * Channels come either from server JSON through ChannelParser or from the stored cache. Favorites
 * come from JSON or the cache, and syncFavorites then reconciles them with the current channels.
 * Channel reads and writes take the instance lock. Favorite updates are persisted and then pushed
 * to registered listeners with the raw JSON.
 */
package com.renlelin.livestb.launcher.data

import com.renlelin.livestb.launcher.data.entitiy.Stream
import com.renlelin.livestb.launcher.data.entitiy.WhiteLabel
import com.renlelin.livestb.launcher.util.LiveLog
import com.renlelin.livestb.launcher.util.Store
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class StreamRepository private constructor(){
    companion object {
        val instance: StreamRepository by lazy {
            StreamRepository()
        }
    }

    private val tag = StreamRepository::class.java.simpleName

    private var _channels = emptyList<Stream>()

    private var _favorites = emptyList<Stream>()

    private var updateAt = System.currentTimeMillis()

    private val listeners = ArrayList<Listener>()

    /**
     * Drops favorites that are not found in the channel list, using Stream's equals. When a kept
     * favorite's posterUri differs from the channel's, the favorite takes that channel's
     * posterUri, description and size. For example, logo "a.png" against "b.png" refreshes all
     * three fields, but if the logos match, description and size changes are ignored.
     */
    private fun syncFavorites() {
        LiveLog.debug(tag, "Syncing favorites with channels")
        synchronized(this) {
            _favorites = _favorites.filter {
                _channels.contains(it)
            }.map {
                val idx = _channels.indexOf(it)
                val updated = _channels[idx]
                var favorite = it

                if (favorite.posterUri != updated.posterUri) {
                    LiveLog.debug(tag,"Updating logo from ${favorite.posterUri} to ${updated.posterUri}")
                    favorite = favorite.copy(posterUri = updated.posterUri, description = updated.description, size = updated.size)
                }

                favorite
            }
        }
    }

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun loadChannels(): List<Stream> {
        synchronized(this) {
            // Returns the current list reference. A later update replaces that list rather than
            // modifying it.
            return _channels
        }
    }

    fun loadConfiguration(): WhiteLabel? {
        return try {
            val whiteLabelJson = Store.load(Store.Key.WHITE_LABEL)
            Gson().fromJson(whiteLabelJson, WhiteLabel::class.java)
        } catch (e:Exception){
            LiveLog.error(tag, "Unable to load white label from store", e)
            null
        }
    }

    /**
     * Re-reads the store on every call. Any failure yields an empty list, and no exception reaches
     * the caller.
     */
    fun loadFavorites(): List<Stream> {
        try {
            loadSavedFavorites()
            return _favorites
        } catch (e: Exception) {
            LiveLog.error(tag, "Unable to save favorites from store", e)
        }
        return emptyList()
    }

    fun loadSavedChannels() {
        val json = Store.load(Store.Key.CHANNELS)
        // With nothing stored, the in-memory channels and favorites stay as they were.
        if (json != null) {
            synchronized(this) {
                _channels = Gson().fromJson<List<Stream>>(
                    json,
                    object : TypeToken<List<Stream>>() {}.type
                )
            }
            syncFavorites()
        }
    }

    fun loadSavedFavorites() {
        val json = Store.load(Store.Key.FAVORITES)
        if (json != null) {
            val streams = Gson().fromJson<List<Stream>>(json, object : TypeToken<List<Stream>>() {}.type)
            _favorites = streams
            syncFavorites()
        }
    }

    fun updateChannels(json: String): Boolean {
        return try {
            LiveLog.debug(tag, "Updating channel from server")
            val channels = ChannelParser.parse(json)
            synchronized(this) {
                // An empty parse result clears the channels without saving, so the stored cache
                // keeps the previous list. Favorites are not resynced in that case. The call still
                // returns true.
                if (channels.isNotEmpty()) {
                    _channels = channels
                    syncFavorites()
                    Store.save(Store.Key.CHANNELS, Gson().toJson(_channels))
                } else {
                    _channels = emptyList()
                }
            }
            updateAt = System.currentTimeMillis()
            true
        } catch (e: Exception) {
            LiveLog.error(tag, "Unable to save channels from $json", e)
            false
        }
    }

    fun updateFavorites(json: String): Boolean {
        try {
            _favorites =
                Gson().fromJson(json, object : TypeToken<List<Stream>>() {}.type)
            // Syncing before saving means the stored list holds only favorites present in the
            // current channels.
            syncFavorites()
            Store.save(Store.Key.FAVORITES, Gson().toJson(_favorites))

            // Listeners receive the incoming JSON, not the synced list. If any earlier step
            // throws, no listener is called.
            for (l in listeners) {
                l.onFavoritesUpdated(json)
            }

            return true
        } catch (e: Exception) {
            LiveLog.error(tag, "Unable to save favorites from $json", e)
        }
        return false
    }

    interface Listener {
        fun onFavoritesUpdated(json: String)
    }
}
