/*
 * Holds two string settings, one for network and one for language.
 */
package com.renlelin.livestb.launcher.data.entitiy

data class CustomHtmlScreen(val networkSettings: String, val languageSettings: String)
