package com.renlelin.livestb.launcher

import com.renlelin.livestb.launcher.data.entitiy.LanguageSetting

/**
 * rooms pairs by index with R.array.label_rooms, and avatars with avatarNames. A change to one
 * list needs the same change to its partner, or every later entry is shown with the wrong label or
 * name.
 */
object AppConstants {
    /**
     * Root shell commands run at start-up: they make this app the box's home screen.
     */
    val STARTUP_COMMANDS = listOf(
        "cmd package set-home-activity com.renlelin.livestb.launcher/.MainActivity"
    )

    /**
     * key is the locale tag written to the system's system_locales setting.
     */
    val languages = listOf(
        LanguageSetting("en-US", "en", "US", "English (United States)"),
        LanguageSetting("es-ES", "es", "ES", "Español (España)"),
        LanguageSetting("fr-FR", "fr", "FR", "Français (France)")
    )

    /**
     * Stored in WizardData.room; R.array.label_rooms holds their labels in the same order.
     */
    val rooms = listOf("living_room", "bedroom", "kids_room", "kitchen")

    /**
     * Avatar drawables; avatarNames holds the name stored in WizardData.avatar at the same index.
     */
    val avatars = listOf(
        R.drawable.avatar_1,
        R.drawable.avatar_2,
        R.drawable.avatar_3,
        R.drawable.avatar_4,
        R.drawable.avatar_5
    )

    val avatarNames = listOf("avatar_1", "avatar_2", "avatar_3", "avatar_4", "avatar_5")
}
