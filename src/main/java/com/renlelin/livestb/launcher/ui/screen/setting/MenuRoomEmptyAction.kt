/*
 * Stores a lambda that accepts nothing and performs no action.
 */
package com.renlelin.livestb.launcher.ui.screen.setting

internal val MenuRoomEmptyAction = {}
