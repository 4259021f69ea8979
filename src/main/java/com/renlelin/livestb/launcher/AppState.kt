/*
 * Six named launcher states; the enum carries no data or behaviour.
 */
package com.renlelin.livestb.launcher

enum class AppState {
    Idle,
    NoBaptize,
    NoActivation,
    NoSetup,
    NoConnection,
    LaunchPlayer
}
