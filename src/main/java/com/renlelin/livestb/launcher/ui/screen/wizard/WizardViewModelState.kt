/*
 * Holds the wizard's connection, loading and language-update flags, each false by default.
 */
package com.renlelin.livestb.launcher.ui.screen.wizard

data class WizardViewModelState(
    val isConnected: Boolean = false,
    val isLoading: Boolean = false,
    val updatingLanguage: Boolean = false,
)
