/*
 * Pairs a rotation in degrees with a horizontal-flip flag.
 */
package pl.ixlerel.titan_tetris

data class AvatarOrientation(
    val rotationDegrees: Int,
    val flipHorizontal: Boolean,
)
