/*
 * Turns a thrown error into a Polish message for the user. Leaderboard errors keep their own
 * message unless it is null or blank. Any other error is matched by searching its whole cause
 * chain for connection, timeout, TLS and general I/O failures in that order, ending with a generic
 * message.
 */
package pl.ixlerel.titan_tetris

import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

internal object UserFacingError {
    const val NO_INTERNET =
        "Brak połączenia z internetem. Ta funkcja będzie dostępna po odzyskaniu połączenia."

    fun message(error: Throwable): String {
        if (error is LeaderboardException) {
            return error.message
                ?.takeIf { it.isNotBlank() }
                ?: "Nie udało się wykonać tej operacji. Spróbuj ponownie."
        }

        // The error itself followed by all of its causes
        val chain = generateSequence(error) { it.cause }.toList()

        // A connection failure anywhere in the chain takes priority, so a chain holding both
        // UnknownHostException and SocketTimeoutException yields NO_INTERNET.
        if (chain.any { it is UnknownHostException || it is ConnectException || it is NoRouteToHostException }) {
            return NO_INTERNET
        }
        if (chain.any { it is SocketTimeoutException }) {
            return "Połączenie jest zbyt wolne lub chwilowo niedostępne. Spróbuj ponownie."
        }
        if (chain.any { it is SSLException }) {
            return "Nie udało się bezpiecznie połączyć z usługą gry. Spróbuj ponownie później."
        }
        // SSLException, SocketTimeoutException and the connection types are all IOException
        // subclasses, so this broad check must stay after them or they would never be reached.
        if (chain.any { it is IOException }) {
            return "Nie udało się połączyć z usługą gry. Sprawdź internet i spróbuj ponownie."
        }

        return "Nie udało się wykonać tej operacji. Spróbuj ponownie."
    }
}
