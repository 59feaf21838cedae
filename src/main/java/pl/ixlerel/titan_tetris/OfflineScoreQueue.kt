/*
 * Keeps finished games awaiting upload as a JSON array in private SharedPreferences. Every
 * read-modify-write runs under a lock held in the companion, so it is shared by all instances in
 * the process. Mutations read the list, transform it with the pure top-level helpers, and write it
 * back. sync uploads a snapshot of the queue one game at a time. It drops a game after success or
 * a non-retryable error, and stops at the first IOException.
 */
package pl.ixlerel.titan_tetris

import android.content.Context
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

class OfflineScoreQueue(context: Context) {
    private val preferences = context.applicationContext
        .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * Re-queuing an existing gameId replaces the older entry and moves it to the end of the list.
     */
    fun enqueue(pending: PendingGameScore) = synchronized(lock) {
        write(enqueuePendingScore(read(), pending))
    }

    fun count(): Int = synchronized(lock) {
        read().size
    }

    /**
     * Gives games queued before a token was known the current token, so sync can upload them.
     */
    fun attachTokenToUnassigned(token: String) {
        synchronized(lock) {
            write(read().map { pending ->
                if (pending.profileToken.isNullOrBlank()) {
                    pending.copy(profileToken = token)
                } else {
                    pending
                }
            })
        }
    }

    /**
     * Network calls run outside the lock, and only the snapshot read and each removal hold it.
     * Games enqueued during the run wait for the next sync. Each removal re-reads the list, so
     * those games are not overwritten.
     */
    fun sync(defaultToken: String?): ScoreSyncResult {
        val pendingItems = synchronized(lock) { read() }
        val synced = mutableListOf<Pair<PendingGameScore, FinishedGameResponse>>()

        for (pending in pendingItems) {
            // A game with neither its own token nor a default is skipped but stays queued.
            val token = pending.profileToken?.takeIf { it.isNotBlank() }
                ?: defaultToken?.takeIf { it.isNotBlank() } ?: continue
            try {
                val response = LeaderboardClient.finishGame(
                    token = token,
                    gameId = pending.gameId,
                    result = pending.result,
                    allowOfflineSession = true
                )
                synchronized(lock) {
                    write(removePendingScore(read(), pending.gameId))
                }
                synced += pending to response
            } catch (error: LeaderboardException) {
                // Retryable errors keep the game queued and move on to the next one. Other errors
                // discard it.
                if (!error.retryable) {
                    synchronized(lock) {
                        write(removePendingScore(read(), pending.gameId))
                    }
                }
            } catch (error: IOException) {
                // No connection: leave the rest queued for the next run.
                break
            }
        }

        // remaining is re-read after all removals, so it includes skipped games and any enqueued
        // during the run.
        return ScoreSyncResult(
            synced = synced,
            remaining = count()
        )
    }

    private fun read(): List<PendingGameScore> {
        val raw = preferences.getString(PENDING_SCORES_KEY, null) ?: return emptyList()
        // A corrupt stored array reads as an empty queue. Items without a gameId are dropped, and
        // a missing level defaults to 1.
        val array = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                val gameId = item.optString("gameId")
                if (gameId.isBlank()) continue
                add(
                    PendingGameScore(
                        gameId = gameId,
                        result = FinishedGameResult(
                            score = item.optInt("score"),
                            lines = item.optInt("lines"),
                            level = item.optInt("level", 1),
                            pieces = item.optInt("pieces"),
                            durationMs = item.optLong("durationMs")
                        ),
                        profileToken = item.optString("profileToken")
                            .takeIf { it.isNotBlank() && it != "null" },
                        queuedAtMs = item.optLong("queuedAtMs")
                    )
                )
            }
        }
    }

    private fun write(scores: List<PendingGameScore>) {
        val array = JSONArray()
        scores.forEach { pending ->
            array.put(
                JSONObject()
                    .put("gameId", pending.gameId)
                    .put("score", pending.result.score)
                    .put("lines", pending.result.lines)
                    .put("level", pending.result.level)
                    .put("pieces", pending.result.pieces)
                    .put("durationMs", pending.result.durationMs)
                    .put("profileToken", pending.profileToken ?: JSONObject.NULL)
                    .put("queuedAtMs", pending.queuedAtMs)
            )
        }
        preferences.edit().putString(PENDING_SCORES_KEY, array.toString()).commit()
    }

    companion object {
        const val PREFERENCES_NAME = "offline_score_queue"
        private const val PENDING_SCORES_KEY = "pending_scores"
        /**
         * A single process-wide lock, because separate instances share the same preferences file.
         */
        private val lock = Any()
    }
}

fun enqueuePendingScore(scores: List<PendingGameScore>, pending: PendingGameScore): List<PendingGameScore> {
    return scores.filterNot { it.gameId == pending.gameId } + pending
}

fun removePendingScore(scores: List<PendingGameScore>, gameId: String): List<PendingGameScore> {
    return scores.filterNot { it.gameId == gameId }
}
