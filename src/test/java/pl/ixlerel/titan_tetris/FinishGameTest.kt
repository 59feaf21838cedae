/*
 * Covers what happens when a game ends. Online, the dialog reports a new record and the ranking
 * gains the score. Offline, the score is queued in OfflineScoreQueue, the stored ranking and
 * dialog are updated locally, and a pending JobScheduler job for OfflineScoreSyncService later
 * uploads the queue. Further tests call queue.sync directly and check finishedGameDialogContent
 * and rankingWithLocalScore case by case.
 */
package pl.ixlerel.titan_tetris

import android.app.job.JobScheduler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FinishGameTest : AppTest() {
    /**
     * Clicks ZRZUĆ until the engine reports game over and returns the final score; the loop ends
     * only once the stacked drops end the game.
     */
    private fun playUntilGameOver(activity: MainActivity): Int {
        while (!activity.engine.gameOver) activity.window.decorView.click("ZRZUĆ")
        return activity.engine.score
    }

    /**
     * Looks up the nickname's all-time score in a ranking fetched with a null token, giving null
     * when the nickname is absent.
     */
    private fun standInScore(nickname: String) =
        LeaderboardClient.fetchRanking(null).allTime.entries.firstOrNull { it.nickname == nickname }?.score

    @Test
    fun aGameEndedOnlineShowsItsDialogAndReachesTheRanking() {
        val activity = startApp()
        val score = playUntilGameOver(activity)
        val view = waitForDialogText("NOWY REKORD")
        assertTrue(view.texts().any { it.contains("WYNIK: $score PKT") && it.contains("Gratulacje! Ranking został zaktualizowany.") })
        assertEquals(score, standInScore(activity.profile!!.nickname!!))
        assertEquals(score, activity.profile!!.bestScore)
        view.click("NOWA GRA")
        idle(0)
        assertEquals(0, activity.engine.score)
    }

    @Test
    fun aGameEndedOfflineIsQueuedAndTheSyncJobUploadsIt() {
        val activity = startApp()
        // The stored ranking must exist before going offline, because the offline path updates it
        // and the loadRanking assertion below reads it.
        waitFor("the stored ranking") { OfflinePlayerStateStore(context).loadRanking() != null }
        serviceDown()
        val score = playUntilGameOver(activity)
        waitForDialogText("Wynik zapisano w telefonie.")
        val queue = OfflineScoreQueue(context)
        assertEquals(1, queue.count())
        assertEquals(score, OfflinePlayerStateStore(context).loadRanking()?.allTime?.player?.score)
        // A second, lower offline game (no drops) is measured against the first one.
        dialogView().click("NOWA GRA")
        idle(0)
        // With no drops, pieces fall only by ticks, so advancing the clock one second at a time
        // ends this game at a lower score.
        while (!activity.engine.gameOver) idle(1000)
        assertTrue(activity.engine.score < score)
        waitForDialogText("REKORD BEZ ZMIAN")
        // The main screen keeps showing the first game's score as the record.
        assertTrue(activity.texts().any { it.startsWith("REKORD $score PKT") })
        assertEquals(2, queue.count())
        // Exactly one job is pending, and it targets the sync service.
        val job = context.getSystemService(JobScheduler::class.java)!!.allPendingJobs.single()
        assertEquals(OfflineScoreSyncService::class.java.name, job.service.className)

        serviceUp()
        // The job is started by hand; the queue count falling to zero shows that the upload ran.
        Robolectric.setupService(OfflineScoreSyncService::class.java).onStartJob(jobParameters())
        waitFor("the upload") { queue.count() == 0 }
        assertEquals(score, standInScore(activity.profile!!.nickname!!))
    }

    @Test
    fun syncKeepsRetryableScoresDropsRejectedOnesAndStopsWithoutConnection() {
        val token = LeaderboardClient.bootstrap("device-sync", null, "Synchro").token
        val result = FinishedGameResult(score = 500, lines = 3, level = 1, pieces = 12, durationMs = 60_000)
        LeaderboardClient.startGame(token, "finished")
        LeaderboardClient.finishGame(token, "finished", result)
        val queue = OfflineScoreQueue(context)
        // Of three queued games, one carries a token never issued here and one was already
        // finished. The third carries no token, and its success shows that sync falls back to
        // defaultToken for it.
        queue.enqueue(PendingGameScore("stale-token", result, "unknown-token", 1))
        queue.enqueue(PendingGameScore("finished", result, token, 2))
        queue.enqueue(PendingGameScore("fresh", result.copy(score = 900), null, 3))
        val synced = queue.sync(defaultToken = token)
        assertEquals(listOf("fresh"), synced.synced.map { it.first.gameId })
        // The fresh game's raised score of 900 becomes the returned profile's best score.
        assertEquals(900, synced.synced.single().second.profile.bestScore)
        // Of the other two entries, one is dropped and one is kept for a retry.
        assertEquals(1, synced.remaining)

        serviceDown()
        queue.enqueue(PendingGameScore("later", result, token, 4))
        val offline = queue.sync(defaultToken = token)
        assertTrue(offline.synced.isEmpty())
        // Nothing syncs offline, so the entry kept earlier plus the new one make two.
        assertEquals(2, offline.remaining)
    }

    @Test
    fun finishedGameDialogContentCoversEachCase() {
        // The arguments are the score, the known best and whether the score was queued; 1200 over
        // 1000 is a new record with no bonus.
        val record = finishedGameDialogContent(1200, 1000, queued = false)
        assertEquals("NOWY REKORD", record.statusTitle)
        assertTrue(record.isNewRecord)
        assertNull(record.bonusMessage)
        assertEquals(
            "Wynik zapisano w telefonie. Ranking zaktualizujemy automatycznie po odzyskaniu internetu.",
            finishedGameDialogContent(1200, 1000, queued = true).statusMessage,
        )
        assertEquals("REKORD WYRÓWNANY", finishedGameDialogContent(1000, 1000, queued = false).statusTitle)
        val lower = finishedGameDialogContent(800, 1000, queued = true)
        assertEquals("REKORD BEZ ZMIAN", lower.statusTitle)
        assertEquals("Wynik zapisano w telefonie. Twój rekord: 1000 pkt. Ten wynik nie zmienia rankingu.", lower.statusMessage)
        // A zero score against a zero best does not count as an equalled record.
        assertEquals("WYNIK ZAPISANY", finishedGameDialogContent(0, 0, queued = false).statusTitle)
        // When both VIP days and gems are given, the VIP message wins; with zero days the gem
        // message shows instead.
        assertEquals("WYZWANIE VIP UKOŃCZONE! Dodano 3 dni VIP.", finishedGameDialogContent(10, 0, false, 3, 50).bonusMessage)
        assertEquals("TOP 3! Otrzymujesz 50 GEMÓW.", finishedGameDialogContent(10, 0, false, 0, 50).bonusMessage)
    }

    @Test
    fun rankingWithLocalScoreRanksTheBestKnownScore() {
        val board = RankingBoard(listOf(entry(1, "A", 1500), entry(2, "B", 1200), entry(3, "C", 900), entry(4, "ja", 700)), entry(4, "ja", 700))
        val snapshot = RankingSnapshot("2026-12", board, board, null)
        // The local 1200 replaces the player's 700 and ties the entry ranked 2. The tie places the
        // player after that entry, at rank 3, under the profile's nickname.
        val ranked = rankingWithLocalScore(snapshot, testProfile(), 1200)
        assertEquals(entry(3, "Ja", 1200), ranked.monthly.player)
        assertEquals(listOf("A", "B", "Ja", "C"), ranked.monthly.entries.map { it.nickname })
        // A lower local score keeps the known one.
        assertEquals(1200, rankingWithLocalScore(ranked, testProfile(), 800).allTime.player?.score)
        // Without a nickname only the profile changes.
        val anonymous = testProfile(nickname = null)
        assertEquals(snapshot.copy(profile = anonymous), rankingWithLocalScore(snapshot, anonymous, 5000))
    }
}
