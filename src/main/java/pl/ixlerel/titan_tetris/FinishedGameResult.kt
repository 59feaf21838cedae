/*
 * Carries one game's final statistics, which finishGame sends to the service.
 */
package pl.ixlerel.titan_tetris

data class FinishedGameResult(
    val score: Int,
    val lines: Int,
    val level: Int,
    val pieces: Int,
    val durationMs: Long
)
