/*
 * Exercises the friends dialog through a search by nickname fragment, a request accepted through
 * LeaderboardClient as the other player, the friend listed with their score, and a removal. A
 * second test checks that a blank query is refused locally and that a later successful search
 * clears the error.
 */
package pl.ixlerel.titan_tetris

import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FriendsTest : AppTest() {
    private fun openFriends(activity: MainActivity, text: String) = activity.window.decorView.click("ZNAJOMI").let { waitForDialogText(text) }

    @Test
    fun aPlayerIsFoundAskedAcceptedAndRemoved() {
        val other = LeaderboardClient.bootstrap("device-ola", null, "Ola")
        LeaderboardClient.finishGame(other.token, "ola-game", FinishedGameResult(700, 4, 1, 20, 60_000), allowOfflineSession = true)
        // A second matching player hides from search, so the query "ol" must list only the first.
        LeaderboardClient.saveFriendSearchVisibility(LeaderboardClient.bootstrap("device-olaf", null, "Olaf").token, false)
        val activity = startApp()
        val me = activity.profile!!
        var view = openFriends(activity, "ZNAJOMI 0/100")
        view.views<EditText>().single().setText("ol")
        view.click("SZUKAJ")
        waitForDialogText("Ola")
        assertFalse(view.texts().contains("Olaf"))
        view.click("DODAJ")
        waitForDialogText("ANULUJ")
        assertEquals(me.nickname, LeaderboardClient.fetchSocial(other.token).incoming.single().nickname)
        LeaderboardClient.acceptFriend(other.token, me.playerId)
        // The app's own token, read from its preferences, lets the test record a game as this
        // player.
        val token = context.getSharedPreferences("player_profile", 0).getString("profile_token", null)!!
        LeaderboardClient.finishGame(token, "my-game", FinishedGameResult(300, 2, 1, 15, 50_000), allowOfflineSession = true)

        // Reopening the dialog reloads the list after the acceptance, so the count shows 1/100.
        dialog().dismiss()
        view = openFriends(activity, "ZNAJOMI 1/100")
        assertTrue(view.texts().containsAll(listOf("USUŃ", "Ola", "700")))
        val social = OfflinePlayerStateStore(context).loadSocial()!!
        // Both cached friend boards list the friend's 700 ahead of the player's 300.
        listOf(social.friendsAllTime, social.friendsMonthly).forEach { assertEquals(listOf("Ola", me.nickname), it.entries.map { e -> e.nickname }) }
        view.click("USUŃ")
        waitForDialogText("ZNAJOMI 0/100")
        assertTrue(LeaderboardClient.fetchSocial(other.token).friends.isEmpty())
    }

    @Test
    fun aBlankQueryIsRefusedBeforeAnyCall() {
        val activity = startApp()
        val view = openFriends(activity, "ZNAJOMI 0/100")
        // With the service down the refusal still appears at once, so the blank query is rejected
        // before any request is made.
        serviceDown()
        view.click("SZUKAJ")
        assertTrue(view.texts().contains("Wpisz pseudonim, aby wyszukać gracza."))
        // A search that succeeds clears the error.
        serviceUp()
        LeaderboardClient.bootstrap("device-ola", null, "Ola")
        view.views<EditText>().single().setText("ol")
        view.click("SZUKAJ")
        waitForDialogText("Ola")
        assertFalse(view.texts().contains("Wpisz pseudonim, aby wyszukać gracza."))
    }
}
