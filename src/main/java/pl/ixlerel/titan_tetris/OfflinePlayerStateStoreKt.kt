@file:JvmName("OfflinePlayerStateStoreKt")

package pl.ixlerel.titan_tetris

fun rankingWithLocalScore(
    snapshot: RankingSnapshot,
    profile: PlayerProfile,
    score: Int
): RankingSnapshot {
    // Without a nickname the player cannot be matched on a board, so only the profile is replaced.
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
    // The shown score never drops: it is the best of the local score and the known one. For
    // example, local 800 against a stored 1200 keeps 1200.
    val existingScore = maxOf(
        localScore,
        player?.score ?: entries.firstOrNull { it.nickname.equals(nickname, ignoreCase = true) }?.score
            ?: playerContext.firstOrNull { it.nickname.equals(nickname, ignoreCase = true) }?.score
            ?: 0
    )
    if (existingScore <= 0) {
        return this
    }

    // Entries from both lists are deduplicated case-insensitively so one player is not counted
    // twice.
    val competingEntries = (entries + playerContext)
        .filterNot { it.nickname.equals(nickname, ignoreCase = true) }
        .distinctBy { it.nickname.lowercase() }
    // Ties rank below others. With others at 1500, 1200 and 900 and ours at 1200, we get rank 3.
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

    val updatedContext = playerContext
        .filterNot { it.nickname.equals(nickname, ignoreCase = true) }
        .plus(localEntry)
        .sortedBy { it.rank }

    return copy(entries = updatedEntries, player = localEntry, playerContext = updatedContext)
}
