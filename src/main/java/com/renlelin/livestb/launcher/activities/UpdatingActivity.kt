/*
 * Shows a blocking update screen while a WorkManager job runs and closes itself when that job
 * ends. The job is named by the work_id extra, parsed as a UUID and observed through WorkManager's
 * LiveData. That LiveData is tied to the composition's lifecycle owner, so delivery stops once
 * that owner is destroyed. Each emission rewrites a local DashboardScreenState, and a finished
 * work state finishes the activity. The visible content is a fixed AppUpdate layout whose title
 * alpha pulses from a repeating one-second animation.
 */
package com.renlelin.livestb.launcher.activities

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.work.WorkManager
import com.renlelin.livestb.launcher.R
import com.renlelin.livestb.launcher.data.entitiy.WhiteLabel
import com.renlelin.livestb.launcher.ui.common.AppUpdate
import com.renlelin.livestb.launcher.ui.screen.DashboardScreenState
import com.renlelin.livestb.launcher.ui.theme.LiveSTBLauncherTheme
import com.renlelin.livestb.launcher.util.LiveLog
import java.util.UUID

class UpdatingActivity : ComponentActivity() {

    val tag: String = "UpdatingActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        setContent {
            LiveSTBLauncherTheme {
                val workManager = WorkManager.getInstance(applicationContext)
                val lifecycleOwner = LocalLifecycleOwner.current

                var state by remember { mutableStateOf(DashboardScreenState()) }

                // Keyed on the constant true, so the effect starts once, when the content first
                // enters composition, and the observer is registered a single time. With no extras
                // or no work_id nothing is observed and the screen stays up. A work_id that is not
                // a valid UUID string makes UUID.fromString throw IllegalArgumentException inside
                // this effect.
                LaunchedEffect(true) {
                    intent.extras?.let { extras ->

                        extras.getString("work_id")?.let { id ->
                            workManager.getWorkInfoByIdLiveData(UUID.fromString(id))
                                .observe(lifecycleOwner) { workInfo ->
                                    // the second flag keeps its current value
                                    state = state.copy(true, state.isLoaded, false, false)
                                    // The screen closes once the work has ended: SUCCEEDED, FAILED
                                    // or CANCELLED.
                                    if (workInfo?.state?.isFinished == true) {
                                        LiveLog.debug(tag, "Work reports ${workInfo.state} ..")
                                        LiveLog.debug(tag, "Here is workInfo $workInfo")
                                        finish()

                                        // finish() returns straight away and the activity is torn
                                        // down later, so this assignment still runs. The four
                                        // flags then read false, true, true, false.
                                        state = state.copy(false, true, true, false)
                                    } else {
                                        LiveLog.debug(tag, "Work reports ${workInfo?.state} ..")
                                        // A null workInfo, which this LiveData delivers while no
                                        // work with that id exists, also lands here and keeps the
                                        // screen open.
                                        state = state.copy(true, false, false, false)
                                    }
                                }
                        }
                    }
                }

                val infiniteTransition = rememberInfiniteTransition()
                // With infiniteRepeatable's default restart mode, the value climbs from 0 to 1
                // over 1000 ms and then jumps back to 0. The title therefore blinks in once a
                // second rather than fading back out.
                val alpha by infiniteTransition.animateFloat(
                    initialValue = 0f,
                    targetValue = 1f,
                    animationSpec = infiniteRepeatable(animation = tween(1000))
                )

                // The title fades in with the animation's alpha on every frame.
                AppUpdate(
                    whiteLabel = WhiteLabel.load(),
                    title = stringResource(R.string.updating_your_box),
                    subTitle = stringResource(R.string.label_dont_turn_off_your_box),
                    titleColor = Color.White.copy(alpha = alpha),
                )
            }
        }
    }
}
