/*
 * Talks to the game's JSON web service and turns its replies into ranking, profile, shop and
 * social models, next to stateless helpers that derive ranks and display labels from those models.
 * Every public call in LeaderboardClient goes through request, or through requestAvatarUpload for
 * avatars. Each sends the action name as a query parameter and the token as a header, then hands
 * the reply's JSON object to a parse function. A non-2xx reply becomes a LeaderboardException
 * carrying a retry hint and the status code. The top-level functions read only their arguments,
 * for example the RankingBoard values that fetchRanking and finishGame return.
 */
package pl.ixlerel.titan_tetris

import java.io.DataOutputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Only ranks 1 to 3 earn an amount. Null, zero, negative and any rank from 4 up yield 0.
 */
fun monthlyPrizeForRank(rank: Int?): Int = when (rank) {
    1 -> 100
    2 -> 70
    3 -> 30
    else -> 0
}

/**
 * Estimates the player's monthly rank for a score still in progress. Example: entries score 900,
 * 500 and 300, and the stored player row is rank 3 with score 400. A current score of 350 keeps
 * rank 3. A score of 600 is beaten only by 900, so it gives rank 2.
 */
fun projectMonthlyRank(
    board: RankingBoard,
    playerNickname: String,
    currentScore: Int
): LiveRankProjection {
    // The stored row counts only when its nickname matches, ignoring case. Otherwise the board is
    // treated as having no saved result for this player.
    val persistedPlayer = board.player?.takeIf {
        it.nickname.equals(playerNickname, ignoreCase = true)
    }
    // If the live score does not beat the stored one, the server's rank stands unchanged.
    if (persistedPlayer != null && currentScore <= persistedPlayer.score) {
        return LiveRankProjection(persistedPlayer.rank, beyondVisibleRanking = false)
    }
    // Drops the player's own row so their stored score is not counted as a rival of the live one.
    val visibleCompetitors = board.entries.filterNot {
        it.nickname.equals(playerNickname, ignoreCase = true)
    }
    // Uses >= so a tie places the player below the rival. Two rivals at 600 and a live 600 give
    // rank 3.
    val liveRank = visibleCompetitors.count { it.score >= currentScore } + 1
    // The count sees only the rows the board carries. Once at least 50 rivals are listed and the
    // player falls below all of them, the rank is flagged: 50 rivals all at or above the score
    // give rank 51 and true, while 49 rivals give false.
    val isBeyondVisibleRanking = visibleCompetitors.size >= 50 && liveRank > visibleCompetitors.size
    return LiveRankProjection(liveRank, isBeyondVisibleRanking)
}

/**
 * Merges the top entries, the rows around the player and the player row into one list in rank
 * order. Rows sharing a rank and a case-insensitive nickname appear once, keeping the first copy
 * in that merge order. Example: ranks 1 to 10, context 56 and 58, and player 57 give 1 to 10, 56,
 * 57 and 58.
 */
fun rankingEntriesWithPlayer(board: RankingBoard): List<LeaderboardEntry> {
    val entries = board.entries + board.playerContext + listOfNotNull(board.player)
    return entries
        .distinctBy { it.rank to it.nickname.lowercase() }
        .sortedBy { it.rank }
}

/**
 * Needs both the rank and the nickname to match, so the same nickname at a different rank is not
 * highlighted. A null player always gives false.
 */
fun isPlayerRankingEntry(entry: LeaderboardEntry, player: LeaderboardEntry?): Boolean {
    return player != null &&
        entry.rank == player.rank &&
        entry.nickname.equals(player.nickname, ignoreCase = true)
}

/**
 * Returns null for non-VIP entries, so callers can leave the badge out.
 */
fun rankingVipBadgeLabel(entry: LeaderboardEntry): String? {
    return "VIP".takeIf { entry.vip }
}

/**
 * Returns the scroll offset that puts the player row in the middle of the viewport. Example: a
 * viewport 600 high and a row 60 high give a target top of 270. With the row at 900 and the
 * viewport at 100 on screen, delta is 530, so a current scroll of 200 becomes 730. A negative
 * result is raised to 0.
 */
fun centeredRankingScrollY(
    currentScrollY: Int,
    viewportTopOnScreen: Int,
    playerTopOnScreen: Int,
    viewportHeight: Int,
    playerRowHeight: Int
): Int {
    val targetTopInViewport = (viewportHeight - playerRowHeight) / 2
    val delta = playerTopOnScreen - viewportTopOnScreen - targetTopInViewport
    return (currentScrollY + delta).coerceAtLeast(0)
}

/**
 * Picks the action label for the "accepted", "outgoing" and "incoming" relationships. Null or any
 * other value gets the add label.
 */
fun socialPlayerActionLabel(relationship: String?): String = when (relationship) {
    "accepted" -> "USUŃ"
    "outgoing" -> "ANULUJ"
    "incoming" -> "AKCEPTUJ"
    else -> "DODAJ"
}

/**
 * Zero or negative days give the inactive label, and exactly one day uses its own singular
 * wording.
 */
fun vipRemainingLabel(daysRemaining: Int): String {
    return when {
        daysRemaining <= 0 -> "VIP NIEAKTYWNY"
        daysRemaining == 1 -> "POZOSTAŁ 1 DZIEŃ"
        else -> "POZOSTAŁO $daysRemaining DNI"
    }
}

/**
 * A claimed challenge shows only the reward. Otherwise progress is capped at the requirement, so
 * 12 of 10 games shows as 10/10.
 */
fun vipChallengeMainLabel(progress: VipChallengeProgress): String {
    if (progress.claimed) {
        return "ODEBRANE • ${progress.rewardDays} DNI VIP"
    }
    val games = minOf(progress.games, progress.gamesRequired)
    val lines = minOf(progress.lines, progress.linesRequired)
    return "GRY $games/${progress.gamesRequired} • LINIE $lines/${progress.linesRequired}"
}

/**
 * Caps level and play days at their requirements, in the same way as the main label.
 */
fun vipChallengeDetailLabel(progress: VipChallengeProgress): String {
    if (progress.claimed) {
        return "Nagroda została dopisana do Twojego okresu VIP."
    }
    val level = minOf(progress.level, progress.levelRequired)
    val days = minOf(progress.days, progress.daysRequired)
    return "POZIOM $level/${progress.levelRequired} • DNI GRY $days/${progress.daysRequired}"
}

/**
 * Cases are checked in order, so a price of 0 shows the free label even for an owned VIP or skin.
 * An owned VIP then shows its remaining days, an owned skin shows the bought label, and everything
 * else shows its gem price.
 */
fun shopPriceLabel(product: ShopProduct, vipDaysRemaining: Int): String {
    return when {
        product.priceGems == 0 -> "GRATIS"
        product.kind == "vip" && product.owned -> vipRemainingLabel(vipDaysRemaining)
        product.kind == "block_skin" && product.owned -> "KUPIONY"
        else -> "${product.priceGems} GEM"
    }
}

/**
 * An active product wins first. VIP offers an extend label when owned and a buy label otherwise.
 * Any other owned product offers use, and the rest show buy with the price.
 */
fun shopActionLabel(product: ShopProduct): String {
    return when {
        product.active -> "AKTYWNE"
        product.kind == "vip" && product.owned ->
            "PRZEDŁUŻ O 30 DNI • ${product.priceGems} GEM"
        product.kind == "vip" ->
            "KUP VIP NA 30 DNI • ${product.priceGems} GEM"
        product.owned -> "UŻYJ"
        else -> "KUP • ${product.priceGems} GEM"
    }
}

/**
 * VIP always counts as a purchase, since owning it only changes the label to extend. Any other
 * product needs one only when it is not owned and costs more than 0.
 */
fun shopActionRequiresPurchase(product: ShopProduct): Boolean {
    return product.kind == "vip" || (!product.owned && product.priceGems > 0)
}

/**
 * Holds no state between calls. Each method blocks until the reply arrives, a timeout expires or
 * an exception is thrown.
 */
object LeaderboardClient {
    private const val API_URL = "https://game-service.example/api/tetris.php"

    // The setting titan_tetris.apiUrl points the client at another service, read at each request.
    private val apiUrl: String get() = System.getProperty("titan_tetris.apiUrl") ?: API_URL

    /**
     * The token may be null on the first call. The nickname is sent only when it is not blank. A
     * reply without token or profile throws from getString or getJSONObject.
     */
    fun bootstrap(deviceId: String, token: String?, nickname: String?): BootstrapResult {
        val body = JSONObject().put("deviceId", deviceId)
        if (!nickname.isNullOrBlank()) body.put("nickname", nickname)
        val response = request("bootstrap", "POST", token, body)
        return BootstrapResult(response.getString("token"), parseProfile(response.getJSONObject("profile")))
    }

    fun fetchProfile(token: String): PlayerProfile {
        return parseProfile(request("profile", "GET", token, null).getJSONObject("profile"))
    }

    fun saveNickname(token: String, nickname: String): PlayerProfile {
        val response = request("nickname", "POST", token, JSONObject().put("nickname", nickname))
        return parseProfile(response.getJSONObject("profile"))
    }

    fun saveFriendSearchVisibility(token: String, visible: Boolean): PlayerProfile {
        val response = request("friend-search-visibility", "POST", token, JSONObject().put("visible", visible))
        return parseProfile(response.getJSONObject("profile"))
    }

    /**
     * Avatars go through the multipart path, which has longer timeouts than request.
     */
    fun uploadAvatar(token: String, jpeg: ByteArray): PlayerProfile {
        val response = requestAvatarUpload(token, jpeg)
        return parseProfile(response.getJSONObject("profile"))
    }

    /**
     * Sends the login and password in the JSON body under the current token and returns the
     * profile the server sends back.
     */
    fun loginLkh(token: String, login: String, password: String): PlayerProfile {
        val response = request(
            action = "login",
            method = "POST",
            token = token,
            body = JSONObject().put("login", login).put("password", password),
        )
        return parseProfile(response.getJSONObject("profile"))
    }

    /**
     * Sends an empty JSON object rather than null, so request still marks the call as having a
     * body, sets its content type and writes "{}".
     */
    fun logoutLkh(token: String): PlayerProfile {
        return parseProfile(request("logout", "POST", token, JSONObject()).getJSONObject("profile"))
    }

    fun fetchShop(token: String): ShopSnapshot {
        return parseShop(request("shop", "GET", token, null))
    }

    /**
     * Purchase and activation both return the whole shop with a refreshed profile, not just the
     * changed product.
     */
    fun purchaseShopProduct(token: String, productCode: String): ShopSnapshot {
        val response = request("shop-purchase", "POST", token, JSONObject().put("productCode", productCode))
        return parseShop(response)
    }

    fun activateShopProduct(token: String, productCode: String): ShopSnapshot {
        val response = request("shop-activate", "POST", token, JSONObject().put("productCode", productCode))
        return parseShop(response)
    }

    /**
     * Without a token no token header is sent. The profile is optional and becomes null when the
     * reply has none.
     */
    fun fetchRanking(token: String?): RankingSnapshot {
        val response = request("ranking", "GET", token, null)
        return RankingSnapshot(
            month = response.getString("month"),
            allTime = parseBoard(response.getJSONObject("allTime")),
            monthly = parseBoard(response.getJSONObject("monthly")),
            profile = response.optJSONObject("profile")?.let { parseProfile(it) },
        )
    }

    fun fetchSocial(token: String): SocialSnapshot =
        parseSocial(request("social", "GET", token, null).getJSONObject("social"))

    fun searchPlayers(token: String, query: String): List<SocialPlayer> {
        // A reply with no players array yields an empty list rather than an error.
        val players = request("player-search", "POST", token, JSONObject().put("query", query))
            .optJSONArray("players") ?: return emptyList()
        return List(players.length()) { index -> parseSocialPlayer(players.getJSONObject(index)) }
    }

    fun requestFriend(token: String, playerId: String): SocialSnapshot =
        socialAction("friend-request", token, JSONObject().put("playerId", playerId))

    fun acceptFriend(token: String, playerId: String): SocialSnapshot =
        socialAction("friend-accept", token, JSONObject().put("playerId", playerId))

    fun removeFriend(token: String, playerId: String): SocialSnapshot =
        socialAction("friend-remove", token, JSONObject().put("playerId", playerId))

    private fun socialAction(action: String, token: String, body: JSONObject): SocialSnapshot =
        parseSocial(request(action, "POST", token, body).getJSONObject("social"))

    /**
     * Passes a non-blank gameId on to the server. Without one, the request has no gameId, and the
     * id is always read back from the reply.
     */
    fun startGame(token: String, gameId: String? = null): String {
        val body = JSONObject()
        if (!gameId.isNullOrBlank()) body.put("gameId", gameId)
        return request("start-game", "POST", token, body).getString("gameId")
    }

    /**
     * Sends the final statistics together with the offline flag. The profile and both boards are
     * required in the reply.
     */
    fun finishGame(token: String, gameId: String, result: FinishedGameResult, allowOfflineSession: Boolean = false): FinishedGameResponse {
        val response = request(
            "finish-game",
            "POST",
            token,
            JSONObject()
                .put("gameId", gameId)
                .put("score", result.score)
                .put("lines", result.lines)
                .put("level", result.level)
                .put("pieces", result.pieces)
                .put("durationMs", result.durationMs)
                .put("offline", allowOfflineSession),
        )
        return FinishedGameResponse(
            profile = parseProfile(response.getJSONObject("profile")),
            allTime = parseBoard(response.getJSONObject("allTime")),
            monthly = parseBoard(response.getJSONObject("monthly")),
            rewardAmount = response.optJSONObject("reward")?.optInt("amount", 0) ?: 0,
            vipDaysAwarded = response.optJSONObject("reward")?.optInt("vipDays", 0) ?: 0,
        )
    }

    /**
     * Shared by every JSON call. It builds the connection, writes the optional body, reads the
     * reply from the success or error stream and either returns the parsed object or throws.
     */
    private fun request(action: String, method: String, token: String?, body: JSONObject?): JSONObject {
        val connection = (URL("$apiUrl?action=$action").openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // Connect and read each wait up to 8000 ms.
            connectTimeout = 8000
            readTimeout = 8000
            useCaches = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "Titans-Tetris/${ReleaseUpdateChecker.CURRENT_VERSION}")
            if (!token.isNullOrBlank()) setRequestProperty("X-Tetris-Token", token)
            // Only calls that pass a body switch on output and declare JSON. GET calls pass null
            // and write nothing.
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            }
        }
        try {
            // The body must be written before responseCode is read, because reading the code is
            // what sends the request.
            body?.let { payload ->
                connection.outputStream.bufferedWriter(Charsets.UTF_8).use { it.write(payload.toString()) }
            }
            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            // The error stream can be null. That becomes an empty string, which fails to parse, so
            // json is null.
            val raw = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            val json = runCatching { JSONObject(raw) }.getOrNull()
            if (code !in 200..299) {
                // Prefers the server's own non-blank "error" text and otherwise falls back to a
                // message that contains the status code.
                val error = json?.optString("error")?.takeIf { it.isNotBlank() } ?: "Błąd serwera ($code)"
                // Only 401, 408, 425, 429 and any code of 500 or above are marked retryable. For
                // example, 400, 403 and 404 are not.
                val retryable = code == 401 || code == 408 || code == 425 || code == 429 || code >= 500
                throw LeaderboardException(error, retryable = retryable, statusCode = code)
            }
            // A 2xx reply whose body is not a JSON object throws with the exception's defaults:
            // retryable true and no status code.
            return json ?: throw LeaderboardException("Nieprawidłowa odpowiedź usługi gry")
        } finally {
            // Runs whether the call returned or threw.
            connection.disconnect()
        }
    }

    private fun requestAvatarUpload(token: String, jpeg: ByteArray): JSONObject {
        // The boundary comes from the current time in milliseconds, so it differs between uploads.
        val boundary = "TitansTetris-${System.currentTimeMillis()}"
        val connection = (URL("$apiUrl?action=avatar-upload").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            // Connect and read each wait up to 12000 ms. The token header is always set here,
            // unlike in request.
            connectTimeout = 12000
            readTimeout = 12000
            useCaches = false
            doOutput = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "Titans-Tetris/${ReleaseUpdateChecker.CURRENT_VERSION}")
            setRequestProperty("X-Tetris-Token", token)
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        }
        try {
            // Builds a multipart body with one part named avatar holding the raw JPEG bytes.
            // Closing the stream through use ends the body before the response code is read.
            DataOutputStream(connection.outputStream).use { output ->
                output.writeBytes("--$boundary\r\n")
                output.writeBytes("Content-Disposition: form-data; name=\"avatar\"; filename=\"avatar.jpg\"\r\n")
                output.writeBytes("Content-Type: image/jpeg\r\n\r\n")
                output.write(jpeg)
                // The boundary followed by two dashes closes the multipart body.
                output.writeBytes("\r\n--$boundary--\r\n")
            }
            // Handles the reply and errors exactly as request does.
            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val raw = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            val json = runCatching { JSONObject(raw) }.getOrNull()
            if (code !in 200..299) {
                val error = json?.optString("error")?.takeIf { it.isNotBlank() } ?: "Błąd serwera ($code)"
                val retryable = code == 401 || code == 408 || code == 425 || code == 429 || code >= 500
                throw LeaderboardException(error, retryable = retryable, statusCode = code)
            }
            return json ?: throw LeaderboardException("Nieprawidłowa odpowiedź usługi gry")
        } finally {
            connection.disconnect()
        }
    }

    /**
     * A missing entries or playerContext array gives an empty list, and a missing player gives
     * null. Each row still needs rank, nickname and score.
     */
    private fun parseBoard(json: JSONObject): RankingBoard {
        val entriesJson = json.optJSONArray("entries")
        val entries = buildList {
            if (entriesJson != null) {
                for (index in 0 until entriesJson.length()) add(parseEntry(entriesJson.getJSONObject(index)))
            }
        }
        val contextJson = json.optJSONArray("playerContext")
        val playerContext = buildList {
            if (contextJson != null) {
                for (index in 0 until contextJson.length()) add(parseEntry(contextJson.getJSONObject(index)))
            }
        }
        return RankingBoard(
            entries = entries,
            player = json.optJSONObject("player")?.let(::parseEntry),
            playerContext = playerContext,
        )
    }

    /**
     * A missing avatarUrl, a blank one or the text null becomes null.
     */
    private fun parseEntry(json: JSONObject): LeaderboardEntry = LeaderboardEntry(
        rank = json.getInt("rank"),
        nickname = json.getString("nickname"),
        score = json.getInt("score"),
        vip = json.optBoolean("vip"),
        avatarUrl = json.optString("avatarUrl").takeIf { it.isNotBlank() && it != "null" },
    )

    /**
     * Both friend boards are required. The friend count defaults to 0, the limit defaults to 100,
     * and missing player lists become empty.
     */
    private fun parseSocial(json: JSONObject): SocialSnapshot = SocialSnapshot(
        friendsMonthly = parseBoard(json.getJSONObject("friendsMonthly")),
        friendsAllTime = parseBoard(json.getJSONObject("friendsAllTime")),
        friendCount = json.optInt("friendCount"),
        friendLimit = json.optInt("friendLimit", 100),
        friends = parsePlayers(json, "friends"),
        incoming = parsePlayers(json, "incoming"),
        outgoing = parsePlayers(json, "outgoing"),
    )

    private fun parsePlayers(json: JSONObject, key: String): List<SocialPlayer> {
        val items = json.optJSONArray(key) ?: return emptyList()
        return List(items.length()) { index -> parseSocialPlayer(items.getJSONObject(index)) }
    }

    private fun parseSocialPlayer(json: JSONObject): SocialPlayer = SocialPlayer(
        playerId = json.getString("playerId"),
        nickname = json.getString("nickname"),
        vip = json.optBoolean("vip"),
        avatarUrl = json.optString("avatarUrl").takeIf { it.isNotBlank() && it != "null" },
        relationship = json.optString("relationship").takeIf { it.isNotBlank() && it != "null" },
    )

    /**
     * Only playerId is required. When accountType is absent, it is "customer" if lkhAuthenticated
     * is true and "guest" otherwise. customerId is null when the key is missing or JSON null. A
     * blank or missing skin becomes "classic", and friend search visibility defaults to true.
     */
    private fun parseProfile(json: JSONObject): PlayerProfile = PlayerProfile(
        playerId = json.getString("playerId"),
        nickname = json.optString("nickname").takeIf { it.isNotBlank() && it != "null" },
        lkhAuthenticated = json.optBoolean("lkhAuthenticated"),
        accountType = json.optString("accountType", if (json.optBoolean("lkhAuthenticated")) "customer" else "guest"),
        ecosystemAccountUuid = json.optString("ecosystemAccountUuid").takeIf { it.isNotBlank() && it != "null" },
        customerId = if (json.isNull("customerId")) null else json.optInt("customerId"),
        bestScore = json.optInt("bestScore"),
        gemsBalance = json.optInt("gemsBalance"),
        gemsEligible = json.optBoolean("gemsEligible"),
        activeBlockSkin = json.optString("activeBlockSkin", "classic").ifBlank { "classic" },
        vipActive = json.optBoolean("vipActive"),
        vipUntil = json.optString("vipUntil").takeIf { it.isNotBlank() && it != "null" },
        vipChallenge = parseVipChallenge(json.optJSONObject("vipChallenge")),
        avatarUrl = json.optString("avatarUrl").takeIf { it.isNotBlank() && it != "null" },
        friendSearchVisible = json.optBoolean("friendSearchVisible", true),
    )

    /**
     * A null object gives an empty month, zero progress and the defaults of 10 games, 50 lines,
     * level 5, 3 days and a 5-day reward. The same defaults fill any field that is missing from a
     * present object.
     */
    private fun parseVipChallenge(json: JSONObject?): VipChallengeProgress = VipChallengeProgress(
        month = json?.optString("month").orEmpty(),
        games = json?.optInt("games") ?: 0,
        gamesRequired = json?.optInt("gamesRequired", 10) ?: 10,
        lines = json?.optInt("lines") ?: 0,
        linesRequired = json?.optInt("linesRequired", 50) ?: 50,
        level = json?.optInt("level") ?: 0,
        levelRequired = json?.optInt("levelRequired", 5) ?: 5,
        days = json?.optInt("days") ?: 0,
        daysRequired = json?.optInt("daysRequired", 3) ?: 3,
        rewardDays = json?.optInt("rewardDays", 5) ?: 5,
        completed = json?.optBoolean("completed") ?: false,
        claimed = json?.optBoolean("claimed") ?: false,
    )

    /**
     * Requires the shop object, its products array and a top-level profile that sits beside shop,
     * not inside it. Each product needs code, name, description and kind. A missing price counts
     * as 0, and missing days remaining count as 0, which vipRemainingLabel shows as inactive.
     */
    private fun parseShop(json: JSONObject): ShopSnapshot {
        val shop = json.getJSONObject("shop")
        val products = shop.getJSONArray("products")
        return ShopSnapshot(
            products = buildList {
                for (index in 0 until products.length()) {
                    val item = products.getJSONObject(index)
                    add(
                        ShopProduct(
                            code = item.getString("code"),
                            name = item.getString("name"),
                            description = item.getString("description"),
                            priceGems = item.optInt("priceGems"),
                            kind = item.getString("kind"),
                            accent = item.optString("accent", "#49F2D7"),
                            owned = item.optBoolean("owned"),
                            active = item.optBoolean("active"),
                        ),
                    )
                }
            },
            activeBlockSkin = shop.optString("activeBlockSkin", "classic").ifBlank { "classic" },
            vipActive = shop.optBoolean("vipActive"),
            vipUntil = shop.optString("vipUntil").takeIf { it.isNotBlank() && it != "null" },
            vipDaysRemaining = shop.optInt("vipDaysRemaining"),
            profile = parseProfile(json.getJSONObject("profile")),
        )
    }
}
