/*
 * Downloads the release manifest, checks every field and returns a ReleaseInfo, or null when
 * anything fails. fetchRelease checks the manifest URL with isTrustedUrl, reads the JSON and hands
 * the text to parseReleaseInfo. parseReleaseInfo normalizes the digests, checks the numbers and
 * the download URL, and compares both certificate digests with the built-in constants.
 * isNewerVersion compares dotted versions numerically, so callers can decide whether the fetched
 * release is ahead of CURRENT_VERSION.
 */
package pl.ixlerel.titan_tetris

import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.Locale

import org.json.JSONObject

object ReleaseUpdateChecker {
    const val CURRENT_VERSION = "2.1.47"
    const val CURRENT_VERSION_CODE = 65L

    /**
     * Upper bound on the announced APK size, which is 104,857,600 bytes.
     */
    private const val MAX_APK_BYTES = 100L * 1024L * 1024L

    const val RELEASE_INFO_URL = "https://downloads.example/assets/downloads/titans-tetris/version.json"
    const val DOWNLOAD_URL = "https://downloads.example/assets/downloads/titans-tetris/Titans-Tetris-latest.apk"
    const val TRUSTED_SIGNING_CERTIFICATE_SHA256 =
        "ac29956d1c6ec28fe879aa0fa12edc926fafd52dc3e842ce60727e5b7eb451e3"
    const val TRUSTED_LEGACY_SIGNING_CERTIFICATE_SHA256 =
        "f9a751d31cee8369a697bd5746f22564c87524d3f4c6b485704242b00971633d"

    private val VERSION_PATTERN = Regex("\\d+\\.\\d+\\.\\d+")
    /**
     * Expects lowercase hex with no separators, so values pass through normalizeSha256 before they
     * are matched.
     */
    private val SHA256_PATTERN = Regex("[a-f0-9]{64}")
    /**
     * Accepts the fixed latest name or a three-part numeric version, e.g.
     * Titans-Tetris-2.1.47.apk.
     */
    private val APK_FILENAME_PATTERN = Regex("Titans-Tetris-(?:latest|\\d+\\.\\d+\\.\\d+)\\.apk")

    fun fetchLatestRelease(): ReleaseInfo? =
        fetchRelease(RELEASE_INFO_URL)

    fun fetchRelease(
        manifestUrl: String,
        allowDebugLocalhost: Boolean = false,
    ): ReleaseInfo? {
        if (!isTrustedManifestUrl(manifestUrl, allowDebugLocalhost)) return null
        val connection = (URL(manifestUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 5000
            readTimeout = 8000
            useCaches = false
            // Redirects are not followed, so a 3xx answer falls outside 200..299 and yields null.
            instanceFollowRedirects = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "Titans-Tetris/$CURRENT_VERSION")
        }
        return try {
            // This early return still runs the finally block, so the connection is disconnected.
            if (connection.responseCode !in 200..299) return null
            connection.inputStream.bufferedReader().use { parseReleaseInfo(it.readText(), allowDebugLocalhost) }
        } catch (_: Exception) {
            // Read and parse failures inside the try become null rather than propagating.
            null
        } finally {
            connection.disconnect()
        }
    }

    fun fetchLatestVersion(): String? = fetchLatestRelease()?.version

    internal fun parseReleaseInfo(
        json: String,
        allowDebugLocalhost: Boolean = false,
    ): ReleaseInfo? {
        return try {
            val obj = JSONObject(json)
            val version = obj.optString("version").trim()
            val versionCode = obj.optLong("versionCode", 0L)
            // A missing minimum defaults to versionCode itself, which makes the release mandatory
            // for any older build.
            val minimumVersionCode = obj.optLong("minimumVersionCode", versionCode)
            val downloadUrl = obj.optString("downloadUrl").trim()
            // Digests are normalized first, and a missing or malformed one returns null before the
            // other checks run.
            val sha256 = normalizeSha256(obj.optString("sha256")) ?: return null
            val size = obj.optLong("size", 0L)
            val signingCertificateSha256 = normalizeSha256(
                obj.optString("signingCertificateSha256"),
            ) ?: return null
            val legacySigningCertificateSha256 = normalizeSha256(
                obj.optString("legacySigningCertificateSha256"),
            ) ?: return null
            if (!VERSION_PATTERN.matches(version)) return null
            // Missing numeric fields default to 0 and are rejected here, as is any size above
            // MAX_APK_BYTES.
            if (versionCode <= 0L || minimumVersionCode <= 0L || size <= 0L || size > MAX_APK_BYTES) {
                return null
            }
            if (!isTrustedDownloadUrl(downloadUrl, allowDebugLocalhost)) return null
            // Both digests must equal the constants exactly, and the earlier normalization means
            // letter case and colons in the manifest do not matter.
            if (signingCertificateSha256 != TRUSTED_SIGNING_CERTIFICATE_SHA256) return null
            if (legacySigningCertificateSha256 != TRUSTED_LEGACY_SIGNING_CERTIFICATE_SHA256) {
                return null
            }
            ReleaseInfo(
                version = version,
                versionCode = versionCode,
                minimumVersionCode = minimumVersionCode,
                downloadUrl = downloadUrl,
                sha256 = sha256,
                size = size,
                signingCertificateSha256 = signingCertificateSha256,
                legacySigningCertificateSha256 = legacySigningCertificateSha256,
            )
        } catch (_: Exception) {
            // A JSON syntax error or a wrongly typed value ends here as null.
            null
        }
    }

    /**
     * Compares the parts left to right and stops at the first difference. For example, 2.1.47
     * against 2.2.0 stops at the middle part, where 2 > 1 gives true. Equal or unparsable versions
     * give false.
     */
    fun isNewerVersion(currentVersion: String, candidateVersion: String): Boolean {
        val current = parseVersion(currentVersion) ?: return false
        val candidate = parseVersion(candidateVersion) ?: return false
        for (index in current.indices) {
            if (candidate[index] != current[index]) return candidate[index] > current[index]
        }
        return false
    }

    fun isTrustedDownloadUrl(
        value: String,
        allowDebugLocalhost: Boolean = false,
    ): Boolean = isTrustedUrl(value, allowDebugLocalhost, requireJson = false)

    private fun isTrustedManifestUrl(value: String, allowDebugLocalhost: Boolean): Boolean =
        isTrustedUrl(value, allowDebugLocalhost, requireJson = true)

    // Dopuszcza tylko HTTPS na hoście wydań albo, gdy allowDebugLocalhost, HTTP na lokalnych hostach.
    private fun isTrustedUrl(value: String, allowDebugLocalhost: Boolean, requireJson: Boolean): Boolean {
        val uri = runCatching { URI(value) }.getOrNull() ?: return false
        if (uri.userInfo != null || uri.fragment != null) return false
        val host = uri.host?.lowercase(Locale.ROOT) ?: return false
        val isDebugLocal = allowDebugLocalhost &&
            uri.scheme.equals("http", true) &&
            host in setOf("127.0.0.1", "localhost", "10.0.2.2")
        val isProduction = uri.scheme.equals("https", true) &&
            host == "downloads.example" &&
            (uri.port == -1 || uri.port == 443)
        if (!isProduction && !isDebugLocal) return false
        val path = uri.path.orEmpty()
        // Local debug URLs only need the right extension, not the production path.
        if (isDebugLocal) return if (requireJson) path.endsWith(".json") else path.endsWith(".apk")
        if (!path.startsWith("/assets/downloads/titans-tetris/")) return false
        val fileName = path.removePrefix("/assets/downloads/titans-tetris/")
        // The file name must match exactly, so a deeper path such as a subfolder before
        // version.json fails.
        return if (requireJson) fileName == "version.json" else APK_FILENAME_PATTERN.matches(fileName)
    }

    private fun normalizeSha256(value: String): String? {
        // Example: "AB:CD..." becomes "abcd...", so colon-separated uppercase fingerprints are
        // accepted.
        val normalized = value.trim().lowercase(Locale.ROOT).replace(":", "")
        return normalized.takeIf { SHA256_PATTERN.matches(it) }
    }

    private fun parseVersion(version: String): List<Int>? {
        if (!VERSION_PATTERN.matches(version)) return null
        // The non-local return makes parseVersion return null if a part overflows Int, even though
        // the pattern matched.
        return version.split('.').map { it.toIntOrNull() ?: return null }
    }
}
