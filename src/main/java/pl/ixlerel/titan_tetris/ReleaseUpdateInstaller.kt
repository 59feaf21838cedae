/*
 * Downloads an update APK on a background thread, checks it against the release manifest and hands
 * it to the Android package installer. downloadAndInstall lets only one run start at a time.
 * downloadAndVerify follows redirects by hand and streams the body to a .part file while hashing
 * it. verifyApkArchive checks the header, package name, version and signers before the file is
 * renamed into place. If the app may not install packages yet, the verified file waits in
 * pendingApk until resumePendingInstallationIfAllowed finds permission granted. Status, progress
 * and errors reach the listener only through runOnUiThread.
 */
package pl.ixlerel.titan_tetris

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.security.MessageDigest
import java.util.Locale

class ReleaseUpdateInstaller(private val activity: Activity) {

    interface Listener {
        fun onStatus(message: String)
        fun onProgress(percent: Int)
        fun onError(message: String)
    }

    /**
     * Set under the lock so only one download runs at a time, and cleared in the worker's finally,
     * so a failed run also frees it.
     */
    @Volatile private var downloadRunning = false
    /**
     * Verified APK waiting for install permission. The worker thread writes it and the resume path
     * reads it on the UI thread, hence volatile.
     */
    @Volatile private var pendingApk: File? = null
    /**
     * Listener of the most recently accepted download; the post helpers read it only when their
     * runnable executes.
     */
    @Volatile private var activeListener: Listener? = null

    fun downloadAndInstall(
        release: ReleaseInfo,
        allowDebugLocalhost: Boolean = false,
        listener: Listener
    ) {
        // The check and the set share one lock so two quick calls cannot both start a worker. A
        // rejected caller is told directly, not through activeListener.
        synchronized(this) {
            if (downloadRunning) {
                listener.onError("Pobieranie aktualizacji już trwa.")
                return
            }
            downloadRunning = true
            activeListener = listener
        }

        Thread {
            try {
                postStatus("Pobieranie bezpiecznej aktualizacji…")
                val apk = downloadAndVerify(release, allowDebugLocalhost)
                pendingApk = apk
                postStatus("Aktualizacja sprawdzona. Otwieram instalator Androida…")
                // Starting the installer or the settings screen has to happen on the UI thread.
                activity.runOnUiThread { openInstallerOrPermission(apk) }
            } catch (error: Exception) {
                pendingApk = null
                // Only the partial file is removed here; a finished update file from an earlier
                // run is left in place.
                File(activity.cacheDir, "$UPDATE_DIRECTORY/$UPDATE_FILENAME.part").delete()
                postError(error.message ?: "Nie udało się pobrać aktualizacji.")
            } finally {
                downloadRunning = false
            }
        }.apply {
            name = "TitansTetrisSecureUpdate"
            isDaemon = true
            start()
        }
    }

    /**
     * Retries installing pendingApk. It does nothing when no file is pending, forgets a file that
     * no longer exists, and on API 26+ returns silently until install permission is granted.
     */
    fun resumePendingInstallationIfAllowed() {
        val apk = pendingApk ?: return
        if (!apk.isFile) {
            pendingApk = null
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !activity.packageManager.canRequestPackageInstalls()
        ) {
            return
        }
        postStatus("Otwieram instalator Androida…")
        openInstaller(apk)
    }

    private fun downloadAndVerify(
        release: ReleaseInfo,
        allowDebugLocalhost: Boolean
    ): File {
        // mkdirs returns false when the directory already exists, so success is judged by
        // isDirectory instead.
        val directory = File(activity.cacheDir, UPDATE_DIRECTORY).apply { mkdirs() }
        if (!directory.isDirectory) {
            throw UpdateException("Nie można przygotować miejsca na aktualizację.")
        }
        val temporary = File(directory, "$UPDATE_FILENAME.part")
        val target = File(directory, UPDATE_FILENAME)
        // Starts from an empty partial file so leftovers of an aborted run are never appended to
        // or verified.
        temporary.delete()

        var url = release.downloadUrl
        var redirects = 0
        // Each pass makes one HTTP request. A redirect continues with the resolved URL, and every
        // URL, including the first, must pass the trusted-URL check.
        while (true) {
            if (!ReleaseUpdateChecker.isTrustedDownloadUrl(url, allowDebugLocalhost)) {
                throw UpdateException("Serwer przekierował pobieranie poza zaufany adres.")
            }
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "GET"
                connection.connectTimeout = 8_000
                connection.readTimeout = 20_000
                connection.useCaches = false
                // Redirects are followed manually so each hop can be checked and counted.
                connection.instanceFollowRedirects = false
                connection.setRequestProperty(
                    "Accept",
                    "$APK_MIME_TYPE, application/octet-stream"
                )
                connection.setRequestProperty("User-Agent", "Titans-Tetris/${ReleaseUpdateChecker.CURRENT_VERSION}")

                when (val code = connection.responseCode) {
                    in REDIRECT_CODES -> {
                        redirects += 1
                        // With MAX_REDIRECTS at 5, five redirects are followed and the sixth
                        // throws.
                        if (redirects > MAX_REDIRECTS) {
                            throw UpdateException("Serwer wykonał zbyt wiele przekierowań.")
                        }
                        val location = connection.getHeaderField("Location")
                            ?: throw UpdateException("Serwer zwrócił nieprawidłowe przekierowanie.")
                        // Location may be relative. Resolving it against the current URL turns,
                        // for example, /files/a.apk into an absolute URL on the same host.
                        url = URI(url).resolve(location).toString()
                        // The finally block still disconnects this connection before the next
                        // pass.
                        continue
                    }
                    in 200..299 -> Unit
                    else -> throw UpdateException("Serwer aktualizacji odpowiedział kodem $code.")
                }

                // contentLengthLong is -1 when the header is missing, so only a positive announced
                // length is compared.
                val announcedLength = connection.contentLengthLong
                if (announcedLength > 0L && announcedLength != release.size) {
                    throw UpdateException("Rozmiar aktualizacji nie zgadza się z manifestem.")
                }

                val digest = MessageDigest.getInstance("SHA-256")
                var downloaded = 0L
                connection.inputStream.use { input ->
                    temporary.outputStream().buffered().use { output ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            downloaded += read
                            // Size is enforced while streaming, so an oversized body stops early
                            // instead of filling the cache.
                            if (downloaded > release.size) {
                                throw UpdateException(
                                    "Pobrany plik jest większy niż zapowiedziana aktualizacja."
                                )
                            }
                            output.write(buffer, 0, read)
                            digest.update(buffer, 0, read)
                            // Example: 524288 bytes of a 2097152-byte release gives
                            // 524288*100/2097152 = 25; coerceIn keeps the value in 0..100.
                            postProgress(
                                ((downloaded * 100L) / release.size)
                                    .toInt()
                                    .coerceIn(0, 100)
                            )
                        }
                    }
                }

                // Catches a stream that ended before the announced size.
                if (downloaded != release.size) {
                    throw UpdateException("Aktualizacja nie została pobrana w całości.")
                }
                // The hex digest is compared case-insensitively, so an uppercase manifest hash
                // still matches.
                if (!digest.digest().toHex().equals(release.sha256, ignoreCase = true)) {
                    throw UpdateException("Suma kontrolna aktualizacji jest nieprawidłowa.")
                }
                // The archive is checked while it still has the .part name, so a rejected file
                // never reaches the target name.
                verifyApkArchive(temporary, release)

                // Any earlier update file is removed first so the rename has a free target name.
                target.delete()
                if (!temporary.renameTo(target)) {
                    throw UpdateException("Nie można przygotować pobranej aktualizacji do instalacji.")
                }
                postProgress(100)
                return target
            } finally {
                connection.disconnect()
            }
        }
    }

    /**
     * Throws on the first failed check: the four header bytes, a parseable package, the same
     * package name as the running app, the exact versionName and versionCode from the manifest,
     * then the signers.
     */
    private fun verifyApkArchive(apk: File, release: ReleaseInfo) {
        apk.inputStream().use { input ->
            val magic = ByteArray(ZIP_MAGIC.size)
            // A read that returns fewer than four bytes counts as a failure.
            if (input.read(magic) != magic.size || !magic.contentEquals(ZIP_MAGIC)) {
                throw UpdateException("Pobrany plik nie jest prawidłowym pakietem APK.")
            }
        }

        val archive = archivePackageInfo(apk)
            ?: throw UpdateException("Android nie rozpoznaje pobranego pakietu APK.")
        if (archive.packageName != activity.packageName) {
            throw UpdateException("Aktualizacja jest przeznaczona dla innej aplikacji.")
        }
        if (
            archive.versionName != release.version ||
            longVersionCodeCompat(archive) != release.versionCode
        ) {
            throw UpdateException("Wersja w pliku APK nie zgadza się z manifestem aktualizacji.")
        }

        val signers = signingCertificateDigests(archive)
        val trustedSigners = setOf(
            TRUSTED_SIGNING_CERTIFICATE_SHA256,
            TRUSTED_LEGACY_SIGNING_CERTIFICATE_SHA256
        )
        // At least one certificate digest must be in the built-in trusted set. Separately, at
        // least one must equal a digest named in the manifest, and these two matches may come from
        // different certificates.
        if (signers.isEmpty() || signers.none { it in trustedSigners }) {
            throw UpdateException("Podpis cyfrowy aktualizacji nie jest zaufany.")
        }
        if (signers.none {
                it == release.signingCertificateSha256 ||
                    it == release.legacySigningCertificateSha256
            }
        ) {
            throw UpdateException("Podpis cyfrowy APK nie zgadza się z manifestem aktualizacji.")
        }
    }

    private fun archivePackageInfo(apk: File): PackageInfo? {
        // GET_SIGNING_CERTIFICATES exists from API 28; older versions only offer GET_SIGNATURES.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION")
            PackageManager.GET_SIGNATURES
        }
        return activity.packageManager.getPackageArchiveInfo(apk.absolutePath, flags)
    }

    private fun signingCertificateDigests(packageInfo: PackageInfo): Set<String> {
        // With several signers the current content signers are used. With one signer the rotation
        // history is used, so an older certificate in that lineage can also match.
        val certificates = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val signingInfo = packageInfo.signingInfo
            when {
                signingInfo == null -> emptyArray<Signature>()
                signingInfo.hasMultipleSigners() -> signingInfo.apkContentsSigners
                else -> signingInfo.signingCertificateHistory
            }
        } else {
            @Suppress("DEPRECATION")
            packageInfo.signatures
        } ?: emptyArray<Signature>()
        // Each certificate's encoded bytes are hashed with a fresh SHA-256 instance; the linked
        // set drops duplicates and keeps their order.
        return certificates.mapTo(linkedSetOf<String>()) {
            MessageDigest.getInstance("SHA-256")
                .digest(it.toByteArray())
                .toHex()
        }
    }

    /**
     * On API 26+ without install permission, this opens the per-app unknown-sources setting and
     * leaves the file in pendingApk for the resume method.
     */
    private fun openInstallerOrPermission(apk: File) {
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !activity.packageManager.canRequestPackageInstalls()
        ) {
            postStatus(
                "Zezwól Titans Tetris na instalowanie aktualizacji, " +
                    "a instalator otworzy się automatycznie."
            )
            val intent = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${activity.packageName}")
            )
            runCatching { activity.startActivity(intent) }.onFailure {
                postError("Nie można otworzyć ustawienia zgody na instalację.")
            }
            return
        }
        openInstaller(apk)
    }

    private fun openInstaller(apk: File) {
        // Cleared first so a later resume cannot open the installer again for the same file.
        pendingApk = null
        // The authority string has to equal the FileProvider authority configured for this
        // package.
        val uri = FileProvider.getUriForFile(
            activity,
            "${activity.packageName}.update-files",
            apk
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, APK_MIME_TYPE)
            // ClipData together with the read-grant flag lets the URI permission travel with the
            // intent.
            clipData = ClipData.newRawUri("Titans Tetris update", uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val handlers = activity.packageManager.queryIntentActivities(
            intent,
            PackageManager.MATCH_DEFAULT_ONLY
        )
        // Read access is also granted explicitly to each package that resolves the intent.
        handlers.forEach {
            activity.grantUriPermission(
                it.activityInfo.packageName,
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
        }
        runCatching { activity.startActivity(intent) }.onFailure {
            postError("Nie można otworzyć instalatora Androida.")
        }
    }

    /**
     * Each post helper moves to the UI thread and reads activeListener there, so a message goes to
     * whichever listener is current when it runs.
     */
    private fun postStatus(message: String) {
        activity.runOnUiThread { activeListener?.onStatus(message) }
    }

    private fun postProgress(percent: Int) {
        activity.runOnUiThread { activeListener?.onProgress(percent) }
    }

    private fun postError(message: String) {
        activity.runOnUiThread { activeListener?.onError(message) }
    }

    /**
     * Produces two lowercase hex digits per byte. Masking with 0xff stops negative bytes from
     * sign-extending, so -1 becomes ff.
     */
    private fun ByteArray.toHex(): String = joinToString(separator = "") {
        "%02x".format(Locale.ROOT, it.toInt() and 0xff)
    }

    private fun longVersionCodeCompat(info: PackageInfo): Long {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            info.versionCode.toLong()
        }
    }

    /**
     * Its message is user-facing and is shown by the worker's catch through postError.
     */
    private class UpdateException(message: String) : Exception(message)

    companion object {
        private const val UPDATE_DIRECTORY = "update-packages"
        private const val UPDATE_FILENAME = "Titans-Tetris-update.apk"
        private const val APK_MIME_TYPE = "application/vnd.android.package-archive"
        private const val MAX_REDIRECTS = 5
        /**
         * A 304 response is not in this set, so it falls through to the error branch.
         */
        private val REDIRECT_CODES = setOf(301, 302, 303, 307, 308)
        /**
         * Compared against the first four bytes of the download, since an APK is a ZIP archive.
         */
        private val ZIP_MAGIC = byteArrayOf(0x50, 0x4b, 0x03, 0x04)

        // SHA-256 digests of the signing certificates an update must carry.
        private const val TRUSTED_SIGNING_CERTIFICATE_SHA256 =
            "ac29956d1c6ec28fe879aa0fa12edc926fafd52dc3e842ce60727e5b7eb451e3"
        /**
         * Accepted in the trusted set alongside the current certificate digest.
         */
        private const val TRUSTED_LEGACY_SIGNING_CERTIFICATE_SHA256 =
            "f9a751d31cee8369a697bd5746f22564c87524d3f4c6b485704242b00971633d"
    }
}
