/*
 * Groups the all-time and monthly boards with a month string and an optional player profile.
 */
package pl.ixlerel.titan_tetris

data class RankingSnapshot(
    val month: String,
    val allTime: RankingBoard,
    val monthly: RankingBoard,
    val profile: PlayerProfile?,
)
