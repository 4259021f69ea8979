/*
 * Runs FirmwareUpdateWorker, SystemAppUpdateWorker, WhiteLabelUpdateWorker and FirmwareChecker
 * against a local MockWebServer. The server answers every path with the same bytes, except paths
 * starting with /missing, which get 404. Firmware JSON is built from valid defaults: a SHA-1
 * checksum of those bytes and an RSA signature over the checksum text, made with a test key from
 * resources. Each test breaks exactly one of these values. The shell commands the workers issue
 * collect in Shell.commands, which is cleared before each test, so the assertions see exactly what
 * would have run on the box.
 */
package com.renlelin.livestb.launcher.process

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import com.renlelin.livestb.launcher.activities.UpdatingActivity
import com.renlelin.livestb.launcher.host.AndroidKeyStoreStandIn
import com.renlelin.livestb.launcher.util.Store
import com.topjohnwu.superuser.Shell
import java.io.File
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateWorkersTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Every download except /missing returns these bytes, so sha1(apk) is the checksum a good
     * firmware must carry.
     */
    private val apk = "apk bytes".toByteArray()
    private val server = MockWebServer()

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        Shell.commands.clear()
        // Requests to /missing get 404, which the workers must report as a download error.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path!!.startsWith("/missing")) MockResponse().setResponseCode(404)
                else MockResponse().setBody(Buffer().write(apk))
        }
        server.start()
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Lowercase hex, two digits per byte, the same form the checksum field carries.
     */
    private fun sha1(bytes: ByteArray) = MessageDigest.getInstance("SHA-1").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * The resource holds base64 PKCS#8 text. The signature covers the UTF-8 bytes of the text and
     * is returned as base64.
     */
    private fun sign(text: String): String {
        val pk8 = javaClass.getResource("/keys/firmware_test_key.pk8")!!.readText().trim()
        val key = KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(pk8)))
        val signer = Signature.getInstance("SHA256withRSA")
        signer.initSign(key)
        signer.update(text.toByteArray(Charsets.UTF_8))
        return Base64.getEncoder().encodeToString(signer.sign())
    }

    /**
     * By default the signature covers the real checksum, so everything is valid. Passing signed or
     * checksum on its own breaks just that one check. Each call names its own file, which is also
     * the name the download gets in the cache directory.
     */
    private fun firmware(file: String, version: String = "1.0.0", checksum: String = sha1(apk), signed: String = checksum) =
        """{"id":"player","name":"Player","version":"$version","url":"${server.url("/$file")}",
           "checksum":"$checksum","signature":"${sign(signed)}","package":"com.renlelin.livestb"}"""

    /**
     * Builds the worker with a single input entry and blocks until startWork gives its result.
     */
    private inline fun <reified W : ListenableWorker> run(key: String, json: String) = runBlocking {
        TestListenableWorkerBuilder<W>(context).setInputData(workDataOf(key to json)).build().startWork().get()
    }

    /**
     * Gives the error code in the result's output, or null when the result sets none.
     */
    private fun error(result: ListenableWorker.Result) = result.outputData.getString(ProcessConstants.OUTPUT_DATA_ERROR)

    @Test
    fun goodFirmwareIsInstalledAndTheUpdatingScreenOpened() {
        val result = run<FirmwareUpdateWorker>(ProcessConstants.KEY_FIRMWARE_INFO, firmware("player-1.apk"))

        assertTrue(result is ListenableWorker.Result.Success)
        assertEquals("player", result.outputData.getString(ProcessConstants.KEY_APP_ID))
        assertEquals("com.renlelin.livestb", result.outputData.getString(ProcessConstants.KEY_APP_PACKAGE))
        val path = File(context.cacheDir, "player-1.apk").path
        // The key event is sent before the install, and the path is quoted.
        assertEquals(listOf("input keyevent 3", "pm install -r '$path'"), Shell.commands)
        // The application context must be cast to Application before Robolectric can report the
        // activities it started.
        val started = shadowOf(context as android.app.Application).nextStartedActivity
        assertEquals(UpdatingActivity::class.java.name, started.component!!.className)
    }

    @Test
    fun failedChecksEndInTheirErrorsWithoutInstalling() {
        val key = ProcessConstants.KEY_FIRMWARE_INFO
        // Missing download, wrong checksum and signature over other text each stop the update with
        // their own error code.
        assertEquals("DOWNLOAD_ERROR", error(run<FirmwareUpdateWorker>(key, firmware("missing.apk"))))
        assertEquals("INVALID_CHECKSUM", error(run<FirmwareUpdateWorker>(key, firmware("a.apk", checksum = sha1("other".toByteArray())))))
        assertEquals("INVALID_SIGNATURE", error(run<FirmwareUpdateWorker>(key, firmware("b.apk", signed = "other"))))
        // None of the three failures reached the shell, so nothing was installed.
        assertTrue(Shell.commands.isEmpty())

        // The installed 1.2.0 becomes the version the next updates are compared against. Its own
        // commands are cleared so the next assertion sees only later ones.
        run<FirmwareUpdateWorker>(key, firmware("c.apk", version = "1.2.0"))
        Shell.commands.clear()
        assertEquals("INVALID_VERSION", error(run<FirmwareUpdateWorker>(key, firmware("d.apk", version = "1.1.9"))))
        // The system app worker also rejects an equal version, not just an older one.
        assertEquals("INVALID_VERSION", error(run<SystemAppUpdateWorker>(key, firmware("e.apk", version = "1.2.0"))))
        assertTrue(Shell.commands.isEmpty())
    }

    @Test
    fun checkerTakesOnlyANewerVersionUnlessForced() {
        run<FirmwareUpdateWorker>(ProcessConstants.KEY_FIRMWARE_INFO, firmware("f.apk", version = "1.2.0"))
        // Parts are compared as numbers, not as text: 1.10.0 is newer than 1.2.0 even though
        // "1.10.0" sorts before "1.2.0" as a string.
        assertFalse(FirmwareChecker(firmware("g.apk", version = "1.2.0")).isValidVersion())
        assertTrue(FirmwareChecker(firmware("g.apk", version = "1.10.0")).isValidVersion())
        // With forceVersion true, even the older 1.1.0 is accepted.
        assertTrue(FirmwareChecker(firmware("g.apk", version = "1.1.0").replace("}", ",\"forceVersion\":true}")).isValidVersion())
    }

    @Test
    fun systemAppIsCopiedIntoPrivAppOnARemountedSystem() {
        // A system app is remounted, copied into /system/priv-app under its name "Player", and
        // /system is mounted read-only again, in that order.
        val result = run<SystemAppUpdateWorker>(ProcessConstants.KEY_FIRMWARE_INFO, firmware("player-sys.apk"))

        assertEquals("player", result.outputData.getString(ProcessConstants.KEY_APP_ID))
        val path = File(context.cacheDir, "player-sys.apk").path
        assertEquals(
            listOf("remount", "cp '$path' '/system/priv-app/Player'", "mount -o ro,remount /system"),
            Shell.commands
        )
    }

    @Test
    fun whiteLabelWorkerStoresTheDownloadedScreenSaver() {
        // The screen saver URL points at the mock server, which serves the apk bytes for it.
        val json = """{"name":"MSO","version":3,"logo":"","support":"","screenSaver":"${server.url("/saver.mp4")}",
            "introVideo":"","disclaimerLines":[]}"""
        val result = run<WhiteLabelUpdateWorker>(ProcessConstants.KEY_WHITE_LABEL, json)

        assertTrue(result is ListenableWorker.Result.Success)
        val saved = Store.load(Store.Key.SCREEN_SAVER)!!
        // The file is named after the white label's version: version 3 gives saver-3.mp4 in the
        // data directory.
        assertEquals(File(context.dataDir, "saver-3.mp4").absolutePath, saved)
        assertEquals("apk bytes", File(saved).readText())
    }
}
