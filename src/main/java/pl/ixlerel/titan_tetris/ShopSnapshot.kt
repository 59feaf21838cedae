/*
 * Groups the shop products, active block skin, VIP status and the player profile.
 */
package pl.ixlerel.titan_tetris

data class ShopSnapshot(
  val products: List<ShopProduct>,
  val activeBlockSkin: String,
  val vipActive: Boolean,
  val vipUntil: String?,
  val vipDaysRemaining: Int,
  val profile: PlayerProfile,
  val activatedCode: String? = null
)
