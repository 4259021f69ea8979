package com.renlelin.livestb.launcher

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** What a started activity's Compose screen shows, read from its semantics tree. */

fun findComposeView(v: View): ComposeView? = when (v) {
    is ComposeView -> v
    is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findComposeView(v.getChildAt(it)) }
    else -> null
}

/**
 * The first child of the ComposeView is its root view. Throws if the activity shows no
 * ComposeView.
 */
fun viewRoot(activity: Activity) = findComposeView(activity.window.decorView)!!.getChildAt(0) as ViewRootForTest

/**
 * Depth first, each node before its children.
 */
fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }

/**
 * Unmerged, so each Text node counts alone. A node may hold several texts, or none.
 */
fun texts(activity: Activity): List<String> =
    all(viewRoot(activity).semanticsOwner.unmergedRootSemanticsNode)
        .flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

/** Runs the main looper 100 ms on. */
fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

/** Lets the clock and the app's own threads run until done, failing with what the screen shows. */
fun poll(activity: Activity, tries: Int = 200, done: () -> Boolean) {
    // Each try moves the looper 100 ms and sleeps 50 ms of real time for other threads. The
    // default 200 tries give up to 20 s of looper time and 10 s of sleep.
    repeat(tries) {
        settle()
        if (done()) return
        Thread.sleep(50)
    }
    throw AssertionError("not reached; texts were ${texts(activity)}")
}
