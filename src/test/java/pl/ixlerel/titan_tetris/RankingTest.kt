/*
 * Checks the ranking dialog against scores recorded through LeaderboardClient: the highlighted
 * player row, the monthly prizes, the paused game and the stored board shown offline. It then
 * checks projectMonthlyRank, rankingEntriesWithPlayer and the prize and scroll helpers with fixed
 * boards.
 */
package pl.ixlerel.titan_tetris

import android.content.Context
import android.graphics.Color
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RankingTest : AppTest() {
    /**
     * Records one finished game with the given score for the token's player.
     */
    private fun recordGame(token: String, score: Int) {
        val gameId = LeaderboardClient.startGame(token)
        LeaderboardClient.finishGame(token, gameId, FinishedGameResult(score, 1, 1, 10, 30_000))
    }

    @Test
    fun theRankingShowsBothBoardsWithThePlayersRowMarked() {
        recordGame(LeaderboardClient.bootstrap("device-a", null, "Anna").token, 900)
        recordGame(LeaderboardClient.bootstrap("device-b", null, "Bartek").token, 500)
        val activity = startApp()
        val nickname = activity.profile!!.nickname!!
        // The player's 300 is recorded after start, so it ranks third behind 900 and 500.
        recordGame(context.getSharedPreferences("player_profile", Context.MODE_PRIVATE).getString("profile_token", null)!!, 300)
        activity.window.decorView.click("RANKING")
        val view = waitForDialogText(nickname)
        val names = view.texts()
        assertTrue(names.indexOf("Anna") < names.indexOf("Bartek") && names.indexOf("Bartek") < names.indexOf(nickname))
        assertTrue(names.containsAll(listOf("NAGRODA 100 GEM", "NAGRODA 70 GEM", "NAGRODA 30 GEM")))
        // The player's own #3 label uses the highlight colour and the others use the muted one.
        assertEquals(Color.rgb(74, 244, 215), view.views<TextView>().single { it.text == "#3" }.currentTextColor)
        assertEquals(Color.rgb(157, 178, 190), view.views<TextView>().single { it.text == "#1" }.currentTextColor)
        view.click("OGÓLNY")
        assertTrue(view.texts().containsAll(listOf("Anna", "900", "#3")))
        assertTrue(view.texts().none { it.startsWith("NAGRODA") })
        // The game waits behind the screen and goes on once it is closed.
        val y = activity.engine.current.y
        // While the dialog is open the piece holds still for three seconds; after closing, it
        // falls.
        idle(3000)
        assertEquals(y, activity.engine.current.y)
        view.click("ZAMKNIJ")
        idle(3000)
        assertNotEquals(y, activity.engine.current.y)
        // The live monthly rank on the game screen comes from the stored board.
        assertTrue(activity.texts().contains("RANKING MIESIĘCZNY: #3"))

        serviceDown()
        activity.window.decorView.click("RANKING")
        // Offline, the dialog still lists the three stored players alongside the error.
        val offline = waitForDialogText(UserFacingError.NO_INTERNET)
        assertTrue(offline.texts().containsAll(listOf("Anna", "Bartek", nickname)))
    }

    @Test
    fun projectMonthlyRankKeepsTheStoredRankUntilTheScoreBeatsIt() {
        val board = RankingBoard(listOf(entry(1, "A", 900), entry(2, "B", 500), entry(3, "Ja", 300)), entry(3, "JA", 300))
        // Nicknames match the player row regardless of case, and a score of 300 keeps the stored
        // rank 3.
        assertEquals(LiveRankProjection(3, false), projectMonthlyRank(board, "ja", 300))
        // Ties rank ahead of the player; the own older row doesn't count.
        assertEquals(LiveRankProjection(3, false), projectMonthlyRank(board, "ja", 500))
        // 501 beats the 500 at rank 2, and 901 beats the top 900.
        assertEquals(LiveRankProjection(2, false), projectMonthlyRank(board, "ja", 501))
        assertEquals(LiveRankProjection(1, false), projectMonthlyRank(board, "ja", 901))
        // Another player's entry isn't trusted as the player's own.
        assertEquals(LiveRankProjection(4, false), projectMonthlyRank(board, "Nowy", 100))
        val full = RankingBoard(List(50) { entry(it + 1, "P$it", 10_000 - it) }, null)
        // Fifty entries score 10,000 down to 9,951. A score of 5 falls past all of them to 51 with
        // the second flag set, while 20,000 tops the board.
        assertEquals(LiveRankProjection(51, true), projectMonthlyRank(full, "ja", 5))
        assertEquals(LiveRankProjection(1, false), projectMonthlyRank(full, "ja", 20_000))
    }

    @Test
    fun rankingEntriesWithPlayerMergesTheContextOnce() {
        val board = RankingBoard(
            entries = listOf(entry(1, "A", 900), entry(2, "B", 800)),
            player = entry(61, "Ja", 100),
            playerContext = listOf(entry(62, "D", 90), entry(60, "C", 110), entry(61, "JA", 100)),
        )
        // The context rows 60 to 62 are merged in rank order after the top entries, and the
        // player's 61 appears once.
        assertEquals(listOf(1, 2, 60, 61, 62), rankingEntriesWithPlayer(board).map { it.rank })
        assertTrue(isPlayerRankingEntry(entry(61, "ja", 100), board.player))
        // A different rank, or no player row at all, gives no match.
        assertTrue(!isPlayerRankingEntry(entry(60, "Ja", 100), board.player) && !isPlayerRankingEntry(entry(61, "Ja", 1), null))
        assertEquals("VIP", rankingVipBadgeLabel(LeaderboardEntry(1, "A", 1, vip = true)))
        // Ranks 1 to 3 earn 100, 70 and 30; rank 4 and a missing rank earn nothing.
        assertEquals(listOf(100, 70, 30, 0, 0), listOf(1, 2, 3, 4, null).map(::monthlyPrizeForRank))
        assertEquals(250, centeredRankingScrollY(0, 100, 600, 600, 100))
        assertEquals(0, centeredRankingScrollY(0, 100, 150, 600, 100))
    }
}
