/*
 * Holds one month's VIP challenge state, pairing each counted value with its required target, plus
 * the reward days and the completed and claimed flags.
 */
package pl.ixlerel.titan_tetris

data class VipChallengeProgress(
    val month: String,
    val games: Int,
    val gamesRequired: Int,
    val lines: Int,
    val linesRequired: Int,
    val level: Int,
    val levelRequired: Int,
    val days: Int,
    val daysRequired: Int,
    val rewardDays: Int,
    val completed: Boolean,
    val claimed: Boolean,
)
