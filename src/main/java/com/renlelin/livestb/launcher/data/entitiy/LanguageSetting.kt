/*
 * Describes a selectable language by key, language, country and display name.
 */
package com.renlelin.livestb.launcher.data.entitiy

data class LanguageSetting(
    val key: String,
    val lang: String,
    val country: String,
    val name: String
){
    override fun toString(): String {
        return "LanguageSetting(lang='$lang', country=$country, name='$name')"
    }
}
