/*
 * A projected rank and whether it falls past the rows the board shows.
 */
package pl.ixlerel.titan_tetris

data class LiveRankProjection(
    val rank: Int,
    val beyondVisibleRanking: Boolean
)
