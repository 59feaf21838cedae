/*
 * Tests logging in and out of an LKH account through the profile dialog, against a
 * GameServiceStandIn whose accepted accounts come from a system property. The login helper fills
 * the dialog's tagged login and password fields and clicks the login button. The tests then check
 * the dialog text, the activity's profile and the profile saved by OfflinePlayerStateStore.
 */
package pl.ixlerel.titan_tetris

import android.widget.EditText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountTest : AppTest() {
    @After
    fun forgetAccounts() {
        // System properties outlive a single test, so clearing this keeps one test's accounts out
        // of the next.
        System.clearProperty("titan_tetris.standin.accounts")
    }

    private fun login(login: String, password: String) = dialogView().apply {
        findViewWithTag<EditText>("loginField").setText(login)
        findViewWithTag<EditText>("passwordField").setText(password)
        click("ZALOGUJ")
    }

    @Test
    fun aCustomerLogsInAndOut() {
        // The colon-separated parts match the login, password and customer number that this test
        // uses and checks below.
        System.setProperty("titan_tetris.standin.accounts", "jan:tajne:1001")
        val activity = startApp()
        activity.window.decorView.click("PROFIL")
        assertTrue(dialogView().texts().contains("KONTO: GOŚĆ"))
        login("jan", "zle")
        waitForDialogText("Nieprawidłowy login lub hasło konta LKH.")
        // A wrong password must leave the live profile unauthenticated.
        assertFalse(activity.profile!!.lkhAuthenticated)
        login("jan", "tajne")
        val view = waitForDialogText("KONTO KLIENTA LKH • NR 1001")
        assertTrue(view.texts().contains("Gemy za TOP 3 są przyznawane."))
        // The saved profile must also carry the customer number, not just the screen.
        assertEquals(1001, OfflinePlayerStateStore(context).loadProfile()!!.customerId)
        view.click("WYLOGUJ")
        waitForDialogText("KONTO: GOŚĆ")
        assertEquals("guest", OfflinePlayerStateStore(context).loadProfile()!!.accountType)
    }

    @Test
    fun aBlankLoginOrPasswordIsRefusedBeforeAnyCall() {
        val activity = startApp()
        activity.window.decorView.click("PROFIL")
        // With the service unreachable, any network call would show the no-internet error. Its
        // absence after 500 ms of app time shows that the blank password was refused before any
        // call.
        serviceDown()
        login("jan", " ")
        assertTrue(dialogView().texts().contains("Podaj login i hasło konta LKH."))
        idle(500)
        assertFalse(dialogView().texts().contains(UserFacingError.NO_INTERNET))
    }
}
