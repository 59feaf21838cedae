/*
 * Stores the player's profile, ranking, shop and social snapshots as codec-encoded strings in one
 * private SharedPreferences file. Each save is written synchronously together with a
 * "<key>_saved_at" timestamp, and each load hands the stored string, or null when the key is
 * absent, to the codec. saveSyncedScores folds a score upload result back into the stored profile
 * and ranking. rankingWithLocalScore and its board helper place a locally achieved score into both
 * ranking boards without a server round trip.
 */
package pl.ixlerel.titan_tetris

import android.content.Context

class OfflinePlayerStateStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun saveProfile(profile: PlayerProfile) {
        save(PROFILE_KEY, OfflinePlayerStateCodec.encodeProfile(profile))
    }

    fun loadProfile(): PlayerProfile? {
        return OfflinePlayerStateCodec.decodeProfile(preferences.getString(PROFILE_KEY, null))
    }

    fun saveRanking(snapshot: RankingSnapshot) {
        save(RANKING_KEY, OfflinePlayerStateCodec.encodeRanking(snapshot))
    }

    fun loadRanking(): RankingSnapshot? {
        return OfflinePlayerStateCodec.decodeRanking(preferences.getString(RANKING_KEY, null))
    }

    fun saveShop(snapshot: ShopSnapshot) {
        save(SHOP_KEY, OfflinePlayerStateCodec.encodeShop(snapshot))
    }

    fun loadShop(): ShopSnapshot? {
        return OfflinePlayerStateCodec.decodeShop(preferences.getString(SHOP_KEY, null))
    }

    fun saveSocial(snapshot: SocialSnapshot) {
        save(SOCIAL_KEY, OfflinePlayerStateCodec.encodeSocial(snapshot))
    }

    fun loadSocial(): SocialSnapshot? {
        return OfflinePlayerStateCodec.decodeSocial(preferences.getString(SOCIAL_KEY, null))
    }

    fun saveSyncedScores(result: ScoreSyncResult) {
        // Only the response of the last game in the synced list is applied; with an empty list
        // nothing is written.
        result.synced.lastOrNull()?.second?.let { finished ->
            saveProfile(finished.profile)
            val ranking = loadRanking()
            saveRanking(
                RankingSnapshot(
                    month = ranking?.month.orEmpty(),
                    allTime = finished.allTime,
                    monthly = finished.monthly,
                    profile = finished.profile
                )
            )
        }
    }

    /**
     * commit() blocks until the write completes. The timestamp key is derived from the data key,
     * so saving "profile" also sets "profile_saved_at".
     */
    private fun save(key: String, value: String) {
        preferences.edit()
            .putString(key, value)
            .putLong("${key}_saved_at", System.currentTimeMillis())
            .commit()
    }

    companion object {
        private const val PREFERENCES_NAME = "offline_player_state"
        private const val PROFILE_KEY = "profile"
        private const val RANKING_KEY = "ranking"
        private const val SHOP_KEY = "shop"
        private const val SOCIAL_KEY = "social"
    }
}

fun rankingWithLocalScore(
    snapshot: RankingSnapshot,
    profile: PlayerProfile,
    score: Int
): RankingSnapshot {
    // Without a nickname the player cannot be matched on the boards, so only the profile is
    // replaced.
    val nickname = profile.nickname ?: return snapshot.copy(profile = profile)

    return snapshot.copy(
        allTime = snapshot.allTime.withLocalScore(score, nickname, profile),
        monthly = snapshot.monthly.withLocalScore(score, nickname, profile),
        profile = profile
    )
}

private fun RankingBoard.withLocalScore(
    localScore: Int,
    nickname: String,
    profile: PlayerProfile
): RankingBoard {
    // The score used is the larger of the local score and the best known stored score. The stored
    // score is taken from player, else from an entries match, else from a playerContext match
    // (nicknames compared case-insensitively), else 0. Example: local 1200 and player.score 1500
    // give 1500.
    val existingScore = maxOf(
        localScore,
        player?.score ?: entries.firstOrNull { it.nickname.equals(nickname, ignoreCase = true) }?.score
            ?: playerContext.firstOrNull { it.nickname.equals(nickname, ignoreCase = true) }?.score
            ?: 0
    )
    // A score of zero or less leaves the board unchanged.
    if (existingScore <= 0) {
        return this
    }

    // Other players from both lists, de-duplicated case-insensitively, so someone shown in both
    // lists is counted once.
    val competingEntries = (entries + playerContext)
        .filterNot { it.nickname.equals(nickname, ignoreCase = true) }
        .distinctBy { it.nickname.lowercase() }
    // Ties rank below the player. Example: others at 3000, 1500 and 900 with a score of 1500 give
    // rank 3.
    val rank = competingEntries.count { it.score >= existingScore } + 1
    val localEntry = LeaderboardEntry(
        rank = rank,
        nickname = nickname,
        score = existingScore,
        vip = profile.vipActive,
        avatarUrl = profile.avatarUrl
    )

    val updatedEntries = entries.filterNot { it.nickname.equals(nickname, ignoreCase = true) }.let { currentEntries ->
        if (localEntry.rank <= currentEntries.size + 1) {
            currentEntries + localEntry
        } else {
            currentEntries
        }
    }.sortedWith(compareBy<LeaderboardEntry> { it.rank }.thenByDescending { it.score })

    // The context list always receives the local entry, whatever its rank.
    val updatedContext = playerContext
        .filterNot { it.nickname.equals(nickname, ignoreCase = true) }
        .plus(localEntry)
        .sortedBy { it.rank }

    return copy(entries = updatedEntries, player = localEntry, playerContext = updatedContext)
}
