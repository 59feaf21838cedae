/*
 * Holds what the service returns once a finished game is recorded.
 */
package pl.ixlerel.titan_tetris

data class FinishedGameResponse(
    val profile: PlayerProfile,
    val allTime: RankingBoard,
    val monthly: RankingBoard,
    val rewardAmount: Int,
    val vipDaysAwarded: Int
)
