/*
 * Runs every snapshot type through OfflinePlayerStateCodec and back, expecting equal objects, and
 * checks that bad text decodes to null. It also pins the Polish text UserFacingError.message
 * picks: a non-blank LeaderboardException message is passed on, and network failures map to fixed
 * texts by exception type.
 */
package pl.ixlerel.titan_tetris

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class StateTest {
    @Test
    fun theCodecRoundTripsEverySnapshot() {
        // customerId, avatarUrl and friendSearchVisible are overridden on the test profile, so the
        // round trip covers them as well.
        val profile = testProfile().copy(customerId = 7, avatarUrl = "http://127.0.0.1/a.jpg", friendSearchVisible = false)
        val board = RankingBoard(listOf(entry(1, "A", 900)), entry(61, "Ja", 100), listOf(entry(60, "B", 120)))
        // The second board has no player entry, so a null player must survive the codec too.
        val ranking = RankingSnapshot("2026-12", board, board.copy(player = null), profile)
        val shop = ShopSnapshot(listOf(ShopProduct("neon", "NEON", "Róż", 60, "block_skin", "#FF4FD8", true, false)), "classic", true, "2027-01-01", 15, profile)
        val player = SocialPlayer("p2", "Ola", true, null, "incoming")
        val social = SocialSnapshot(board, board, 1, 100, listOf(player.copy(relationship = "accepted")), listOf(player), emptyList())
        with(OfflinePlayerStateCodec) {
            assertEquals(profile, decodeProfile(encodeProfile(profile)))
            assertEquals(ranking, decodeRanking(encodeRanking(ranking)))
            assertEquals(shop, decodeShop(encodeShop(shop)))
            assertEquals(social, decodeSocial(encodeSocial(social)))
            // Blank text, JSON that lacks the snapshot's other fields, and truncated JSON each
            // decode to null.
            assertNull(decodeProfile(" "))
            assertNull(decodeRanking("{\"month\":\"2026-12\"}"))
            assertNull(decodeShop("{"))
        }
    }

    @Test
    fun errorsBecomeTheirMessages() {
        assertEquals("Ten pseudonim jest już zajęty.", UserFacingError.message(LeaderboardException("Ten pseudonim jest już zajęty.")))
        assertEquals("Nie udało się wykonać tej operacji. Spróbuj ponownie.", UserFacingError.message(LeaderboardException(" ")))
        // The UnknownHostException is only the cause here, so message must look past the outer
        // IOException.
        assertEquals(UserFacingError.NO_INTERNET, UserFacingError.message(IOException(UnknownHostException())))
        assertEquals(UserFacingError.NO_INTERNET, UserFacingError.message(ConnectException()))
        assertEquals("Połączenie jest zbyt wolne lub chwilowo niedostępne. Spróbuj ponownie.", UserFacingError.message(SocketTimeoutException()))
        assertEquals("Nie udało się bezpiecznie połączyć z usługą gry. Spróbuj ponownie później.", UserFacingError.message(SSLException("x")))
        // A bare IOException gets the connection text, while any other exception gets the generic
        // text that a blank LeaderboardException also gets.
        assertEquals("Nie udało się połączyć z usługą gry. Sprawdź internet i spróbuj ponownie.", UserFacingError.message(IOException()))
        assertEquals("Nie udało się wykonać tej operacji. Spróbuj ponownie.", UserFacingError.message(IllegalStateException()))
    }
}
