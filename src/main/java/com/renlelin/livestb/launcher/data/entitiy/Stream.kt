/*
 * Describes a playable stream as Gson reads it, mapping JSON keys such as _id, image, title and
 * urlAndroid onto readable names. Equality and hashing are written by hand over six fields, with
 * hashCode kept in step with equals.
 */
package com.renlelin.livestb.launcher.data.entitiy

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class Stream(
    @field:SerializedName("_id") val id: String,
    @field:SerializedName("image") val posterUri: String,
    @field:SerializedName("title") val name: String,
    @field:SerializedName("desc") val description: String?,
    @field:SerializedName("drm") val drm: String?,
    @field:SerializedName("urlAndroid") val uri: String,
    @field:SerializedName("size") val size: Int? = 1,
    @field:SerializedName("no") val no: Int? = 0
){
    // size and no are not part of equality
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Rejects null and any object of another class before the cast below.
        if (javaClass != other?.javaClass) return false
        other as Stream
        if (id != other.id) return false
        if (posterUri != other.posterUri) return false
        if (name != other.name) return false
        if (description != other.description) return false
        if (drm != other.drm) return false
        return uri == other.uri
    }

    override fun hashCode(): Int {
        // Folds the fields in with factor 31, null fields counting as 0, so streams that differ
        // only in size or no hash alike.
        var result = id.hashCode()
        result = 31 * result + posterUri.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + (description?.hashCode() ?: 0)
        result = 31 * result + (drm?.hashCode() ?: 0)
        result = 31 * result + uri.hashCode()
        return result
    }
}
