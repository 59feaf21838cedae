/*
 * Tests the gem shop. A configured account wins 100 gems from a game that tops the month, buys and
 * activates the neon skin, and the board then draws pieces in its colour. Skin changes made
 * offline are queued in OfflineShopActivationStore and sent by OfflineScoreSyncService, unless a
 * newer online change has cleared them. The last tests check the store's sync for each outcome and
 * run the label and activation functions over hand-built products and snapshots.
 */
package pl.ixlerel.titan_tetris

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShopTest : AppTest() {
    /**
     * The app's stored token, read afresh on each use.
     */
    private val token get() = context.getSharedPreferences("player_profile", Context.MODE_PRIVATE).getString("profile_token", null)!!

    @After
    fun forgetAccounts() {
        // Cleared after each test so the configured account does not carry into the next one.
        System.clearProperty("titan_tetris.standin.accounts")
    }

    /** An LKH customer whose first game tops this month's ranking earns 100 gems, then buys and uses the neon skin. */
    private fun buyAndUseNeon(): Pair<MainActivity, View> {
        System.setProperty("titan_tetris.standin.accounts", "jan:tajne:1001")
        val activity = startApp()
        LeaderboardClient.loginLkh(token, "jan", "tajne")
        // The first game tops the month and returns the 100-gem reward.
        assertEquals(100, LeaderboardClient.finishGame(token, "top", FinishedGameResult(400, 3, 1, 20, 60_000), true).rewardAmount)
        activity.window.decorView.click("SKLEP")
        val view = waitForDialogText("GEMY: 100")
        // Buying the 60-gem skin leaves 40 of the 100 gems.
        view.click("KUP • 60 GEM")
        waitForDialogText("GEMY: 40")
        view.click("UŻYJ")
        waitFor("neon") { activity.profile?.activeBlockSkin == "neon" }
        return activity to view
    }

    private fun pieceColor(activity: MainActivity): Int {
        // The board view is found by its class name and drawn into an off-screen bitmap.
        val board = activity.window.decorView.allViews().first { it.javaClass.simpleName == "BoardView" }
        val bitmap = Bitmap.createBitmap(board.width, board.height, Bitmap.Config.ARGB_8888)
        board.draw(Canvas(bitmap))
        val piece = activity.engine.current
        // Cells are square and sized to fit both 10 columns and 20 rows, and x is offset to centre
        // the grid horizontally.
        val cell = minOf(board.width / 10f, board.height / 20f)
        // The first filled cell of the current piece is sampled at its centre; for example, on a
        // 400x800 board each cell is 40 pixels and there is no offset.
        val row = piece.matrix.indexOfFirst { it.any { value -> value != 0 } }
        val column = piece.matrix[row].indexOfFirst { it != 0 }
        val x = (board.width - cell * 10) / 2 + (piece.x + column + 0.5f) * cell
        return bitmap.getPixel(x.toInt(), ((piece.y + row + 0.5f) * cell).toInt())
    }

    @Test
    fun earnedGemsBuyASkinThatTheBoardThenUses() {
        val (activity, view) = buyAndUseNeon()
        assertTrue(view.texts().containsAll(listOf("AKTYWNE", "KUPIONY", "KUP VIP NA 30 DNI • 80 GEM")))
        // Each piece type darkens the skin colour by a further 9 percent. Type 1 keeps 1.0 and
        // type 3 uses 0.82, which turns #FF4FD8 into about (209, 64, 177).
        val shade = 1f - (activity.engine.current.type - 1) * 0.09f
        assertEquals(Color.rgb((0xFF * shade).toInt(), (0x4F * shade).toInt(), (0xD8 * shade).toInt()), pieceColor(activity))
        // Too few gems for VIP now.
        view.click("KUP VIP NA 30 DNI • 80 GEM")
        waitForDialogText("Za mało gemów: potrzebujesz 80 GEM.")
    }

    @Test
    fun anOfflineSkinChangeReachesTheServiceThroughTheSyncJobUnlessANewerOneWentOnline() {
        val (activity, view) = buyAndUseNeon()
        // A record set after the shop was fetched stays.
        activity.saveProfile(activity.profile!!.copy(bestScore = 999))
        serviceDown()
        // With the service down, the switch to classic applies locally and is queued as the
        // pending product.
        view.click("UŻYJ")
        waitFor("classic") { activity.profile?.activeBlockSkin == "classic" }
        assertEquals(999, activity.profile!!.bestScore)
        assertEquals("classic", OfflineShopActivationStore(context).pendingProductCode())
        // The board no longer draws the full neon colour.
        assertFalse(pieceColor(activity) == Color.rgb(0xFF, 0x4F, 0xD8))
        serviceUp()
        // Once the service is back, the job is started by hand; it uploads the pending classic and
        // empties the store.
        Robolectric.setupService(OfflineScoreSyncService::class.java).onStartJob(jobParameters())
        waitFor("the sync") { !OfflineShopActivationStore(context).hasPending() }
        assertEquals("classic", LeaderboardClient.fetchShop(token).activeBlockSkin)
        // Offline neon, then online classic: the job sends nothing and classic stays.
        serviceDown()
        view.click("UŻYJ")
        waitFor("neon") { activity.profile?.activeBlockSkin == "neon" }
        serviceUp()
        view.click("UŻYJ")
        // The online switch clears the earlier offline neon, so the job that follows has nothing
        // to send.
        waitFor("classic online") { activity.profile?.activeBlockSkin == "classic" && !OfflineShopActivationStore(context).hasPending() }
        Robolectric.setupService(OfflineScoreSyncService::class.java).onStartJob(jobParameters())
        assertEquals("classic", LeaderboardClient.fetchShop(token).activeBlockSkin)
    }

    @Test
    fun activationSyncClearsOnSuccessOrRefusalAndKeepsItOtherwise() {
        val store = OfflineShopActivationStore(context)
        // With nothing queued, sync reports no snapshot and nothing pending.
        assertEquals(ShopActivationSyncResult(null, false), store.sync("any"))
        store.queue("classic")
        // A null token keeps the queued code pending, and so does the failed call below.
        assertEquals(ShopActivationSyncResult(null, true), store.sync(null))
        val token = LeaderboardClient.bootstrap("device-shop", null, null).token
        serviceDown()
        assertEquals(ShopActivationSyncResult(null, true), store.sync(token))
        serviceUp()
        // Once the service answers, the returned snapshot shows classic and the queue is emptied.
        assertEquals("classic", store.sync(token).snapshot?.activeBlockSkin)
        assertFalse(store.hasPending())
        store.queue("neon")
        // Neon was never bought on this account, so the service refuses it, and the refusal also
        // clears the queue.
        assertEquals(ShopActivationSyncResult(null, false), store.sync(token))
        assertNull(store.pendingProductCode())
    }

    @Test
    fun labelsFollowTheProductsState() {
        val skin = ShopProduct("neon", "NEON", "", 60, "block_skin", "#FF4FD8", owned = false, active = false)
        val vip = ShopProduct("vip", "VIP", "", 80, "vip", "#FFD54A", owned = false, active = false)
        val free = ShopProduct("classic", "K", "", 0, "block_skin", "#49F2D7", owned = true, active = true)
        // The second argument, 4, is the number of VIP days left, which shows only for an owned
        // VIP.
        assertEquals(listOf("60 GEM", "KUPIONY", "GRATIS", "80 GEM", "POZOSTAŁO 4 DNI"),
            listOf(skin, skin.copy(owned = true), free, vip, vip.copy(owned = true)).map { shopPriceLabel(it, 4) })
        assertEquals(listOf("KUP • 60 GEM", "UŻYJ", "AKTYWNE", "KUP VIP NA 30 DNI • 80 GEM", "PRZEDŁUŻ O 30 DNI • 80 GEM"),
            listOf(skin, skin.copy(owned = true), free, vip, vip.copy(owned = true)).map(::shopActionLabel))
        // A zero-price skin needs no purchase even when it is not owned, while VIP needs one even
        // when it is owned.
        assertEquals(listOf(true, false, false, true, true),
            listOf(skin, skin.copy(owned = true), free.copy(owned = false), vip, vip.copy(owned = true)).map(::shopActionRequiresPurchase))
        assertEquals(listOf("VIP NIEAKTYWNY", "POZOSTAŁ 1 DZIEŃ", "POZOSTAŁO 2 DNI"), listOf(0, 1, 2).map(::vipRemainingLabel))
        // Counts above their targets, 12 games of 10 and level 7 of 5, are shown capped at the
        // target.
        val progress = VipChallengeProgress("2026-12", 12, 10, 20, 50, 7, 5, 1, 3, 5, completed = false, claimed = false)
        assertEquals("GRY 10/10 • LINIE 20/50", vipChallengeMainLabel(progress))
        assertEquals("POZIOM 5/5 • DNI GRY 1/3", vipChallengeDetailLabel(progress))
        assertEquals("ODEBRANE • 5 DNI VIP", vipChallengeMainLabel(progress.copy(claimed = true)))
        assertEquals("Nagroda została dopisana do Twojego okresu VIP.", vipChallengeDetailLabel(progress.copy(claimed = true)))

        val snapshot = ShopSnapshot(listOf(free, skin.copy(owned = true), vip), "classic", false, null, 0, testProfile())
        // vip is not a block skin, so nothing is activated, and the already active classic returns
        // the very same snapshot instance.
        assertNull(activateOwnedBlockSkin(snapshot, "vip"))
        assertTrue(activateOwnedBlockSkin(snapshot, "classic") === snapshot)
        // Switching to the owned neon sets activatedCode and moves the active flag and both skin
        // fields to neon.
        val switched = activateOwnedBlockSkin(snapshot, "neon")!!
        assertEquals("neon", switched.activatedCode)
        assertEquals(listOf("neon", "neon"), listOf(switched.activeBlockSkin, switched.profile.activeBlockSkin))
        assertEquals(listOf(false, true, false), switched.products.map { it.active })
    }
}
