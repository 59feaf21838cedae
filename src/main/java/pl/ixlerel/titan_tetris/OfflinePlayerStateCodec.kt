/*
 * Converts player profile, ranking, shop and social snapshots to and from JSON text using
 * org.json. Each public encode call builds a JSONObject tree through a private toJson helper and
 * turns it into a string. Each public decode call goes through the shared decode guard, which
 * passes the parsed root to the matching fromJson helper. Nested parts reuse the same helpers:
 * ranking and social snapshots embed leaderboard boards, and ranking and shop snapshots embed a
 * full profile. The object holds no state, so calls can come in any order, but every key written
 * by a toJson helper must match the key its fromJson partner reads.
 */
package pl.ixlerel.titan_tetris

import org.json.JSONArray
import org.json.JSONObject

// Decoding falls back to defaults for optional fields and returns null for
// blank or malformed input.
object OfflinePlayerStateCodec {
    fun encodeProfile(profile: PlayerProfile): String = profileToJson(profile).toString()

    fun decodeProfile(raw: String?): PlayerProfile? = decode(raw) { profileFromJson(it) }

    fun encodeRanking(snapshot: RankingSnapshot): String = rankingToJson(snapshot).toString()

    fun decodeRanking(raw: String?): RankingSnapshot? = decode(raw) { rankingFromJson(it) }

    fun encodeShop(snapshot: ShopSnapshot): String = shopToJson(snapshot).toString()

    fun decodeShop(raw: String?): ShopSnapshot? = decode(raw) { shopFromJson(it) }

    fun encodeSocial(snapshot: SocialSnapshot): String = socialToJson(snapshot).toString()

    fun decodeSocial(raw: String?): SocialSnapshot? = decode(raw) { socialFromJson(it) }

    /**
     * Null or blank text returns null before parsing. runCatching also catches text that is not a
     * JSON object and any JSONException a parser throws on a missing required key, so one bad
     * required field discards the whole snapshot rather than giving a partial one.
     */
    private fun <T> decode(raw: String?, parser: (JSONObject) -> T): T? {
        if (raw.isNullOrBlank()) {
            return null
        }

        return runCatching { parser(JSONObject(raw)) }.getOrNull()
    }

    /**
     * Null fields are written as JSONObject.NULL rather than left out, so every key is present in
     * the output. The VIP challenge is always written as a nested object.
     */
    private fun profileToJson(profile: PlayerProfile): JSONObject =
        JSONObject()
            .put("playerId", profile.playerId)
            .put("nickname", profile.nickname ?: JSONObject.NULL)
            .put("lkhAuthenticated", profile.lkhAuthenticated)
            .put("accountType", profile.accountType)
            .put("ecosystemAccountUuid", profile.ecosystemAccountUuid ?: JSONObject.NULL)
            .put("customerId", profile.customerId ?: JSONObject.NULL)
            .put("bestScore", profile.bestScore)
            .put("gemsBalance", profile.gemsBalance)
            .put("gemsEligible", profile.gemsEligible)
            .put("activeBlockSkin", profile.activeBlockSkin)
            .put("vipActive", profile.vipActive)
            .put("vipUntil", profile.vipUntil ?: JSONObject.NULL)
            .put("vipChallenge", vipChallengeToJson(profile.vipChallenge))
            .put("avatarUrl", profile.avatarUrl ?: JSONObject.NULL)
            .put("friendSearchVisible", profile.friendSearchVisible)

    /**
     * playerId is the only key whose absence makes decoding fail. customerId becomes null when the
     * key is missing or explicitly null, because isNull is true in both cases. A blank stored skin
     * such as "" decodes to "classic". friendSearchVisible defaults to true, while the other flags
     * default to false.
     */
    private fun profileFromJson(json: JSONObject): PlayerProfile =
        PlayerProfile(
            playerId = json.getString("playerId"),
            nickname = json.nullableString("nickname"),
            lkhAuthenticated = json.optBoolean("lkhAuthenticated"),
            accountType = json.optString("accountType", "guest"),
            ecosystemAccountUuid = json.nullableString("ecosystemAccountUuid"),
            customerId = if (json.isNull("customerId")) null else json.optInt("customerId"),
            bestScore = json.optInt("bestScore"),
            gemsBalance = json.optInt("gemsBalance"),
            gemsEligible = json.optBoolean("gemsEligible"),
            activeBlockSkin = json.optString("activeBlockSkin", "classic").ifBlank { "classic" },
            vipActive = json.optBoolean("vipActive"),
            vipUntil = json.nullableString("vipUntil"),
            vipChallenge = vipChallengeFromJson(json.optJSONObject("vipChallenge")),
            avatarUrl = json.nullableString("avatarUrl"),
            friendSearchVisible = json.optBoolean("friendSearchVisible", true)
        )

    private fun vipChallengeToJson(progress: VipChallengeProgress): JSONObject =
        JSONObject()
            .put("month", progress.month)
            .put("games", progress.games)
            .put("gamesRequired", progress.gamesRequired)
            .put("lines", progress.lines)
            .put("linesRequired", progress.linesRequired)
            .put("level", progress.level)
            .put("levelRequired", progress.levelRequired)
            .put("days", progress.days)
            .put("daysRequired", progress.daysRequired)
            .put("rewardDays", progress.rewardDays)
            .put("completed", progress.completed)
            .put("claimed", progress.claimed)

    /**
     * Takes a nullable object, so a missing or non-object vipChallenge still yields a default
     * progress: empty month, zero counters, 10 games, 50 lines, level 5, 3 days, 5 reward days and
     * both flags false. The optInt defaults cover a key missing inside a present object, and the
     * elvis fallbacks cover an absent object.
     */
    private fun vipChallengeFromJson(json: JSONObject?): VipChallengeProgress =
        VipChallengeProgress(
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
            claimed = json?.optBoolean("claimed") ?: false
        )

    private fun entryToJson(entry: LeaderboardEntry): JSONObject =
        JSONObject()
            .put("rank", entry.rank)
            .put("nickname", entry.nickname)
            .put("score", entry.score)
            .put("vip", entry.vip)
            .put("avatarUrl", entry.avatarUrl ?: JSONObject.NULL)

    /**
     * rank, nickname and score are required. If any of them is missing in a single entry, the
     * exception rises through objectList to decode, and the whole ranking or social snapshot
     * decodes as null.
     */
    private fun entryFromJson(json: JSONObject): LeaderboardEntry =
        LeaderboardEntry(
            rank = json.getInt("rank"),
            nickname = json.getString("nickname"),
            score = json.getInt("score"),
            vip = json.optBoolean("vip"),
            avatarUrl = json.nullableString("avatarUrl")
        )

    /**
     * Entries and context rows are written in list order, and objectList reads them back in the
     * same order. A missing player is written as an explicit null.
     */
    private fun boardToJson(board: RankingBoard): JSONObject =
        JSONObject()
            .put("entries", JSONArray().apply { board.entries.forEach { put(entryToJson(it)) } })
            .put("player", board.player?.let(::entryToJson) ?: JSONObject.NULL)
            .put(
                "playerContext",
                JSONArray().apply { board.playerContext.forEach { put(entryToJson(it)) } }
            )

    /**
     * optJSONObject returns null for both a missing player and an explicit JSON null, so either
     * decodes to no player.
     */
    private fun boardFromJson(json: JSONObject): RankingBoard =
        RankingBoard(
            entries = json.objectList("entries", ::entryFromJson),
            player = json.optJSONObject("player")?.let(::entryFromJson),
            playerContext = json.objectList("playerContext", ::entryFromJson)
        )

    private fun rankingToJson(snapshot: RankingSnapshot): JSONObject =
        JSONObject()
            .put("month", snapshot.month)
            .put("allTime", boardToJson(snapshot.allTime))
            .put("monthly", boardToJson(snapshot.monthly))
            .put("profile", snapshot.profile?.let(::profileToJson) ?: JSONObject.NULL)

    /**
     * Both boards are required because getJSONObject throws when a board is missing. The embedded
     * profile is optional, and month falls back to an empty string.
     */
    private fun rankingFromJson(json: JSONObject): RankingSnapshot =
        RankingSnapshot(
            month = json.optString("month"),
            allTime = boardFromJson(json.getJSONObject("allTime")),
            monthly = boardFromJson(json.getJSONObject("monthly")),
            profile = json.optJSONObject("profile")?.let(::profileFromJson)
        )

    private fun productToJson(product: ShopProduct): JSONObject =
        JSONObject()
            .put("code", product.code)
            .put("name", product.name)
            .put("description", product.description)
            .put("priceGems", product.priceGems)
            .put("kind", product.kind)
            .put("accent", product.accent)
            .put("owned", product.owned)
            .put("active", product.active)

    /**
     * code, name, description and kind are required. The accent default applies only when the key
     * is missing: unlike the skin field, a present but empty accent stays empty.
     */
    private fun productFromJson(json: JSONObject): ShopProduct =
        ShopProduct(
            code = json.getString("code"),
            name = json.getString("name"),
            description = json.getString("description"),
            priceGems = json.optInt("priceGems"),
            kind = json.getString("kind"),
            accent = json.optString("accent", "#49F2D7"),
            owned = json.optBoolean("owned"),
            active = json.optBoolean("active")
        )

    /**
     * The profile is not nullable here, so it is always embedded in full.
     */
    private fun shopToJson(snapshot: ShopSnapshot): JSONObject =
        JSONObject()
            .put("products", JSONArray().apply { snapshot.products.forEach { put(productToJson(it)) } })
            .put("activeBlockSkin", snapshot.activeBlockSkin)
            .put("vipActive", snapshot.vipActive)
            .put("vipUntil", snapshot.vipUntil ?: JSONObject.NULL)
            .put("vipDaysRemaining", snapshot.vipDaysRemaining)
            .put("profile", profileToJson(snapshot.profile))

    /**
     * The profile is required, so a missing or null profile makes decodeShop return null.
     * vipDaysRemaining falls back to 0.
     */
    private fun shopFromJson(json: JSONObject): ShopSnapshot =
        ShopSnapshot(
            products = json.objectList("products", ::productFromJson),
            activeBlockSkin = json.optString("activeBlockSkin", "classic").ifBlank { "classic" },
            vipActive = json.optBoolean("vipActive"),
            vipUntil = json.nullableString("vipUntil"),
            vipDaysRemaining = json.optInt("vipDaysRemaining"),
            profile = profileFromJson(json.getJSONObject("profile"))
        )

    private fun socialPlayerToJson(player: SocialPlayer): JSONObject =
        JSONObject()
            .put("playerId", player.playerId)
            .put("nickname", player.nickname)
            .put("vip", player.vip)
            .put("avatarUrl", player.avatarUrl ?: JSONObject.NULL)
            .put("relationship", player.relationship ?: JSONObject.NULL)

    private fun socialPlayerFromJson(json: JSONObject): SocialPlayer =
        SocialPlayer(
            playerId = json.getString("playerId"),
            nickname = json.getString("nickname"),
            vip = json.optBoolean("vip"),
            avatarUrl = json.nullableString("avatarUrl"),
            relationship = json.nullableString("relationship")
        )

    /**
     * friendCount is stored separately from the friends array, and decoding never checks the two
     * against each other.
     */
    private fun socialToJson(snapshot: SocialSnapshot): JSONObject =
        JSONObject()
            .put("friendsMonthly", boardToJson(snapshot.friendsMonthly))
            .put("friendsAllTime", boardToJson(snapshot.friendsAllTime))
            .put("friendCount", snapshot.friendCount)
            .put("friendLimit", snapshot.friendLimit)
            .put("friends", JSONArray().apply { snapshot.friends.forEach { put(socialPlayerToJson(it)) } })
            .put("incoming", JSONArray().apply { snapshot.incoming.forEach { put(socialPlayerToJson(it)) } })
            .put("outgoing", JSONArray().apply { snapshot.outgoing.forEach { put(socialPlayerToJson(it)) } })

    /**
     * Both friend boards are required. friendLimit falls back to 100 only when the key is missing.
     */
    private fun socialFromJson(json: JSONObject): SocialSnapshot =
        SocialSnapshot(
            friendsMonthly = boardFromJson(json.getJSONObject("friendsMonthly")),
            friendsAllTime = boardFromJson(json.getJSONObject("friendsAllTime")),
            friendCount = json.optInt("friendCount"),
            friendLimit = json.optInt("friendLimit", 100),
            friends = json.objectList("friends", ::socialPlayerFromJson),
            incoming = json.objectList("incoming", ::socialPlayerFromJson),
            outgoing = json.objectList("outgoing", ::socialPlayerFromJson)
        )

    /**
     * Returns null when the key is missing (optString gives ""), explicitly null, blank, or
     * exactly the text "null". For example, {"nickname":"  "} and {"nickname":"null"} both decode
     * to a null nickname.
     */
    private fun JSONObject.nullableString(name: String): String? =
        optString(name).takeIf { !isNull(name) && it.isNotBlank() && it != "null" }

    /**
     * A missing key or a non-array value gives an empty list. Elements that are not objects are
     * skipped without error, so [{...}, 5, {...}] yields two items. Exceptions thrown by the
     * parser are not caught here and abort the enclosing decode.
     */
    private fun <T> JSONObject.objectList(name: String, parser: (JSONObject) -> T): List<T> {
        val array = optJSONArray(name) ?: return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                array.optJSONObject(index)?.let { add(parser(it)) }
            }
        }
    }
}
