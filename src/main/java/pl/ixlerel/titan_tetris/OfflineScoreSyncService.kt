/*
 * Background job that refreshes the player's token through bootstrap when a player ID is stored.
 * It then uploads queued scores, saves the resulting profile and ranking, and sends any pending
 * shop activation. All of this runs on a new thread, and onStartJob returns true so the system
 * keeps the job alive until jobFinished is called.
 */
package pl.ixlerel.titan_tetris

import android.app.job.JobParameters
import android.app.job.JobService

class OfflineScoreSyncService : JobService() {
    @Volatile
    private var stopped = false

    override fun onStartJob(params: JobParameters): Boolean {
        stopped = false
        Thread({
            val sharedPreferences = getSharedPreferences("player_profile", MODE_PRIVATE)
            var token = sharedPreferences.getString("profile_token", null)
            val playerId = sharedPreferences.getString("player_id", null)
            if (!playerId.isNullOrBlank()) {
                val bootstrap = runCatching {
                    LeaderboardClient.bootstrap(
                        deviceId = playerId,
                        token = token,
                        nickname = sharedPreferences.getString("nickname", null)
                    )
                }.getOrNull()
                // If bootstrap fails or throws, the previously stored token is kept and used for
                // the sync.
                if (bootstrap != null) {
                    token = bootstrap.token
                    sharedPreferences.edit().putString("profile_token", bootstrap.token).apply()
                    OfflinePlayerStateStore(this).saveProfile(bootstrap.profile)
                }
            }

            val queue = OfflineScoreQueue(this)
            if (!token.isNullOrBlank()) {
                queue.attachTokenToUnassigned(token)
            }
            val result = queue.sync(defaultToken = token)
            val stateStore = OfflinePlayerStateStore(this)
            stateStore.saveSyncedScores(result)

            val shopSync = OfflineShopActivationStore(this).sync(token)
            shopSync.snapshot?.let { snapshot ->
                stateStore.saveShop(snapshot)
                stateStore.saveProfile(snapshot.profile)
            }
            // Once onStopJob has run, jobFinished is not called; onStopJob's own true return
            // already asks for a reschedule.
            if (!stopped) {
                // true requests a retry under the backoff policy while scores or a shop activation
                // remain pending.
                jobFinished(params, result.remaining > 0 || shopSync.pending)
            }
        }, "TitansTetrisOfflineScoreSync").start()
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        stopped = true
        return true
    }
}
