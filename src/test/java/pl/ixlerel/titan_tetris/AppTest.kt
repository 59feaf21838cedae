/*
 * Gives each Robolectric test a new GameServiceStandIn and points the API and release-manifest URL
 * properties at it, then closes it after the test. The helpers start MainActivity and wait out its
 * bootstrap, and they run the paused main looper alongside real time so that worker threads and
 * the game loop can progress. They also walk view trees to read texts and click, and build
 * JobParameters by reflection. Top-level builders make a guest PlayerProfile and leaderboard
 * entries as test data.
 */
package pl.ixlerel.titan_tetris

import android.app.Dialog
import android.app.job.JobParameters
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import pl.ixlerel.titan_tetris.standin.GameServiceStandIn

/** Runs the stand-in for each test and points the app at it, as the start does. */
abstract class AppTest {
    /**
     * startStandIn reassigns this before every test, so it must not be read before then.
     */
    lateinit var standIn: GameServiceStandIn
    val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun startStandIn() {
        standIn = GameServiceStandIn()
        serviceUp()
        // Neither property is cleared after a test; the next startStandIn overwrites both.
        System.setProperty("titan_tetris.releaseManifestUrl", "${standIn.baseUrl}/none.json")
    }

    @After
    fun stopStandIn() = standIn.close()

    /**
     * Only calls made after this point go to the running service; serviceDown swaps the address
     * the same way.
     */
    fun serviceUp() = System.setProperty("titan_tetris.apiUrl", standIn.apiUrl)

    /** Nothing listens on port 1, so every call fails to connect. */
    fun serviceDown() = System.setProperty("titan_tetris.apiUrl", "http://127.0.0.1:1/api/tetris.php")

    /**
     * The wait ends on either outcome: a loaded profile, or any text starting with the prefix
     * checked here.
     */
    fun startApp(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { activity ->
        waitFor("bootstrap") { activity.profile != null || activity.texts().any { it.startsWith("Brak połączenia") } }
    }

    /** Lets worker threads answer and the game loop run, until condition holds. */
    fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition()) {
            // The deadline is wall-clock time, so a slow host can fail the check even while app
            // time keeps moving.
            check(System.currentTimeMillis() < deadline) { "Timed out waiting for $what" }
            // The sleep gives real worker threads time to answer. idleFor then moves the main
            // looper's clock 33 ms and runs the tasks due by then.
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33))
        }
    }

    /** Lets the game loop run for ms of the app's time. */
    fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    fun MainActivity.texts() = window.decorView.texts()

    fun View.texts(): List<String> = views<TextView>().map { it.text.toString() }

    /**
     * Depth-first, each parent before its children, so texts come back in tree order.
     */
    fun View.allViews(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).allViews() } } ?: emptyList())

    inline fun <reified T : View> View.views(): List<T> = allViews().filterIsInstance<T>()

    /** Clicks the text, or the nearest view around it that listens for clicks. */
    fun View.click(text: String) = check(
        generateSequence<View>(views<TextView>().first { it.text.toString() == text }) { it.parent as? View }
            .first { it.hasOnClickListeners() }.performClick(),
    )

    /**
     * This is the newest dialog even if it was dismissed; waitForDialogText also requires it to be
     * showing.
     */
    fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    fun dialogView(): View = dialog().window!!.decorView

    fun waitForDialogText(text: String): View {
        // Matching is by substring. If there is no dialog, the dialog is hidden, or no text
        // matches, the result is not true and the loop keeps waiting.
        waitFor("dialog with $text") { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { dialogView().texts().any { it.contains(text) } } == true }
        return dialogView()
    }

    /** Parameters for running a job by hand; the shadowed JobService only records jobFinished. */
    fun jobParameters(): JobParameters {
        // The constructor with the most parameters is used. Each primitive gets zero or false and
        // everything else gets null; for example, (Int, Long, String) receives 0, 0L, null.
        val constructor = JobParameters::class.java.declaredConstructors.maxBy { it.parameterCount }
        val arguments = constructor.parameterTypes.map<Class<*>, Any?> {
            when (it) {
                Int::class.javaPrimitiveType -> 0
                Long::class.javaPrimitiveType -> 0L
                Boolean::class.javaPrimitiveType -> false
                else -> null
            }
        }
        return constructor.newInstance(*arguments.toTypedArray()) as JobParameters
    }
}

/**
 * A guest, unauthenticated profile with the fixed id p1; callers vary only the nickname, which may
 * be null, and the best score.
 */
fun testProfile(nickname: String? = "Ja", bestScore: Int = 0) = PlayerProfile(
    playerId = "p1", nickname = nickname, lkhAuthenticated = false, accountType = "guest", ecosystemAccountUuid = null,
    customerId = null, bestScore = bestScore, gemsBalance = 0, gemsEligible = false, activeBlockSkin = "classic",
    vipActive = false, vipUntil = null, vipChallenge = VipChallengeProgress("2026-12", 1, 10, 2, 50, 3, 5, 1, 3, 5, false, false),
)

fun entry(rank: Int, nickname: String, score: Int) = LeaderboardEntry(rank, nickname, score)
