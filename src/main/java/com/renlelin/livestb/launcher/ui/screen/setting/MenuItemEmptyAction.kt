/*
 * A no-argument lambda whose body is empty, so calling it does nothing.
 */
package com.renlelin.livestb.launcher.ui.screen.setting

internal val MenuItemEmptyAction = {}
