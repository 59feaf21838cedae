/*
 * Pairs a token string with the player's profile.
 */
package pl.ixlerel.titan_tetris

data class BootstrapResult(
    val token: String,
    val profile: PlayerProfile,
)
