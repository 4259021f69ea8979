/*
 * Three update-status flags, all false by default, held in one value.
 */
package com.renlelin.livestb.launcher.data

data class WorkerState(
    val isUpdating: Boolean = false,
    val isUpdated: Boolean = false,
    val isUpdateError: Boolean = false,
)
