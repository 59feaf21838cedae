/*
 * The snapshot if one was returned, and whether the activation is still pending.
 */
package pl.ixlerel.titan_tetris

data class ShopActivationSyncResult(
    val snapshot: ShopSnapshot?,
    val pending: Boolean
)
