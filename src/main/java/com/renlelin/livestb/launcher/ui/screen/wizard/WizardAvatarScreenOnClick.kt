/*
 * Provides a shared click handler whose invocation does nothing at all.
 */
package com.renlelin.livestb.launcher.ui.screen.wizard

internal object WizardAvatarScreenOnClick : () -> Unit {
    override fun invoke() { }
}
