/*
 * Exercises the update path against the local server at standIn's URLs: the launch check offering
 * a release, a required release halting play, and ReleaseUpdateInstaller refusing downloads that
 * break the manifest. The other tests call ReleaseUpdateChecker's parsing, URL and version helpers
 * directly.
 */
package pl.ixlerel.titan_tetris

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import pl.ixlerel.titan_tetris.ReleaseUpdateChecker.isNewerVersion
import pl.ixlerel.titan_tetris.ReleaseUpdateChecker.isTrustedDownloadUrl
import pl.ixlerel.titan_tetris.ReleaseUpdateChecker.parseReleaseInfo

@RunWith(RobolectricTestRunner::class)
class UpdateTest : AppTest() {
    @Test
    fun theStandInsReleaseIsOfferedAndItsApkRefusedByTheInstaller() {
        // The property points the app's update check at the local manifest and is set before
        // startApp launches the activity.
        System.setProperty("titan_tetris.releaseManifestUrl", standIn.manifestUrl)
        startApp()
        val view = waitForDialogText("Dostępna jest wersja 2.1.48.")
        view.click("AKTUALIZUJ")
        // The stand-in's APK carries no signature of the maker's key, so Android refuses it.
        waitFor("the refusal") { view.texts().contains("Android nie rozpoznaje pobranego pakietu APK.") }
        view.click("PÓŹNIEJ")
        assertFalse(dialog().isShowing)
    }

    @Test
    fun aRequiredUpdateCannotBeClosedAndStopsTheGame() {
        // Raising the server's minimumVersionCode to 66, the offered versionCode, turns the offer
        // into a required one; finally clears it so later tests get the default.
        System.setProperty("titan_tetris.standin.minimumVersionCode", "66")
        try {
            System.setProperty("titan_tetris.releaseManifestUrl", standIn.manifestUrl)
            val activity = startApp()
            val view = waitForDialogText("Ta aktualizacja jest wymagana, aby grać dalej.")
            assertFalse(view.texts().contains("PÓŹNIEJ"))
            // engine.current.y staying the same over 3000 ms of idle time shows the game is halted
            // while the dialog is up.
            val y = activity.engine.current.y
            idle(3000)
            assertEquals(y, activity.engine.current.y)
        } finally {
            System.clearProperty("titan_tetris.standin.minimumVersionCode")
        }
    }

    @Test
    fun theInstallerRefusesAWrongSizeOrChecksum() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val release = ReleaseUpdateChecker.fetchRelease(standIn.manifestUrl, allowDebugLocalhost = true)!!
        // Each copy breaks one manifest field against the real APK, and the installer must report
        // that field's message through onError.
        listOf(
            release.copy(size = release.size + 1) to "Rozmiar aktualizacji nie zgadza się z manifestem.",
            release.copy(sha256 = "0".repeat(64)) to "Suma kontrolna aktualizacji jest nieprawidłowa.",
        ).forEach { (wrong, message) ->
            var error: String? = null
            ReleaseUpdateInstaller(activity).downloadAndInstall(wrong, true, object : ReleaseUpdateInstaller.Listener {
                override fun onStatus(message: String) = Unit
                override fun onProgress(percent: Int) = Unit
                override fun onError(message: String) { error = message }
            })
            waitFor(message) { error != null }
            assertEquals(message, error)
        }
    }

    @Test
    fun parseReleaseInfoRefusesBadManifests() {
        // A manifest that parses; its sha256 is 32 upper-case byte pairs split by colons, which
        // parsing turns into 64 lower-case hex digits.
        val valid = JSONObject()
            .put("version", "2.1.48").put("versionCode", 66).put("minimumVersionCode", 60)
            .put("downloadUrl", "https://downloads.example/assets/downloads/titans-tetris/Titans-Tetris-2.1.48.apk")
            .put("sha256", "AB:".repeat(31) + "AB").put("size", 1000)
            .put("signingCertificateSha256", ReleaseUpdateChecker.TRUSTED_SIGNING_CERTIFICATE_SHA256)
            .put("legacySigningCertificateSha256", ReleaseUpdateChecker.TRUSTED_LEGACY_SIGNING_CERTIFICATE_SHA256)
        val parsed = parseReleaseInfo(valid.toString())!!
        assertEquals("ab".repeat(32), parsed.sha256)
        // With minimumVersionCode 60, code 65 may skip the update; with the field removed, 65 is
        // expected to need it.
        assertFalse(parsed.isRequiredFor(65))
        assertTrue(parseReleaseInfo(JSONObject(valid.toString()).apply { remove("minimumVersionCode") }.toString())!!.isRequiredFor(65))
        // Each pair spoils one field of the valid manifest and parsing must give null: a two-part
        // version, zero versionCode, zero size, a size one byte over 100 MiB, a short sha256, a
        // signing certificate other than the trusted one, an empty legacy one, and a local http
        // URL while allowDebugLocalhost is off.
        listOf(
            "version" to "2.1", "versionCode" to 0, "size" to 0, "size" to 100L * 1024 * 1024 + 1, "sha256" to "abc",
            "signingCertificateSha256" to "cd".repeat(32), "legacySigningCertificateSha256" to "",
            "downloadUrl" to "http://127.0.0.1/Titans-Tetris-2.1.48.apk",
        ).forEach { (key, value) ->
            assertNull("$key = $value", parseReleaseInfo(JSONObject(valid.toString()).put(key, value).toString()))
        }
        assertNotNull(parseReleaseInfo(JSONObject(valid.toString()).put("downloadUrl", "http://127.0.0.1:9/a.apk").toString(), allowDebugLocalhost = true))
        assertNull(parseReleaseInfo("not json"))
    }

    @Test
    fun onlyTheReleaseHostOrAllowedLocalHostsAreTrusted() {
        // Trust needs https on the default port, this host, this folder and a Titans-Tetris name;
        // the list below breaks each of these, adds user info or a fragment, and tries a local URL
        // without the flag.
        val base = "https://downloads.example/assets/downloads/titans-tetris/"
        assertTrue(isTrustedDownloadUrl(base + "Titans-Tetris-latest.apk"))
        assertTrue(isTrustedDownloadUrl(base + "Titans-Tetris-2.1.48.apk"))
        listOf(
            "http://downloads.example/assets/downloads/titans-tetris/Titans-Tetris-latest.apk",
            "https://downloads.example:8443/assets/downloads/titans-tetris/Titans-Tetris-latest.apk",
            "https://evil.example/assets/downloads/titans-tetris/Titans-Tetris-latest.apk",
            "https://user@downloads.example/assets/downloads/titans-tetris/Titans-Tetris-latest.apk",
            base + "Titans-Tetris-latest.apk#x", base + "other.apk", "https://downloads.example/Titans-Tetris-latest.apk",
            "http://127.0.0.1:8787/a.apk",
        ).forEach { assertFalse(it, isTrustedDownloadUrl(it)) }
        // With the flag, localhost is trusted for any .apk path, but a non-apk file or a
        // non-loopback address is still refused.
        assertTrue(isTrustedDownloadUrl("http://localhost:8787/any/a.apk", allowDebugLocalhost = true))
        assertFalse(isTrustedDownloadUrl("http://127.0.0.1:8787/a.json", allowDebugLocalhost = true))
        assertFalse(isTrustedDownloadUrl("http://192.0.2.1/a.apk", allowDebugLocalhost = true))
    }

    @Test
    fun versionsCompareAsNumbers() {
        // 2.10.0 is newer than 2.1.47 because parts compare as numbers; a two-part version and an
        // eleven-digit part are expected not to count as newer.
        assertTrue(isNewerVersion("2.1.47", "2.1.48"))
        assertTrue(isNewerVersion("2.1.47", "2.10.0"))
        assertFalse(isNewerVersion("2.1.47", "2.1.47"))
        assertFalse(isNewerVersion("2.1.47", "2.0.99"))
        assertFalse(isNewerVersion("2.1.47", "2.2"))
        assertFalse(isNewerVersion("2.1.47", "99999999999.0.0"))
    }
}
