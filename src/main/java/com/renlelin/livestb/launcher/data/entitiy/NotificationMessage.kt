package com.renlelin.livestb.launcher.data.entitiy

data class NotificationMessage(
    val title: String,
    val message: String,
    val link: String,
    val image: String,
    val autoHideTimeMS: Long
){
    // Splits on "," and ":" into key/value pairs; quotes are stripped from the string values only
    fun fromJson(json: String): NotificationMessage{
        // Any value holding a comma or colon breaks the split; a piece without a colon throws on
        // it[1], and a duplicate key keeps the last value.
        val part = json.split(",").map { it.split(":") }.map { Pair(it[0], it[1]) }.toMap()
        val title = part["title"]!!.replace("\"", "")
        val message = part["message"]!!.replace("\"", "")
        val link = part["link"]!!.replace("\"", "")
        val image = part["image"]!!.replace("\"", "")
        // A missing key throws here; no quote stripping, so the number must be bare.
        val autoHideTimeMS = part["autoHideTimeMS"]!!.toLong()
        return NotificationMessage(title, message, link, image, autoHideTimeMS)
    }

    fun toJson(): String{
        // Values are inserted unescaped, so a quote in any field yields text fromJson cannot read
        // back.
        return """{"title":"$title","message":"$message","link":"$link","image":"$image","autoHideTimeMS":$autoHideTimeMS}"""
    }

    override fun toString(): String {
        return "NotificationMessage(title='$title', message='$message', link='$link', image='$image', autoHideTimeMS=$autoHideTimeMS)"
    }
}
