/*
 * Two constants naming the icon attached to each sponsor promotion.
 */
package pl.ixlerel.titan_tetris

enum class SponsorIcon { LKH, TITANSMC }
