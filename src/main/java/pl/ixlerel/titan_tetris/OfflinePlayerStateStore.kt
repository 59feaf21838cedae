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
        // Only the last synced response is applied. Its profile and boards replace whatever
        // earlier responses in the same run returned. Nothing is written when no score synced.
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
     * Each write also stores "<key>_saved_at" in epoch millis in the same edit. commit() blocks
     * until the data is on disk.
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
