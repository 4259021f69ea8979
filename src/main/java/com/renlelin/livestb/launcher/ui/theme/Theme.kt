package com.renlelin.livestb.launcher.ui.theme

import android.app.Activity
import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import h.p0_2
import h1.u_2
import m0.g0_2
import m0.p_2
import m0.r_2
import n0.b_2
import o0.v_2
import q3.i2_2
import q3.j2_2

private val DarkColorScheme = p_2(
    Purple80,
    b_2.i,
    b_2.r,
    b_2.j,
    b_2.e,
    PurpleGrey80,
    b_2.k,
    b_2.t,
    b_2.l,
    Pink80,
    b_2.n,
    b_2.D,
    b_2.o,
    b_2.a,
    u_2.b,
    b_2.u,
    u_2.b,
    b_2.C,
    b_2.m,
    Purple80,
    b_2.f,
    b_2.d,
    b_2.b,
    b_2.g,
    b_2.c,
    b_2.h,
    b_2.p,
    b_2.q,
    b_2.s,
    b_2.v,
    b_2.B,
    b_2.w,
    b_2.x,
    b_2.y,
    b_2.z,
    b_2.A
)

/**
 * Only primary, secondary and tertiary are given; every other role keeps its default.
 */
private val LightColorScheme = r_2.d(
    primary = Purple40,
    secondary = PurpleGrey40,
    tertiary = Pink40
)

@Composable
fun LiveSTBLauncherTheme(
    darkTheme: Boolean = true,
    dynamicColor: Boolean = true,
    content: @Composable () -> Unit
) {
    // The darkTheme and dynamicColor parameters do not pick the scheme; the dark scheme is always
    // used.
    val colorScheme = DarkColorScheme
    val view = LocalView.current
    // Skipped in edit mode, where the view's context is not an Activity and the cast below would
    // fail.
    if (!view.isInEditMode) {
        v_2.f {
            val window = (view.context as Activity).window
            window.statusBarColor = colorScheme.a.toArgb()
            p0_2(view)
            // status bar appearance follows darkTheme
            val template = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                q3.j2_2(window)
            } else {
                q3.i2_2(window)
            }
            template.f(darkTheme)
        }
    }

    g0_2.a(
        colorScheme = colorScheme,
        typography = typography,
        content = content
    )
}
