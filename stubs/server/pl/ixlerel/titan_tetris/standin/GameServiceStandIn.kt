// Stand-in for the game service and the release host, which can't be had here: one plain in-memory
// HTTP server on 127.0.0.1 that answers LeaderboardClient's JSON from the state its calls build,
// and serves version.json with the release APK. Its settings are system properties:
//   titan_tetris.standin.accounts         LKH accounts it accepts, "login:password:customerId,..." (none by default)
//   titan_tetris.standin.challenge        VIP challenge "games,lines,level,days,rewardDays" (default 10,50,5,3,5)
//   titan_tetris.standin.releaseApk       the APK it serves (default target/Titans-Tetris-2.1.48.apk)
//   titan_tetris.standin.releaseVersion, .releaseVersionCode, .minimumVersionCode (default 2.1.48, 66, 65)
package pl.ixlerel.titan_tetris.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.LocalDate
import java.time.YearMonth
import java.time.temporal.ChronoUnit
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import pl.ixlerel.titan_tetris.ReleaseUpdateChecker
import pl.ixlerel.titan_tetris.monthlyPrizeForRank

/**
 * Keeps every player, game and avatar in memory for the life of one instance. Port 0 lets the
 * system pick a free port, which baseUrl reads back from the bound socket. Every request goes
 * through the one handler registered in init under a lock on this object, so the plain collections
 * here change one request at a time.
 */
class GameServiceStandIn(port: Int = 0) : AutoCloseable {
    /**
     * Thrown by any handler step to end the request; handle sends its status with an error field
     * holding the message.
     */
    private class Refusal(val status: Int, message: String) : Exception(message)

    /**
     * Friend and request sets hold Player objects, compared by identity since the class defines no
     * equals. friends is kept mutual by accept and remove; asked holds the requests this player
     * sent, and requests to this player are found by scanning other players' asked sets.
     */
    private class Player(val id: String, val deviceId: String, var nickname: String) {
        // Made from the device id, so a restarted stand-in knows the token the app still holds.
        val token = UUID.nameUUIDFromBytes("token:$deviceId".toByteArray()).toString()
        var visible = true
        var best = 0
        /**
         * Best score per month, keyed by YearMonth.toString() of the month the game was finished
         * in.
         */
        val monthBest = mutableMapOf<String, Int>()
        var avatarUrl: String? = null
        var login: String? = null
        var customerId: Int? = null
        var gems = 0
        val owned = mutableSetOf("classic")
        var skin = "classic"
        var vipUntil: LocalDate? = null
        /**
         * Empty until challenge() first runs, so that first call resets the counters below.
         */
        var challengeMonth = ""
        var games = 0
        var lines = 0
        var level = 0
        val days = mutableSetOf<LocalDate>()
        var claimed = false
        /**
         * Month of the last monthly prize, which limits prizes to one per month.
         */
        var prizeMonth: String? = null
        val friends = mutableSetOf<Player>()
        val asked = mutableSetOf<Player>()
    }

    private class Product(val code: String, val name: String, val description: String, val price: Int, val kind: String, val accent: String)

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    /**
     * Read again on every use, so a test may change the property while the server runs; an entry
     * a:pw:5 becomes a to (pw to 5).
     */
    private val accounts get() = System.getProperty("titan_tetris.standin.accounts").orEmpty().split(',').filter { it.isNotBlank() }
        .associate { it.split(':').let { (login, password, customerId) -> login to (password to customerId.toInt()) } }
    /**
     * Read once here; by position: games, lines, level, distinct days, reward days.
     */
    private val targets = (System.getProperty("titan_tetris.standin.challenge") ?: "10,50,5,3,5").split(',').map { it.trim().toInt() }
    /**
     * A relative path resolves against the process's working directory.
     */
    private val releaseApk = File(System.getProperty("titan_tetris.standin.releaseApk") ?: "target/Titans-Tetris-2.1.48.apk")
    private val products = listOf(
        Product("classic", "KLASYCZNE", "Każdy klocek w swoim kolorze.", 0, "block_skin", "#49F2D7"),
        Product("neon", "NEON", "Klocki w odcieniach neonowego różu.", 60, "block_skin", "#FF4FD8"),
        Product("gold", "ZŁOTO", "Klocki w odcieniach złota.", 90, "block_skin", "#FFC857"),
        Product("vip", "VIP", "Odznaka VIP w rankingu i u znajomych.", 80, "vip", "#FFD54A"),
    )
    private val players = mutableListOf<Player>()
    /**
     * Maps a gameId to its player and whether finish-game has already accepted it.
     */
    private val sessions = mutableMapOf<String, Pair<Player, Boolean>>()
    /**
     * Avatar bytes by URL path, served by handle for any path the routes don't match.
     */
    private val avatars = mutableMapOf<String, ByteArray>()

    val baseUrl get() = "http://127.0.0.1:${server.address.port}"
    val apiUrl get() = "$baseUrl/api/tetris.php"
    val manifestUrl get() = "$baseUrl/version.json"

    init {
        // One context on the root catches every path; handle does its own routing.
        server.createContext("/") { exchange -> synchronized(this) { handle(exchange) } }
        server.start()
    }

    override fun close() = server.stop(0)

    /**
     * Routes by exact path: the API, the manifest, the APK under its own file name, and otherwise
     * the avatar map, where a miss is a 404. A JSONException from a bad body or a missing required
     * field becomes a 400; replies that succeed are 200.
     */
    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        try {
            when (path) {
                "/api/tetris.php" -> send(exchange, 200, api(exchange))
                "/version.json" -> send(exchange, 200, release())
                "/${releaseApk.name}" -> send(exchange, 200, "application/vnd.android.package-archive", releaseApk.readBytes())
                else -> send(exchange, 200, "image/jpeg", avatars[path] ?: throw Refusal(404, "Nie ma takiego pliku."))
            }
        } catch (refusal: Refusal) {
            send(exchange, refusal.status, JSONObject().put("error", refusal.message))
        } catch (error: JSONException) {
            send(exchange, 400, JSONObject().put("error", "Nieprawidłowe zapytanie."))
        }
    }

    private fun send(exchange: HttpExchange, status: Int, json: JSONObject) =
        send(exchange, status, "application/json; charset=UTF-8", json.toString().toByteArray())

    /**
     * The length is sent before the body, and closing the body stream through use ends the
     * exchange.
     */
    private fun send(exchange: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /**
     * The action is the first action parameter of the raw query, URL-decoded. Order matters:
     * bootstrap needs no session and ranking without a token gives the public boards, but a token
     * that matches no player gets 401, even for ranking.
     */
    private fun api(exchange: HttpExchange): JSONObject {
        val action = exchange.requestURI.rawQuery.orEmpty().split('&').map { it.split('=', limit = 2) }
            .firstOrNull { it[0] == "action" }?.getOrNull(1)?.let { URLDecoder.decode(it, "UTF-8") }
        val token = exchange.requestHeaders.getFirst("X-Tetris-Token")
        val raw = exchange.requestBody.readBytes()
        val caller = players.find { token != null && it.token == token }
        if (action == "bootstrap") return bootstrap(caller, JSONObject(String(raw, Charsets.UTF_8)))
        if (action == "ranking" && token.isNullOrBlank()) return ranking(null)
        val me = caller ?: throw Refusal(401, "Sesja wygasła. Uruchom grę ponownie.")
        // The upload is multipart, so it is handled before the body is parsed as JSON.
        if (action == "avatar-upload") return avatarUpload(me, exchange.requestHeaders.getFirst("Content-Type").orEmpty(), raw)
        // An empty body becomes an empty object, so optString fields read as empty and required
        // getters throw into the 400 path.
        val body = if (raw.isEmpty()) JSONObject() else JSONObject(String(raw, Charsets.UTF_8))
        return when (action) {
            "profile" -> withProfile(me)
            "ranking" -> ranking(me)
            "nickname" -> {
                val nickname = body.optString("nickname").trim()
                if (nickname.isBlank()) throw Refusal(400, "Pseudonim nie może być pusty.")
                // Names are unique regardless of case, but the caller is skipped, so changing only
                // the case of one's own name is allowed.
                if (players.any { it !== me && it.nickname.equals(nickname, ignoreCase = true) }) throw Refusal(409, "Ten pseudonim jest już zajęty.")
                me.nickname = nickname
                withProfile(me)
            }
            "friend-search-visibility" -> withProfile(me.apply { visible = body.getBoolean("visible") })
            "login" -> {
                // An unknown login and a wrong password give the same 403.
                val account = accounts[body.optString("login")]
                if (account == null || account.first != body.optString("password")) throw Refusal(403, "Nieprawidłowy login lub hasło konta LKH.")
                me.login = body.optString("login")
                me.customerId = account.second
                withProfile(me)
            }
            "logout" -> withProfile(me.apply { login = null; customerId = null })
            "shop" -> shop(me)
            "shop-purchase" -> purchase(me, product(body))
            "shop-activate" -> {
                val product = product(body)
                if (product.kind != "block_skin" || product.code !in me.owned) throw Refusal(403, "Ten motyw nie jest kupiony.")
                me.skin = product.code
                shop(me)
            }
            "social" -> social(me)
            "player-search" -> {
                val query = body.optString("query").trim()
                if (query.isBlank()) throw Refusal(400, "Wpisz pseudonim gracza.")
                // Search skips the caller and players whose visible is false, and matches any part
                // of the nickname regardless of case.
                JSONObject().put("players", JSONArray(players.filter { it !== me && it.visible && it.nickname.contains(query, ignoreCase = true) }.map { socialPlayer(it, me) }))
            }
            "friend-request" -> {
                val other = other(body)
                // Checked in this order: self, already a friend or already asked, then the
                // caller's own list at FRIEND_LIMIT; the other player's list is checked only on
                // accept.
                when {
                    other === me -> throw Refusal(400, "Nie możesz zaprosić samego siebie.")
                    other in me.friends || other in me.asked -> throw Refusal(409, "Ten gracz jest już zaproszony lub jest Twoim znajomym.")
                    me.friends.size >= FRIEND_LIMIT -> throw Refusal(409, "Twoja lista znajomych jest pełna.")
                }
                me.asked += other
                social(me)
            }
            "friend-accept" -> {
                val other = other(body)
                if (me !in other.asked) throw Refusal(404, "Brak zaproszenia od tego gracza.")
                // Accepting refuses if either list is full, then clears the request both ways and
                // adds each player to the other's friends.
                if (me.friends.size >= FRIEND_LIMIT || other.friends.size >= FRIEND_LIMIT) throw Refusal(409, "Lista znajomych jest pełna.")
                other.asked -= me
                me.asked -= other
                me.friends += other
                other.friends += me
                social(me)
            }
            "friend-remove" -> {
                val other = other(body)
                // Removing never fails for a known player and also clears requests both ways, so
                // it serves to cancel or decline as well.
                me.friends -= other
                other.friends -= me
                me.asked -= other
                other.asked -= me
                social(me)
            }
            "start-game" -> {
                // The client may bring its own gameId; a blank one gets a random UUID, and the
                // game starts unfinished.
                val gameId = body.optString("gameId").ifBlank { UUID.randomUUID().toString() }
                sessions[gameId] = me to false
                JSONObject().put("gameId", gameId)
            }
            "finish-game" -> finishGame(me, body)
            else -> throw Refusal(404, "Nieznana akcja.")
        }
    }

    private fun bootstrap(caller: Player?, body: JSONObject): JSONObject {
        // deviceId is checked first, so even a caller with a valid token needs it.
        val deviceId = body.optString("deviceId").ifBlank { throw Refusal(400, "Brak identyfikatora urządzenia.") }
        // Found by token first, then by device id, else created with a free nickname; the reply
        // carries that player's token.
        val player = caller ?: players.find { it.deviceId == deviceId } ?: Player(UUID.randomUUID().toString(), deviceId, freeNickname(body.optString("nickname"))).also(players::add)
        return withProfile(player).put("token", player.token)
    }

    private fun freeNickname(wanted: String): String {
        val taken = { name: String -> players.any { it.nickname.equals(name, ignoreCase = true) } }
        if (wanted.isNotBlank() && !taken(wanted.trim())) return wanted.trim()
        // Taken names are compared regardless of case; with two players and a blank or taken wish,
        // Gracz3 is tried first, then Gracz4 and so on.
        return generateSequence(players.size + 1) { it + 1 }.map { "Gracz$it" }.first { !taken(it) }
    }

    private fun avatarUpload(me: Player, contentType: String, raw: ByteArray): JSONObject {
        val boundary = contentType.substringAfter("boundary=", "").ifBlank { throw Refusal(400, "Brak pliku avatara.") }
        // ISO-8859-1 maps each byte to one char, so indexes into text are byte offsets into raw.
        val text = String(raw, Charsets.ISO_8859_1)
        val part = text.indexOf("name=\"avatar\"").takeIf { it >= 0 } ?: throw Refusal(400, "Brak pliku avatara.")
        // The file starts after the blank line that ends the avatar part's headers and stops
        // before the CRLF and the next boundary. With no blank line indexOf gives -1, so start is
        // 3 and the check below refuses it.
        val start = text.indexOf("\r\n\r\n", part) + 4
        val end = text.indexOf("\r\n--$boundary", start)
        if (start < 4 || end < start) throw Refusal(400, "Brak pliku avatara.")
        val jpeg = raw.copyOfRange(start, end)
        // Only data opening with the JPEG start bytes FF D8 FF is kept.
        if (jpeg.size < 3 || jpeg[0] != 0xFF.toByte() || jpeg[1] != 0xD8.toByte() || jpeg[2] != 0xFF.toByte()) {
            throw Refusal(400, "Avatar musi być zdjęciem JPEG.")
        }
        // The counter in the path gives each upload a new URL; earlier files stay served.
        val path = "/avatars/${me.id}-${avatars.size + 1}.jpg"
        avatars[path] = jpeg
        me.avatarUrl = baseUrl + path
        return withProfile(me)
    }

    private fun finishGame(me: Player, body: JSONObject): JSONObject {
        val gameId = body.getString("gameId")
        val game = sessions[gameId]
        // Refused when the game was already finished, belongs to another player, or is unknown and
        // not sent as offline. An offline game with a new gameId is accepted and recorded as
        // finished, so sending it again fails.
        if (game?.second == true || game != null && game.first !== me || game == null && !body.optBoolean("offline")) {
            throw Refusal(409, "Ta gra jest nieznana albo została już zakończona.")
        }
        sessions[gameId] = me to true
        val score = body.getInt("score")
        // Scores count toward the month the server's clock is in when the game is finished.
        val month = YearMonth.now().toString()
        me.best = maxOf(me.best, score)
        me.monthBest[month] = maxOf(me.monthBest[month] ?: 0, score)
        // challenge() first resets the counters if the month changed; days is a set, so several
        // games on one day count as one day.
        challenge(me).apply {
            games += 1
            lines += body.optInt("lines")
            level = maxOf(level, body.optInt("level"))
            days += LocalDate.now()
        }
        var vipDays = 0
        // The reward is given once per challenge month, and VIP time extends from the later of
        // today and the current end: ending in 10 days with 5 reward days gives 15 days from
        // today.
        if (!me.claimed && completed(me)) {
            me.claimed = true
            vipDays = targets[4]
            me.vipUntil = maxOf(LocalDate.now(), me.vipUntil ?: LocalDate.now()).plusDays(vipDays.toLong())
        }
        var amount = 0
        // Rank among positive monthly scores of all players, customers or not; the sort keeps list
        // order for ties, and a player not on the list gets 0, outside 1..3.
        val rank = monthlyScores().filter { it.second > 0 }.sortedByDescending { it.second }.indexOfFirst { it.first === me } + 1
        // Only players with a customerId win, at most once per month.
        if (me.customerId != null && rank in 1..3 && me.prizeMonth != month) {
            amount = monthlyPrizeForRank(rank)
            me.gems += amount
            me.prizeMonth = month
        }
        return withProfile(me)
            .put("allTime", board(players.map { it to it.best }, me))
            .put("monthly", board(monthlyScores(), me))
            .put("reward", JSONObject().put("amount", amount).put("vipDays", vipDays))
    }

    private fun ranking(caller: Player?): JSONObject {
        val json = JSONObject()
            .put("month", YearMonth.now().toString())
            .put("allTime", board(players.map { it to it.best }, caller))
            .put("monthly", board(monthlyScores(), caller))
        return if (caller == null) json else json.put("profile", profile(caller))
    }

    /**
     * Players without a game this month get 0, which board leaves out.
     */
    private fun monthlyScores() = players.map { it to (it.monthBest[YearMonth.now().toString()] ?: 0) }

    /** The top 50 by score; the caller's own entry, and the entries around it when it stands below them. */
    private fun board(scores: List<Pair<Player, Int>>, me: Player?): JSONObject {
        // Zero scores drop out, and tied scores keep list order and still get different ranks.
        val ranked = scores.filter { it.second > 0 }.sortedByDescending { it.second }
        val entries = ranked.mapIndexed { index, (player, score) ->
            JSONObject().put("rank", index + 1).put("nickname", player.nickname).put("score", score)
                .put("vip", vipDays(player) > 0).put("avatarUrl", player.avatarUrl ?: JSONObject.NULL)
        }
        val json = JSONObject().put("entries", JSONArray(entries.take(50)))
        val own = ranked.indexOfFirst { it.first === me }
        // player is set whenever the caller has a positive score, even inside the top 50.
        if (own >= 0) json.put("player", entries[own])
        // Only from rank 51 on: with own index 50, subList(49, 52) sends ranks 50, 51 and 52,
        // clamped at the list's end.
        if (own >= 50) json.put("playerContext", JSONArray(entries.subList(own - 1, minOf(own + 2, entries.size))))
        return json
    }

    private fun product(body: JSONObject) = products.find { it.code == body.optString("productCode") } ?: throw Refusal(404, "Nie ma takiego produktu.")

    private fun purchase(me: Player, product: Product): JSONObject {
        // A skin can be bought once, VIP again and again; each VIP purchase adds 30 days from the
        // later of today and the current end.
        if (product.kind == "block_skin" && product.code in me.owned) throw Refusal(409, "Ten motyw jest już kupiony.")
        // The balance is checked before anything changes, so a refused purchase costs nothing.
        if (me.gems < product.price) throw Refusal(402, "Za mało gemów: potrzebujesz ${product.price} GEM.")
        me.gems -= product.price
        if (product.kind == "vip") {
            me.vipUntil = maxOf(LocalDate.now(), me.vipUntil ?: LocalDate.now()).plusDays(30)
        } else {
            me.owned += product.code
        }
        return shop(me)
    }

    private fun shop(me: Player): JSONObject {
        val items = products.map {
            // VIP counts as owned while days remain; active marks just the block skin in use.
            val owned = if (it.kind == "vip") vipDays(me) > 0 else it.code in me.owned
            JSONObject().put("code", it.code).put("name", it.name).put("description", it.description).put("priceGems", it.price)
                .put("kind", it.kind).put("accent", it.accent).put("owned", owned).put("active", it.kind == "block_skin" && it.code == me.skin)
        }
        val shop = JSONObject().put("products", JSONArray(items)).put("activeBlockSkin", me.skin).put("vipActive", vipDays(me) > 0)
            .put("vipUntil", me.vipUntil?.toString() ?: JSONObject.NULL).put("vipDaysRemaining", vipDays(me))
        return withProfile(me).put("shop", shop)
    }

    private fun other(body: JSONObject) = players.find { it.id == body.optString("playerId") } ?: throw Refusal(404, "Nie ma takiego gracza.")

    private fun social(me: Player): JSONObject {
        // Friend boards rank only the caller and friends, and incoming requests below come from
        // scanning every player's asked set.
        val circle = listOf(me) + me.friends
        val monthly = YearMonth.now().toString()
        return JSONObject().put(
            "social",
            JSONObject()
                .put("friendsMonthly", board(circle.map { it to (it.monthBest[monthly] ?: 0) }, me))
                .put("friendsAllTime", board(circle.map { it to it.best }, me))
                .put("friendCount", me.friends.size)
                .put("friendLimit", FRIEND_LIMIT)
                .put("friends", JSONArray(me.friends.map { socialPlayer(it, me) }))
                .put("incoming", JSONArray(players.filter { me in it.asked }.map { socialPlayer(it, me) }))
                .put("outgoing", JSONArray(me.asked.map { socialPlayer(it, me) })),
        )
    }

    private fun socialPlayer(player: Player, me: Player): JSONObject {
        // The first match wins: friends, then requests sent, then requests received.
        val relationship = when {
            player in me.friends -> "accepted"
            player in me.asked -> "outgoing"
            me in player.asked -> "incoming"
            else -> null
        }
        return JSONObject().put("playerId", player.id).put("nickname", player.nickname).put("vip", vipDays(player) > 0)
            .put("avatarUrl", player.avatarUrl ?: JSONObject.NULL).put("relationship", relationship ?: JSONObject.NULL)
    }

    /**
     * Whole days from today to vipUntil, never below 0; an end of today gives 0, so VIP is
     * inactive on the vipUntil date itself, and an end of tomorrow gives 1.
     */
    private fun vipDays(player: Player) = player.vipUntil?.let { ChronoUnit.DAYS.between(LocalDate.now(), it).toInt().coerceAtLeast(0) } ?: 0

    /** The challenge starts again each month. */
    private fun challenge(player: Player): Player = player.apply {
        val month = YearMonth.now().toString()
        if (challengeMonth != month) {
            challengeMonth = month
            games = 0
            lines = 0
            level = 0
            days.clear()
            claimed = false
        }
    }

    private fun completed(player: Player) = challenge(player).run {
        // All four targets must be met; the reward days in targets[4] play no part.
        games >= targets[0] && lines >= targets[1] && level >= targets[2] && days.size >= targets[3]
    }

    private fun profile(player: Player): JSONObject {
        val challenge = challenge(player)
        // A player counts as a customer, and is eligible for gems, exactly while a customerId is
        // linked.
        val customer = player.customerId != null
        return JSONObject()
            .put("playerId", player.id)
            .put("nickname", player.nickname)
            .put("lkhAuthenticated", customer)
            .put("accountType", if (customer) "customer" else "guest")
            .put("ecosystemAccountUuid", player.login?.let { UUID.nameUUIDFromBytes(it.toByteArray()).toString() } ?: JSONObject.NULL)
            .put("customerId", player.customerId ?: JSONObject.NULL)
            .put("bestScore", player.best)
            .put("gemsBalance", player.gems)
            .put("gemsEligible", customer)
            .put("activeBlockSkin", player.skin)
            .put("vipActive", vipDays(player) > 0)
            .put("vipUntil", player.vipUntil?.toString() ?: JSONObject.NULL)
            .put("avatarUrl", player.avatarUrl ?: JSONObject.NULL)
            .put("friendSearchVisible", player.visible)
            .put(
                "vipChallenge",
                JSONObject().put("month", challenge.challengeMonth)
                    .put("games", challenge.games).put("gamesRequired", targets[0])
                    .put("lines", challenge.lines).put("linesRequired", targets[1])
                    .put("level", challenge.level).put("levelRequired", targets[2])
                    .put("days", challenge.days.size).put("daysRequired", targets[3])
                    .put("rewardDays", targets[4]).put("completed", completed(player)).put("claimed", challenge.claimed),
            )
    }

    private fun withProfile(player: Player) = JSONObject().put("profile", profile(player))

    private fun release(): JSONObject {
        // The APK is read on each manifest request, so size and the lowercase hex SHA-256 describe
        // the file as it was then.
        val apk = releaseApk.readBytes()
        return JSONObject()
            .put("version", System.getProperty("titan_tetris.standin.releaseVersion") ?: "2.1.48")
            .put("versionCode", (System.getProperty("titan_tetris.standin.releaseVersionCode") ?: "66").toLong())
            .put("minimumVersionCode", System.getProperty("titan_tetris.standin.minimumVersionCode")?.toLong() ?: ReleaseUpdateChecker.CURRENT_VERSION_CODE)
            .put("downloadUrl", "$baseUrl/${releaseApk.name}")
            .put("sha256", MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) })
            .put("size", apk.size)
            .put("signingCertificateSha256", ReleaseUpdateChecker.TRUSTED_SIGNING_CERTIFICATE_SHA256)
            .put("legacySigningCertificateSha256", ReleaseUpdateChecker.TRUSTED_LEGACY_SIGNING_CERTIFICATE_SHA256)
    }

    private companion object {
        /**
         * Applied to both lists when accepting but only to the sender's when requesting.
         */
        const val FRIEND_LIMIT = 100
    }
}
