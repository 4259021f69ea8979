package com.renlelin.livestb.launcher.activities

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.os.Looper
import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.renlelin.livestb.launcher.AppConstants
import com.renlelin.livestb.launcher.R
import com.renlelin.livestb.launcher.all
import com.renlelin.livestb.launcher.data.entitiy.WizardData
import com.renlelin.livestb.launcher.util.Store
import com.renlelin.livestb.launcher.viewRoot
import com.topjohnwu.superuser.Shell
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class ChoiceActivitiesTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Before
    fun setUp() {
        // Every screen reads the stored wizard data, so a completed wizard is stored before each
        // test.
        storeCompletedWizard(context)
        Shell.commands.clear()
    }

    @After
    fun tearDown() = destroyStarted()

    /**
     * Starts the screen and waits out the pause in which it takes no keys: its frames run on the
     * looper's clock, its coroutine delay on real time, so both are let pass.
     */
    private fun <T : Activity> open(screen: Class<T>): Activity {
        val activity = startActivity(Robolectric.buildActivity(screen))
        // 12 × 100 ms lets 1.2 s pass both in real time and on the looper clock, past the
        // one-second key pause.
        repeat(12) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        return activity
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun choicesMadeWithTheKeysAreStored() {
        val language = open(LanguageSettingActivity::class.java)
        language.press(KeyEvent.KEYCODE_DPAD_DOWN)
        language.press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(language.isFinishing)
        assertEquals(AppConstants.languages[1], WizardData.load().language)
        assertTrue(Shell.commands.last().endsWith("value:s:${AppConstants.languages[1].key}"))

        val room = open(RoomActivity::class.java)
        // The room images can't be had here, so by now each has failed: the focused card shows the
        // placeholder in its place.
        val card = all(viewRoot(room).semanticsOwner.unmergedRootSemanticsNode)
            .first { it.config.getOrNull(SemanticsProperties.Focused) == true }.boundsInRoot.center
        // Drawing the decor view gives real pixels only under GraphicsMode NATIVE.
        val screen = Bitmap.createBitmap(room.window.decorView.width, room.window.decorView.height, Bitmap.Config.ARGB_8888)
        room.window.decorView.draw(Canvas(screen))
        val placeholder = BitmapFactory.decodeResource(context.resources, R.drawable.room_place_holder)
        // The centre pixel of the placeholder must equal the pixel at the card's centre.
        assertEquals(placeholder.getPixel(placeholder.width / 2, placeholder.height / 2), screen.getPixel(card.x.toInt(), card.y.toInt()))
        room.press(KeyEvent.KEYCODE_DPAD_RIGHT)
        room.press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(room.isFinishing)
        assertEquals(AppConstants.rooms[1], WizardData.load().room)

        // An avatar name no longer offered is stored: the screen opens on the first.
        Store.save(Store.Key.WIZARD_DATA, Gson().toJson(WizardData.load().copy(avatar = "gone")))
        val avatar = open(AvatarActivity::class.java)
        avatar.press(KeyEvent.KEYCODE_DPAD_RIGHT)
        avatar.press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(avatar.isFinishing)
        assertEquals(AppConstants.avatarNames[1], WizardData.load().avatar)
    }

    @Test
    fun backClosesEachScreenWithoutStoring() {
        val before = WizardData.load()
        listOf(LanguageSettingActivity::class.java, RoomActivity::class.java, AvatarActivity::class.java).forEach {
            val activity = open(it)
            activity.press(KeyEvent.KEYCODE_DPAD_DOWN)
            activity.press(KeyEvent.KEYCODE_DPAD_RIGHT)
            // In the room screen the first Back only moves focus out of the grid to the screen's
            // own focusable box (Compose's focus exit); the next one reaches its BackHandler.
            if (it == RoomActivity::class.java) activity.press(KeyEvent.KEYCODE_BACK)
            activity.press(KeyEvent.KEYCODE_BACK)
            assertTrue(it.simpleName, activity.isFinishing)
        }
        // Three screens were closed with Back, and the stored data must be unchanged.
        assertEquals(before, WizardData.load())
    }
}
