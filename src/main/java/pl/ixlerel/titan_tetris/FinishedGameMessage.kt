/*
 * Builds the Polish end-of-game texts from the score, the previous best and any rewards. Every
 * builder classifies the result in the same order. It is a new record when score exceeds
 * previousBest, so any positive first score with previousBest 0 counts. It is an equalled or
 * unbeaten record only when a previous best exists, and a plain result otherwise. The queued
 * variants describe a score kept on the phone until the internet returns.
 */
package pl.ixlerel.titan_tetris

/**
 * Example: score 300 with previousBest 500 picks the third branch, which names the 500-point
 * record; score 0 with previousBest 0 falls to else.
 */
fun finishedGameRankingMessage(score: Int, previousBest: Int): String = when {
    score > previousBest -> "Nowy rekord: $score pkt — ranking został zaktualizowany."
    previousBest > 0 && score == previousBest -> "Wynik: $score pkt. To tyle samo co Twój rekord — ranking pozostaje bez zmian."
    previousBest > 0 -> "Wynik: $score pkt. Twój rekord to $previousBest pkt — ranking pozostaje bez zmian."
    else -> "Wynik: $score pkt. Ranking pozostaje bez zmian."
}

fun finishedGameDialogContent(
    score: Int,
    previousBest: Int,
    queued: Boolean,
    vipDaysAwarded: Int = 0,
    rewardAmount: Int = 0,
): FinishedGameDialogContent {
    // Prepended to each status message when the result was stored offline; the new-record branch
    // uses it only in its queued wording.
    val queuedPrefix = if (queued) "Wynik zapisano w telefonie. " else ""
    // A VIP award outranks a top-3 gem reward: vipDaysAwarded 3 with rewardAmount 100 yields only
    // the VIP text.
    val bonus = when {
        vipDaysAwarded > 0 -> "WYZWANIE VIP UKOŃCZONE! Dodano $vipDaysAwarded dni VIP."
        rewardAmount > 0 -> "TOP 3! Otrzymujesz $rewardAmount GEMÓW."
        else -> null
    }
    return when {
        score > previousBest -> FinishedGameDialogContent(
            score = score,
            statusTitle = "NOWY REKORD",
            statusMessage = if (queued) {
                "${queuedPrefix}Ranking zaktualizujemy automatycznie po odzyskaniu internetu."
            } else {
                "Gratulacje! Ranking został zaktualizowany."
            },
            bonusMessage = bonus,
            isNewRecord = true,
        )
        previousBest > 0 && score == previousBest -> FinishedGameDialogContent(
            score = score,
            statusTitle = "REKORD WYRÓWNANY",
            statusMessage = "${queuedPrefix}To tyle samo co Twój rekord, więc ranking pozostaje bez zmian.",
            bonusMessage = bonus,
        )
        previousBest > 0 -> FinishedGameDialogContent(
            score = score,
            statusTitle = "REKORD BEZ ZMIAN",
            statusMessage = "${queuedPrefix}Twój rekord: $previousBest pkt. Ten wynik nie zmienia rankingu.",
            bonusMessage = bonus,
        )
        else -> FinishedGameDialogContent(
            score = score,
            statusTitle = "WYNIK ZAPISANY",
            statusMessage = "${queuedPrefix}Ranking pozostaje bez zmian.",
            bonusMessage = bonus,
        )
    }
}

fun finishedGameSuccessMessage(
    score: Int,
    previousBest: Int,
    vipDaysAwarded: Int,
    rewardAmount: Int,
): String {
    val vipMessage = when {
        vipDaysAwarded > 0 -> "WYZWANIE VIP UKOŃCZONE! Dodano $vipDaysAwarded dni VIP."
        rewardAmount > 0 -> "TOP 3! Otrzymujesz $rewardAmount GEMÓW."
        else -> null
    }
    // The bonus text, when present, comes before the ranking sentence, joined by a single space.
    return listOfNotNull(vipMessage, finishedGameRankingMessage(score, previousBest)).joinToString(" ")
}

/**
 * Uses the same branch order as finishedGameRankingMessage, with wording for a score saved on the
 * device.
 */
fun queuedFinishedGameMessage(score: Int, previousBest: Int): String = when {
    score > previousBest -> "Nowy rekord: $score pkt — zapisany w telefonie. Ranking zaktualizujemy po odzyskaniu internetu."
    previousBest > 0 && score == previousBest -> "Wynik: $score pkt zapisany w telefonie. To tyle samo co Twój rekord — ranking pozostaje bez zmian."
    previousBest > 0 -> "Wynik: $score pkt zapisany w telefonie. Twój rekord to $previousBest pkt — ranking pozostaje bez zmian."
    else -> "Wynik: $score pkt zapisany w telefonie. Ranking pozostaje bez zmian."
}
