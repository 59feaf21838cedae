/*
 * Holds a fixed list of sponsor promotions, picks one by elapsed time, and checks URLs against
 * that list.
 */
package pl.ixlerel.titan_tetris

data class SponsorPromotion(
  val title: String,
  val detail: String,
  val url: String,
  val icon: SponsorIcon
)

/**
 * Example: 17000 ms gives 17000 / 8000 = 2, and 2 % 2 selects the first promotion.
 */
const val SPONSOR_ROTATION_MS = 8000L

val SPONSOR_PROMOTIONS = listOf(
  SponsorPromotion("EXAMPLE FIBER", "Światłowód • fiber.example", "https://fiber.example", SponsorIcon.LKH),
  SponsorPromotion("GAMESERVER.EXAMPLE", "Serwer Minecraft • Dołącz do gry", "https://gameserver.example", SponsorIcon.TITANSMC)
)

// Cycles through the promotions, one every SPONSOR_ROTATION_MS.
fun sponsorPromotionAt(elapsedMs: Long): SponsorPromotion =
  SPONSOR_PROMOTIONS[((elapsedMs.coerceAtLeast(0L) / SPONSOR_ROTATION_MS) % SPONSOR_PROMOTIONS.size).toInt()]

/**
 * Requires an exact string match with one of the listed URLs.
 */
fun isTrustedSponsorUrl(url: String): Boolean =
  SPONSOR_PROMOTIONS.any { it.url == url }
