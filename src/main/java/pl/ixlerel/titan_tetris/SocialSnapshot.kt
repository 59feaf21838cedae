/*
 * Friend rankings, friend count against its limit, and the friend, incoming and outgoing lists.
 */
package pl.ixlerel.titan_tetris

data class SocialSnapshot(
  val friendsMonthly: RankingBoard,
  val friendsAllTime: RankingBoard,
  val friendCount: Int,
  val friendLimit: Int,
  val friends: List<SocialPlayer>,
  val incoming: List<SocialPlayer>,
  val outgoing: List<SocialPlayer>
)
