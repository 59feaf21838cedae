/*
 * An IOException for service failures, carrying a retry hint and an optional HTTP status.
 */
package pl.ixlerel.titan_tetris

import java.io.IOException

class LeaderboardException(
    message: String,
    val retryable: Boolean = true,
    val statusCode: Int? = null
) : IOException(message)
