/*
 * Describes one published release and decides whether an update is mandatory.
 */
package pl.ixlerel.titan_tetris

data class ReleaseInfo(
    val version: String,
    val versionCode: Long,
    val minimumVersionCode: Long,
    val downloadUrl: String,
    val sha256: String,
    val size: Long,
    val signingCertificateSha256: String,
    val legacySigningCertificateSha256: String,
) {
    /**
     * Example: current 64 with minimum 65 gives true, while 65 gives false.
     */
    fun isRequiredFor(currentVersionCode: Long): Boolean =
        currentVersionCode < minimumVersionCode
}
