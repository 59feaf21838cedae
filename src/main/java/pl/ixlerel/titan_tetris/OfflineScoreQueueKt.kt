@file:JvmName("OfflineScoreQueueKt")

package pl.ixlerel.titan_tetris

/**
 * Re-queuing a gameId replaces the old entry and moves it to the end.
 */
fun enqueuePendingScore(scores: List<PendingGameScore>, pending: PendingGameScore): List<PendingGameScore> {
    return scores.filterNot { it.gameId == pending.gameId } + pending
}

fun removePendingScore(scores: List<PendingGameScore>, gameId: String): List<PendingGameScore> {
    return scores.filterNot { it.gameId == gameId }
}
