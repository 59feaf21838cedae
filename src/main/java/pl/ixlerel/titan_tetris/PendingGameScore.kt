/*
 * Bundles one game's finished result with its queue time and an optional profile token.
 */
package pl.ixlerel.titan_tetris

data class PendingGameScore(
    val gameId: String,
    val result: FinishedGameResult,
    val profileToken: String?,
    val queuedAtMs: Long,
)
