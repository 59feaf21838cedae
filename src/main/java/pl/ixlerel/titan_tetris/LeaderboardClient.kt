package pl.ixlerel.titan_tetris

/**
 * Only ranks 1 to 3 earn a prize; null or any other rank gives 0.
 */
fun monthlyPrizeForRank(rank: Int?): Int = when (rank) {
    1 -> 100
    2 -> 70
    3 -> 30
    else -> 0
}

fun projectMonthlyRank(
    board: RankingBoard,
    playerNickname: String,
    currentScore: Int
): LiveRankProjection {
    // Only trust the board's player entry if it is this nickname, ignoring case.
    val persistedPlayer = board.player?.takeIf {
        it.nickname.equals(playerNickname, ignoreCase = true)
    }
    // A score that doesn't beat the stored best keeps the stored rank.
    if (persistedPlayer != null && currentScore <= persistedPlayer.score) {
        return LiveRankProjection(persistedPlayer.rank, beyondVisibleRanking = false)
    }
    // Drop the player's own visible row so their older score doesn't outrank them.
    val visibleCompetitors = board.entries.filterNot {
        it.nickname.equals(playerNickname, ignoreCase = true)
    }
    // Ties rank ahead of the player. Example: competitors 900, 500, 500 and current 500 give rank
    // 4.
    val liveRank = visibleCompetitors.count { it.score >= currentScore } + 1
    // Only a full board of 50 can hide players below it, so only then can the rank fall outside
    // it.
    val isBeyondVisibleRanking = visibleCompetitors.size >= 50 && liveRank > visibleCompetitors.size
    return LiveRankProjection(liveRank, isBeyondVisibleRanking)
}

fun rankingEntriesWithPlayer(board: RankingBoard): List<LeaderboardEntry> {
    // The player may appear in several lists. Keep one copy per rank and lowercased nickname.
    val entries = board.entries + board.playerContext + listOfNotNull(board.player)
    return entries
        .distinctBy { it.rank to it.nickname.lowercase() }
        .sortedBy { it.rank }
}

fun isPlayerRankingEntry(entry: LeaderboardEntry, player: LeaderboardEntry?): Boolean {
    return player != null &&
        entry.rank == player.rank &&
        entry.nickname.equals(player.nickname, ignoreCase = true)
}

fun rankingVipBadgeLabel(entry: LeaderboardEntry): String? {
    return "VIP".takeIf { entry.vip }
}

fun centeredRankingScrollY(
    currentScrollY: Int,
    viewportTopOnScreen: Int,
    playerTopOnScreen: Int,
    viewportHeight: Int,
    playerRowHeight: Int
): Int {
    // Example: viewport 600 and row 100 put the row top 250 px down.
    val targetTopInViewport = (viewportHeight - playerRowHeight) / 2
    val delta = playerTopOnScreen - viewportTopOnScreen - targetTopInViewport
    // Scroll can't go above the top.
    return (currentScrollY + delta).coerceAtLeast(0)
}

fun socialPlayerActionLabel(relationship: String?): String = when (relationship) {
    "accepted" -> "USUŃ"
    "outgoing" -> "ANULUJ"
    "incoming" -> "AKCEPTUJ"
    else -> "DODAJ"
}

fun vipRemainingLabel(daysRemaining: Int): String {
    return when {
        daysRemaining <= 0 -> "VIP NIEAKTYWNY"
        daysRemaining == 1 -> "POZOSTAŁ 1 DZIEŃ"
        else -> "POZOSTAŁO $daysRemaining DNI"
    }
}

fun vipChallengeMainLabel(progress: VipChallengeProgress): String {
    if (progress.claimed) {
        return "ODEBRANE • ${progress.rewardDays} DNI VIP"
    }
    // Progress is capped at the target, so 7 of 5 games shows 5/5.
    val games = minOf(progress.games, progress.gamesRequired)
    val lines = minOf(progress.lines, progress.linesRequired)
    return "GRY $games/${progress.gamesRequired} • LINIE $lines/${progress.linesRequired}"
}

fun vipChallengeDetailLabel(progress: VipChallengeProgress): String {
    if (progress.claimed) {
        return "Nagroda została dopisana do Twojego okresu VIP."
    }
    val level = minOf(progress.level, progress.levelRequired)
    val days = minOf(progress.days, progress.daysRequired)
    return "POZIOM $level/${progress.levelRequired} • DNI GRY $days/${progress.daysRequired}"
}

fun shopPriceLabel(product: ShopProduct, vipDaysRemaining: Int): String {
    return when {
        // Free products read GRATIS even when owned.
        product.priceGems == 0 -> "GRATIS"
        product.kind == "vip" && product.owned -> vipRemainingLabel(vipDaysRemaining)
        product.kind == "block_skin" && product.owned -> "KUPIONY"
        else -> "${product.priceGems} GEM"
    }
}

fun shopActionLabel(product: ShopProduct): String {
    return when {
        product.active && product.priceGems == 0 -> "AKTYWNE"
        product.active -> "AKTYWNE"
        product.kind == "vip" && product.owned ->
            "PRZEDŁUŻ O 30 DNI • ${product.priceGems} GEM"
        product.kind == "vip" ->
            "KUP VIP NA 30 DNI • ${product.priceGems} GEM"
        product.owned -> "UŻYJ"
        else -> "KUP • ${product.priceGems} GEM"
    }
}

fun shopActionRequiresPurchase(product: ShopProduct): Boolean {
    // VIP always goes through purchase, even when owned, because buying extends it.
    return product.kind == "vip" || (!product.owned && product.priceGems > 0)
}
