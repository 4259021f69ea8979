/*
 * Sends the device to the home screen through a shell key event, then opens UpdatingActivity in a
 * fresh task with a work id passed as a string extra. backToHome can also be called on its own.
 */
package com.renlelin.livestb.launcher.util

import android.content.Context
import android.content.Intent
import com.renlelin.livestb.launcher.activities.UpdatingActivity
import com.topjohnwu.superuser.Shell
import java.util.UUID

class IntentUtils {
    companion object {
        val tag = this::class.java.simpleName
        fun openUpdating(context: Context, id: UUID) {
            LiveLog.debug(tag, "Opening updating activity")
            // Home is pressed before the activity starts.
            this.backToHome()
            val intent = Intent(context, UpdatingActivity::class.java).apply {
                this.putExtra("work_id", id.toString())
                // NEW_TASK lets a non-Activity context start the activity, and CLEAR_TASK drops
                // whatever was already in that task.
                this.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            }

            context.startActivity(intent)
        }

        fun backToHome() {
            LiveLog.debug(tag, "Sending user back home")
            // Key code 3 is Android's HOME key. exec() runs the command synchronously, and its
            // result is ignored.
            Shell.cmd("input keyevent 3")
                .exec()
        }
    }
}
