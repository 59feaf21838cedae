/*
 * Drives MainActivity through its views. The first start bootstraps a player, writes its token and
 * nickname to the player_profile preferences, and keeps its id across a restart. The stored
 * profile shows when the service is down, and the buttons move, pause and drop the piece. The
 * profile dialog saves a nickname and friend-search visibility, and puts the checkbox back when
 * the save fails.
 */
package pl.ixlerel.titan_tetris

import android.content.Context
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GameScreenTest : AppTest() {
    /**
     * Read afresh on each use, so it sees whatever the activity wrote.
     */
    private val prefs get() = context.getSharedPreferences("player_profile", Context.MODE_PRIVATE)

    @Test
    fun startBootstrapsThePlayerAndKeepsItsIdentity() {
        val activity = startApp()
        val nickname = activity.profile!!.nickname!!
        assertTrue(activity.texts().contains(nickname))
        assertNotNull(prefs.getString("profile_token", null))
        assertEquals(nickname, prefs.getString("nickname", null))
        val playerId = activity.profile!!.playerId
        // A second start with the same device is the same player.
        assertEquals(playerId, startApp().profile!!.playerId)
    }

    @Test
    fun withoutTheServiceTheStoredProfileShowsWithTheMessage() {
        startApp()
        serviceDown()
        val activity = startApp()
        assertTrue(activity.texts().contains(UserFacingError.NO_INTERNET))
        // The nickname stored by the first, online start still shows.
        assertTrue(activity.texts().contains(prefs.getString("nickname", null)))
    }

    @Test
    fun aGameIsPlayedThroughTheButtons() {
        val activity = startApp()
        val root = activity.window.decorView
        val engine = activity.engine
        val x = engine.current.x
        root.click("LEWO")
        assertEquals(x - 1, engine.current.x)
        root.click("PRAWO")
        assertEquals(x, engine.current.x)
        root.click("W DÓŁ")
        // One soft drop from spawn row 0 leaves the piece on row 1.
        assertEquals(1, engine.current.y)
        root.click("PAUZA")
        assertTrue(engine.paused)
        val y = engine.current.y
        // Two seconds pass while the paused piece stays put, and the button now reads WZNÓW.
        idle(2000)
        assertTrue(activity.texts().contains("WZNÓW"))
        assertEquals(y, engine.current.y)
        root.click("WZNÓW")
        root.click("ZRZUĆ")
        assertEquals(1, engine.piecesPlaced)
        assertTrue(activity.texts().contains("WYNIK\n${engine.score}"))
        root.click("NOWA GRA")
        assertEquals(0, engine.piecesPlaced)
        assertEquals(0, engine.score)
    }

    @Test
    fun theProfileDialogSavesANicknameAndRefusesABlankOne() {
        // Fixing player_id makes the app bootstrap as the device that has just recorded a
        // 300-point game, so the player ranks #1 this month.
        prefs.edit().putString("player_id", "device-me").commit()
        LeaderboardClient.bootstrap("device-me", null, null).token.let { LeaderboardClient.finishGame(it, "g", FinishedGameResult(300, 1, 1, 10, 30_000), true) }
        val activity = startApp()
        waitFor("the live rank") { activity.texts().contains("RANKING MIESIĘCZNY: #1") }
        activity.window.decorView.click("PROFIL")
        val view = dialogView()
        // The nickname field is picked by its hint rather than by position.
        val field = view.views<EditText>().first { it.hint == "Pseudonim" }
        view.click("ZMIEŃ")
        // A whitespace-only nickname counts as blank.
        field.setText("  ")
        view.click("ZAPISZ")
        assertTrue(view.texts().contains("Pseudonim nie może być pusty."))
        field.setText("Tytan")
        view.click("ZAPISZ")
        waitFor("the saved nickname") { activity.profile?.nickname == "Tytan" }
        assertTrue(view.texts().contains("Zapisano pseudonim."))
        assertEquals("Tytan", prefs.getString("nickname", null))
        assertTrue(activity.texts().contains("Tytan"))
        // The own row under the old nickname is no rival.
        waitFor("the ranking again") { OfflinePlayerStateStore(context).loadRanking()?.monthly?.player?.nickname == "Tytan" }
        idle(100)
        assertTrue(activity.texts().contains("RANKING MIESIĘCZNY: #1"))
    }

    @Test
    fun theProfileDialogSavesVisibilityAndSwitchesBoards() {
        val activity = startApp()
        // Twelve games against a target of ten set up the capped label.
        activity.profile!!.let { activity.saveProfile(it.copy(vipChallenge = it.vipChallenge.copy(games = 12))) }
        activity.window.decorView.click("PROFIL")
        val view = dialogView()
        // Progress is capped at the target.
        assertTrue(view.texts().contains("GRY 10/10"))
        val box = view.views<CheckBox>().single()
        box.performClick()
        waitFor("visibility") { activity.profile?.friendSearchVisible == false }
        assertFalse(box.isChecked)
        assertTrue(view.texts().contains("RANKING MIESIĘCZNY"))
        // The last image button switches the board from monthly to all-time.
        view.views<ImageButton>().last().performClick()
        assertTrue(view.texts().contains("RANKING OGÓLNY"))
        // A failed save puts the box back to the profile's value.
        serviceDown()
        box.performClick()
        waitFor("the refusal") { view.texts().contains(UserFacingError.NO_INTERNET) }
        // The box reverts, and the profile's visibility is never set to true.
        assertFalse(box.isChecked)
        assertNotEquals(true, activity.profile?.friendSearchVisible)
    }
}
