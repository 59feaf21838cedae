/*
 * One ranking row: position, nickname, score, VIP flag and an optional avatar address.
 */
package pl.ixlerel.titan_tetris

data class LeaderboardEntry(
    val rank: Int,
    val nickname: String,
    val score: Int,
    val vip: Boolean = false,
    val avatarUrl: String? = null
)
