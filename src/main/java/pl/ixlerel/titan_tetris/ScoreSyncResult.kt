/*
 * Synced scores paired with their server responses, and the number still remaining.
 */
package pl.ixlerel.titan_tetris

data class ScoreSyncResult(
    val synced: List<Pair<PendingGameScore, FinishedGameResponse>>,
    val remaining: Int
)
