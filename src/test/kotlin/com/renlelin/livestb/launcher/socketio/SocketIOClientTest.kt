/*
 * Starts a local BoxServer as the update server, connects a LauncherViewModel to it, and has the
 * server push each kind of message. Each test then checks what the launcher stored, enqueued or
 * switched to. Messages are handled off the test thread, so every test polls with await until the
 * effect shows. Store, WorkManager and the server are set up fresh before each test. Afterwards
 * the view model disconnects before the server stops.
 */
package com.renlelin.livestb.launcher.socketio

import android.content.Context
import android.view.Display
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.gson.Gson
import com.renlelin.livestb.launcher.data.LauncherViewModel
import com.renlelin.livestb.launcher.data.StreamRepository
import com.renlelin.livestb.launcher.data.entitiy.Firmware
import com.renlelin.livestb.launcher.data.entitiy.Stream
import com.renlelin.livestb.launcher.data.entitiy.WhiteLabel
import com.renlelin.livestb.launcher.host.AndroidKeyStoreStandIn
import com.renlelin.livestb.launcher.host.BoxServer
import com.renlelin.livestb.launcher.process.FirmwareUpdateWorker
import com.renlelin.livestb.launcher.process.SystemAppUpdateWorker
import com.renlelin.livestb.launcher.util.Store
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplay
import java.io.File
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class SocketIOClientTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var server: BoxServer
    private lateinit var viewModel: LauncherViewModel

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        Store.init(context)
        shadowOf(ShadowDisplay.getDefaultDisplay())
            .setDisplayHdrCapabilities(Display.DEFAULT_DISPLAY, 500f, 500f, 0f, Display.HdrCapabilities.HDR_TYPE_HDR10)
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        server = BoxServer.start()
        SocketServers.instance.changeUpdateServer(server.url)
        viewModel = LauncherViewModel(context, StreamRepository.instance)
        viewModel.connect()
    }

    @After
    fun tearDown() {
        viewModel.disconnect()
        server.stop()
    }

    /**
     * Checks the condition every 50 ms and throws IllegalStateException "timed out" after 20
     * seconds.
     */
    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(50)
        }
    }

    /**
     * Only the screen saver varies; version is 2 and the remaining fields are empty or null.
     */
    private fun whiteLabel(screenSaver: String) =
        WhiteLabel("Brand", 2, "", "", screenSaver, "", null, null, emptyList())

    @Test
    fun whiteLabelIsStored() {
        val json = Gson().toJson(whiteLabel(""))
        server.sendWhiteLabel(json)
        await { viewModel.whiteLabel.value?.name == "Brand" }
        // The stored text must equal Gson's own serialization exactly, field order included.
        assertEquals(json, Store.load("KEY_WHITE_LABEL"))
        assertTrue(SocketServers.instance.isConnected())
    }

    @Test
    fun channelsAndFavoritesAreParsedAndStored() {
        server.sendChannels(
            """{"version":2,"logoURI":"http://img/","srtURI":"http://live/","drm":"none",
               "channels":[{"name":"News","logo":"n.png","str":"news","ch":1},
                           {"name":"Sport","logo":"s.png","str":"sport","ch":2}]}"""
        )
        // This is what version 2 parsing makes of the first channel: "News" with ch 1 gives id
        // "News-1", and "news" gets the srtURI prefix.
        val news = Stream("News-1", "http://img/n.png", "News", null, "none", "http://live/news", 1, 1)
        server.sendFavorites(Gson().toJson(listOf(news)))
        // Only the favorites are awaited. The test relies on the channels, sent first, being
        // stored by the time the favorites are.
        await { Store.load("KEY_FAVORITES") != null }
        assertEquals(listOf("News-1", "Sport-2"), StreamRepository.instance.loadChannels().map { it.id })
        // The stored channels are the Gson form of the parsed list.
        assertEquals(Gson().toJson(StreamRepository.instance.loadChannels()), Store.load("KEY_CHANNELS"))
        assertEquals(listOf(news), StreamRepository.instance.loadFavorites())
    }

    @Test
    fun firmwareEnqueuesTheWorkerForItsKind() {
        // The two firmwares differ only in isSystemApp, which decides the worker class.
        fun firmware(isSystemApp: Boolean) = Gson().toJson(
            Firmware("app", "App", "1.0.1", "${server.url}/files/app.apk", "", null, "", "com.example.app",
                forceUpdate = false, schedule = "03:00:00", isSystemApp = isSystemApp)
        )
        // Fails with a NullPointerException if the id or its WorkInfo is null.
        fun enqueued(id: UUID?): WorkInfo = WorkManager.getInstance(context).getWorkInfoById(id!!).get()!!

        server.sendFirmware(firmware(isSystemApp = true))
        await { viewModel.workId.value != null }
        val system = enqueued(viewModel.workId.value)
        // WorkManager tags each request with its worker's class name, so the tag shows which
        // worker was chosen.
        assertTrue(SystemAppUpdateWorker::class.java.name in system.tags)
        // The work is enqueued but has not run.
        assertEquals(WorkInfo.State.ENQUEUED, system.state)

        server.sendFirmware(firmware(isSystemApp = false))
        // Waits for a new work id, since the first stays in workId until the second message is
        // handled.
        await { viewModel.workId.value != system.id }
        assertTrue(FirmwareUpdateWorker::class.java.name in enqueued(viewModel.workId.value).tags)
    }

    @Test
    fun whiteLabelUpdateDownloadsTheScreenSaver() {
        val video = byteArrayOf(1, 2, 3)
        // serveFile returns the URL under which the server gives these three bytes.
        server.sendWhiteLabelUpdate(Gson().toJson(whiteLabel(server.serveFile("saver.mp4", video))))
        await { Store.load("KEY_SCREEN_SAVER") != null }
        // The stored value is a path to the downloaded file, whose bytes must match exactly.
        assertArrayEquals(video, File(Store.load("KEY_SCREEN_SAVER")!!).readBytes())
    }

    @Test
    fun serverChangesAreApplied() {
        val sameServerByName = server.url.replace("127.0.0.1", "localhost")
        server.changeActivationServer(sameServerByName)
        server.changeUpdateServer(sameServerByName)
        // The update server is awaited first; the activation server is then checked too.
        await { SocketServers.instance.updateServer == sameServerByName }
        assertEquals(sameServerByName, SocketServers.instance.activationServer)
    }
}
