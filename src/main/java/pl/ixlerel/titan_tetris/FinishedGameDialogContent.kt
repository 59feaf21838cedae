/*
 * Holds the score and texts for the finished-game dialog, plus a new-record flag.
 */
package pl.ixlerel.titan_tetris

data class FinishedGameDialogContent(
    val score: Int,
    val statusTitle: String,
    val statusMessage: String,
    val bonusMessage: String? = null,
    val isNewRecord: Boolean = false,
)
