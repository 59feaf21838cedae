/*
 * Carries one player's account, score, gem, skin and VIP state in read-only properties.
 */
package pl.ixlerel.titan_tetris

data class PlayerProfile(
    val playerId: String,
    val nickname: String?,
    val lkhAuthenticated: Boolean,
    val accountType: String,
    val ecosystemAccountUuid: String?,
    val customerId: Int?,
    val bestScore: Int,
    val gemsBalance: Int,
    val gemsEligible: Boolean,
    val activeBlockSkin: String,
    val vipActive: Boolean,
    val vipUntil: String?,
    val vipChallenge: VipChallengeProgress,
    val avatarUrl: String? = null,
    val friendSearchVisible: Boolean = true,
)
