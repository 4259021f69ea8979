/*
 * Default Material 3 typography with no styles overridden, used by the theme.
 */
package com.renlelin.livestb.launcher.ui.theme

import androidx.compose.material3.Typography

val typography = Typography()
