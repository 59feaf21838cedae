/*
 * A player in a social list; avatarUrl and relationship may be null.
 */
package pl.ixlerel.titan_tetris

data class SocialPlayer(
  val playerId: String,
  val nickname: String,
  val vip: Boolean,
  val avatarUrl: String?,
  val relationship: String? = null
)
