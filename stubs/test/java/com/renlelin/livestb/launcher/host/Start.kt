/*
 * The host's part of the start: runs the launcher in Robolectric as Android starts it, on this
 * machine only (surefire's default run leaves it out; it is run by name):
 *   mvn -q test -Dtest=Start
 *   mvn -q test -Dtest=Start -Dstart.activity=com.renlelin.livestb.launcher.WizardActivity
 * It installs the keystore stand-in, starts the box-management server stand-in on the loopback and
 * points the box at it (the internet probe at a listener here, SocketServers at the stand-in), gives
 * the box what Android gives it (its display's HDR capabilities, its default network, RemoteService
 * to bind), then launches the app by its MAIN/LAUNCHER intent (or the activity named) and each
 * activity the app starts in turn, letting the clock run while the screens wait. It prints each
 * activity reached with the texts its screen shows, and saves a PNG of the last screen under
 * target/start/. It stops when nothing has changed for a while.
 */
package com.renlelin.livestb.launcher.host

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.os.Looper
import android.view.Display
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.renlelin.livestb.launcher.RemoteService
import com.renlelin.livestb.launcher.socketio.SocketServers
import com.renlelin.livestb.launcher.util.NetworkUtil
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDisplay

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television")
class Start {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val stack = mutableListOf<ActivityController<Activity>>()
    private val toldNetwork = mutableSetOf<ConnectivityManager.NetworkCallback>()
    private var shown: List<String>? = null

    @Test
    fun start() {
        AndroidKeyStoreStandIn.install()
        val server = BoxServer.start()
        val internet = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        NetworkUtil.internetProbe = Pair(internet.inetAddress.hostAddress!!, internet.localPort)
        SocketServers.instance.changeActivationServer(server.url)
        SocketServers.instance.changeUpdateServer(server.url)
        shadowOf(ShadowDisplay.getDefaultDisplay())
            .setDisplayHdrCapabilities(Display.DEFAULT_DISPLAY, 1000f, 500f, 0.1f, Display.HdrCapabilities.HDR_TYPE_HDR10)
        val bind = Intent("LiveSTBRemoteService").setPackage(app.packageName)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, ComponentName(app, RemoteService::class.java),
            Robolectric.buildService(RemoteService::class.java, bind).create().get().onBind(bind))

        var next: Intent? = System.getProperty("start.activity")?.let { Intent().setClassName(app, it) }
            ?: app.packageManager.getLaunchIntentForPackage(app.packageName)
        var quiet = 0
        while (quiet++ < 100) {
            if (next?.component?.packageName != app.packageName) {
                next?.let { println("-> $it, not this app's") }
            } else {
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(next.component!!.className) as Class<Activity>
                stack.lastOrNull()?.takeIf { (it.get() as ComponentActivity).lifecycle.currentState == Lifecycle.State.RESUMED }
                    ?.pause()?.stop()
                stack += Robolectric.buildActivity(type, next).setup()
                println("-> ${type.simpleName}")
                shown = null
            }
            if (stack.isEmpty()) break
            repeat(10) {
                if (report()) quiet = 0
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            }
            Thread.sleep(50)
            networkUp()
            next = shadowOf(app).nextStartedActivity
            val top = stack.last()
            stack.filter { it.get().isFinishing }.forEach {
                println("   ${it.get().javaClass.simpleName} finishes")
                if (stack.size == 1 && next == null) save(it.get())
                it.pause().stop().destroy()
                stack -= it
            }
            if (stack.isEmpty()) {
                if (next == null) break else continue
            }
            if (stack.last() !== top && next == null) {
                stack.last().restart().resume()
                println("<- ${stack.last().get().javaClass.simpleName}")
                shown = null
            }
            if (report() || next != null) quiet = 0
        }
        stack.lastOrNull()?.get()?.let { save(it) }
        server.stop()
        internet.close()
    }

    /** Prints what the top screen shows when it changed; true if it did. */
    private fun report(): Boolean {
        val texts = texts(stack.last().get())
        if (texts == shown) return false
        println("   shows: ${texts.joinToString(" | ").ifEmpty { "(no text)" }}")
        shown = texts
        return true
    }

    /** The box's default network is up: Android tells each callback registered for it. */
    private fun networkUp() {
        val connectivityManager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Robolectric's ConnectivityManager keeps registered callbacks without calling them, while
        // Android calls onAvailable when the network is up. Here each callback is told once, on
        // the loop turn after it registered.
        shadowOf(connectivityManager).networkCallbacks.filter { toldNetwork.add(it) }
            .forEach { it.onAvailable(connectivityManager.activeNetwork!!) }
    }

    private fun save(activity: Activity) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val out = File("target/start/${activity.javaClass.simpleName}.png")
        out.parentFile!!.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("   saved ${out.path}")
    }

    private fun texts(activity: Activity): List<String> =
        composeViews(activity.window.decorView).flatMap { view ->
            all((view.getChildAt(0) as ViewRootForTest).semanticsOwner.unmergedRootSemanticsNode)
        }.flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
            .filter { it.isNotBlank() }

    private fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }

    private fun composeViews(v: View): List<ComposeView> = when (v) {
        is ComposeView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { composeViews(v.getChildAt(it)) }
        else -> emptyList()
    }
}
