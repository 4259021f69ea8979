/*
 * Placeholder for the app's own MainActivity (MainActivity.kt), which joins the build only with the
 * main gate: until then FirmwareUpdateProcessor.scheduleRestart can name the activity it restarts.
 * Delete this file when MainActivity.kt leaves excluded.sources.
 */
package com.renlelin.livestb.launcher

import androidx.activity.ComponentActivity

class MainActivity : ComponentActivity()
