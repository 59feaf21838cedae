/*
 * Unit tests for GameEngine that need no Android runtime. A fixed seed keeps the piece sequence
 * the same on every run. The debug hooks place pieces, fill rows and set levels, so each rule is
 * checked on a known board.
 */
package pl.ixlerel.titan_tetris

import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class GameEngineTest {
    private val engine = GameEngine(Random(7))
    private val bottom = GameEngine.BOARD_HEIGHT - 1

    /**
     * Places a vertical I, type 1, one column wide and four cells tall, at the given position.
     */
    private fun verticalI(x: Int, y: Int = 0) = engine.debugSetCurrent(1, Array(4) { intArrayOf(1) }, x, y)

    @Test
    fun clearedLinesScoreByLevelAndCompleteTheFirstMission() {
        engine.debugFillRow(bottom, emptyColumn = 0)
        engine.debugFillRow(bottom - 1, emptyColumn = 0)
        verticalI(0)
        engine.hardDrop()
        // 16 rows dropped, 2 lines at level 1, and the mission's 300.
        assertEquals(32 + 300 + 300, engine.score)
        assertEquals(2, engine.lines)
        assertEquals("Misja wykonana", engine.missionLabel)
        assertEquals(15, engine.rewardSecondsLeft)
        // The I's upper half falls into the two freed rows.
        assertEquals(listOf(1, 1, 0), (bottom downTo bottom - 2).map { y -> engine.board[y].count { it != 0 } })
        // The next lock starts the second mission: place 5 pieces.
        engine.hardDrop()
        // The second drop locks a piece and counts as the first of the five.
        assertEquals("Ułóż 5 klocków", engine.missionLabel)
        assertEquals(1, engine.missionProgress)
    }

    @Test
    fun fiveLinesRaiseTheLevelWhichSpeedsUpAndAddsAStone() {
        assertEquals(1000.0, engine.dropIntervalMs, 0.001)
        repeat(5) { engine.debugFillRow(bottom - it, emptyColumn = 9) }
        engine.debugSetCurrent(1, Array(4) { intArrayOf(1) }, 9, 0)
        engine.hardDrop()
        engine.debugSetCurrent(1, arrayOf(intArrayOf(1)), 9, 0)
        engine.hardDrop()
        assertEquals(2, engine.level)
        // 740 ms at level 2, slowed by 1.45 while the mission's reward lasts.
        assertEquals(740.0 * 1.45, engine.dropIntervalMs, 0.001)
        assertTrue(engine.stoneObstaclesActive)
        assertEquals(1, engine.board.sumOf { row -> row.count { it == GameEngine.STONE_BLOCK } })
        // The one stone lies somewhere in rows 11 to 17.
        assertTrue(engine.board.withIndex().all { (y, row) -> y in 11..17 || GameEngine.STONE_BLOCK !in row })
        assertFalse(engine.fogEnabled)
    }

    @Test
    fun rotationKicksAwayFromTheWallOrFails() {
        // At column 8 the 2-wide piece touches the right wall of the 10-column board. Rotating
        // makes it 3 wide, so it is kicked one column left to 7.
        engine.debugSetCurrent(6, arrayOf(intArrayOf(6, 0), intArrayOf(6, 6), intArrayOf(6, 0)), 8, 5)
        assertTrue(engine.rotate())
        assertEquals(7, engine.current.x)
        assertEquals(listOf(listOf(6, 6, 6), listOf(0, 6, 0)), engine.current.matrix.map { it.toList() })
        verticalI(9, 5)
        assertFalse(engine.rotate())
        assertEquals(9, engine.current.x)
    }

    @Test
    fun garbageRisesWithOneGapAndEndsTheGameWhenItPushesTheTopOut() {
        engine.debugFillRow(bottom)
        // The garbage line enters at the bottom with one gap and pushes the full row up by one.
        engine.debugAddGarbageLine()
        assertEquals(1, engine.board[bottom].count { it == 0 })
        assertTrue(engine.board[bottom - 1].all { it == 1 })
        engine.debugFillRow(0, emptyColumn = 3)
        // Row 0 is occupied, so pushing the board up ends the game; afterwards moves, pause and
        // ticks all report no change.
        engine.debugAddGarbageLine()
        assertTrue(engine.gameOver)
        assertEquals("Dodatkowe linie wypchnęły planszę do góry", engine.gameOverReason)
        assertFalse(engine.moveLeft() || engine.togglePause() || engine.tick(100.0))
    }

    @Test
    fun aBombClearsTheCellsAroundIt() {
        engine.debugFillRow(bottom, emptyColumn = 0)
        engine.debugFillRow(bottom - 1, emptyColumn = 5)
        engine.debugSetCurrent(GameEngine.BOMB_BLOCK, arrayOf(intArrayOf(GameEngine.BOMB_BLOCK)), 5, 0)
        // The 36 is 2 points for each of the 18 rows fallen, and the 120 is 20 for each of the 6
        // cleared cells.
        engine.hardDrop()
        // The bomb lands in row 18 and clears itself, two cells beside it and three below.
        assertEquals(2 * 18 + 6 * 20, engine.score)
        assertEquals(listOf(0, 0, 0), engine.board[bottom].slice(4..6))
        assertEquals(listOf(0, 0, 0), engine.board[bottom - 1].slice(4..6))
    }

    @Test
    fun aBlockedSpawnEndsTheGameAndNewGameResets() {
        engine.debugFillRow(0, emptyColumn = 9)
        engine.debugFillRow(1, emptyColumn = 9)
        engine.debugSetCurrent(1, arrayOf(intArrayOf(1)), 9, 5)
        // The single cell falls to the bottom of column 9, and the next piece then spawns over the
        // filled top rows and cannot enter.
        engine.hardDrop()
        assertTrue(engine.gameOver)
        assertEquals("Nowy klocek nie ma miejsca na start", engine.gameOverReason)
        engine.newGame()
        assertTrue(!engine.gameOver && engine.score == 0 && engine.board.all { row -> row.all { it == 0 } })
    }

    @Test
    fun pieceFallsOneRowPerIntervalUnlessPaused() {
        val y = engine.current.y
        // Ten ticks of 100 ms make up the 1000 ms interval of level 1, which is one row.
        repeat(10) { engine.tick(100.0) }
        assertEquals(y + 1, engine.current.y)
        assertTrue(engine.togglePause())
        assertFalse(engine.tick(100.0))
        assertFalse(engine.softDrop())
        assertEquals(y + 1, engine.current.y)
    }

    @Test
    fun harderLevelsHideThePreviewAndBringFogHardcoreAndBombs() {
        // From level 8 the preview and landing hint are hidden and fog and hardcore are on. Bombs
        // appear among 200 new pieces at level 8 but not at level 4.
        engine.debugSetLevel(8)
        assertTrue(!engine.nextPreviewVisible && !engine.landingHintVisible && engine.fogEnabled && engine.hardcoreEnabled)
        assertTrue((1..200).any { engine.debugCreatePlayablePiece().type == GameEngine.BOMB_BLOCK })
        engine.debugSetLevel(4)
        assertTrue((1..200).none { engine.debugCreatePlayablePiece().type == GameEngine.BOMB_BLOCK })
    }
}
