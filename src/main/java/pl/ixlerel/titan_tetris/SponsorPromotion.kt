package pl.ixlerel.titan_tetris

/**
 * isTrustedSponsorUrl matches url against the listed promotions by exact string equality.
 */
data class SponsorPromotion(
  val title: String,
  val detail: String,
  val url: String,
  val icon: SponsorIcon
)
