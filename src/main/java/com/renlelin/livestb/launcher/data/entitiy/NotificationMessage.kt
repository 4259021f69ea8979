/*
 * Carries a notification's title, message, link, image and auto-hide delay in milliseconds, and
 * converts it to and from a JSON object with those five keys. fromJson is an instance member, so
 * reading needs an existing instance; it returns a new object and leaves the receiver unchanged.
 */
package com.renlelin.livestb.launcher.data.entitiy

import org.json.JSONObject

data class NotificationMessage(
    val title: String,
    val message: String,
    val link: String,
    val image: String,
    val autoHideTimeMS: Long
){
    // Reads a JSON object such as toJson writes; a missing key throws.
    fun fromJson(json: String): NotificationMessage{
        val part = JSONObject(json)
        val title = part.getString("title")
        val message = part.getString("message")
        val link = part.getString("link")
        val image = part.getString("image")
        val autoHideTimeMS = part.getLong("autoHideTimeMS")
        return NotificationMessage(title, message, link, image, autoHideTimeMS)
    }

    fun toJson(): String{
        // Strings go inside quotes and the delay goes in bare, matching the getString and getLong
        // reads in fromJson.
        return """{"title":"$title","message":"$message","link":"$link","image":"$image","autoHideTimeMS":$autoHideTimeMS}"""
    }

    override fun toString(): String {
        return "NotificationMessage(title='$title', message='$message', link='$link', image='$image', autoHideTimeMS=$autoHideTimeMS)"
    }
}
