/*
 * One shop item: its gem price, and whether it is owned and active.
 */
package pl.ixlerel.titan_tetris

data class ShopProduct(
  val code: String,
  val name: String,
  val description: String,
  val priceGems: Int,
  val kind: String,
  val accent: String,
  val owned: Boolean,
  val active: Boolean
)
