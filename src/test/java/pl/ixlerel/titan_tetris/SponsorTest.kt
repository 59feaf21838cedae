/*
 * Checks the sponsor banner through a running app and through its helpers: after startApp the
 * first promotion's title and detail show, idling SPONSOR_ROTATION_MS swaps in the second, and
 * tapping its title starts an ACTION_VIEW intent for that promotion's URL.
 */
package pl.ixlerel.titan_tetris

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SponsorTest : AppTest() {
    @Test
    fun theBannerRotatesAndOpensTheShownLink() {
        val activity = startApp()
        val (first, second) = SPONSOR_PROMOTIONS
        assertTrue(activity.texts().containsAll(listOf(first.title, first.detail)))
        idle(SPONSOR_ROTATION_MS)
        assertTrue(activity.texts().contains(second.title))
        assertFalse(activity.texts().contains(first.title))
        activity.window.decorView.click(second.title)
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(second.url, opened.dataString)
    }

    @Test
    fun promotionsRotateInListOrderAndOnlyListedUrlsAreTrusted() {
        val (first, second) = SPONSOR_PROMOTIONS
        // The expected list gives each promotion an 8000 ms slot that wraps back to the first at
        // 16 000, and a negative time gives the first.
        assertEquals(listOf(first, first, second, first, first), listOf(-5L, 7999L, 8000L, 16_000L, 17_000L).map(::sponsorPromotionAt))
        assertTrue(isTrustedSponsorUrl(second.url))
        assertFalse(isTrustedSponsorUrl(second.url + "/"))
        assertFalse(isTrustedSponsorUrl(first.url.uppercase()))
    }
}
