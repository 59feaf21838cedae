/*
 * Holds leaderboard entries and the player's own optional entry, and its context list defaults to
 * empty.
 */
package pl.ixlerel.titan_tetris

data class RankingBoard(
    val entries: List<LeaderboardEntry>,
    val player: LeaderboardEntry?,
    val playerContext: List<LeaderboardEntry> = emptyList(),
)
