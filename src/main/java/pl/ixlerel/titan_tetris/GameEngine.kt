/*
 * Runs a falling-block puzzle on a 10x20 grid of ints, where 0 is empty, advanced by a caller that
 * feeds elapsed time to tick and player actions to the move methods. Several millisecond counters
 * drive the game: the gravity step, the lock delay while the piece rests on something, the
 * periodic garbage rows, and a no-clear pressure timer that shortens those intervals. Locking a
 * piece writes it into the board, detonates bombs, clears full rows, and updates score, level and
 * mission. It may then push garbage rows before the queued next piece spawns. Features such as
 * stones, bombs, fog and hidden preview switch on at fixed level thresholds.
 */
package pl.ixlerel.titan_tetris

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.random.Random

/**
 * All randomness goes through this generator, so a seeded Random reproduces piece order, garbage
 * gaps and stone positions.
 */
class GameEngine(private val random: Random = Random.Default) {
    companion object {
        const val BOARD_WIDTH = 10
        const val BOARD_HEIGHT = 20
        /**
         * Stone and bomb values lie outside the 1..7 range used by pieces and garbage, so they
         * stay distinguishable on the board.
         */
        const val STONE_BLOCK = 9
        const val BOMB_BLOCK = 8
        /**
         * Level is lines / 5 + 1, so 12 cleared lines give level 3.
         */
        private const val LINES_PER_LEVEL = 5
        private const val STONE_LEVEL = 2
        private const val BOMB_LEVEL = 5
        private const val GARBAGE_START_LEVEL = 2
        private const val NEXT_PREVIEW_HIDE_LEVEL = 4
        private const val FOG_LEVEL = 5
        private const val HARDCORE_LEVEL = 8
        private const val NO_CLEAR_GARBAGE_LEVEL = 3
        private const val NO_CLEAR_PIECE_LIMIT = 8
        private const val HARD_DROP_MISS_LIMIT = 3
        /**
         * Every 28 s without a line clear raises pressureTier by one, up to 5.
         */
        private const val NO_CLEAR_PRESSURE_MS = 28_000.0
        private const val MISSION_SCORE_REWARD = 300
        private const val REWARD_SLOW_DURATION_MS = 15_000.0
    }

    /**
     * Matrix rows map to board rows below y and columns to board columns right of x. Nonzero cells
     * hold the piece type. A data-class copy shares the matrix array, which is why spawnNextPiece
     * copies rows explicitly.
     */
    data class Piece(
        val type: Int,
        var matrix: Array<IntArray>,
        var x: Int = 0,
        var y: Int = 0,
    )

    enum class MissionType {
        CLEAR_LINES,
        CLEAR_FOUR,
        SURVIVE_PIECES,
    }

    data class Mission(
        val type: MissionType,
        val target: Int,
        val label: String,
    )

    /**
     * Indexed board[y][x] with row 0 at the top; garbage enters at row BOARD_HEIGHT - 1.
     */
    val board = Array(BOARD_HEIGHT) { IntArray(BOARD_WIDTH) }
    var score = 0
        private set
    var lines = 0
        private set
    var level = 1
        private set
    var paused = false
        private set
    var gameOver = false
        private set
    var gameOverReason = ""
        private set
    var piecesPlaced = 0
        private set
    var missionProgress = 0
        private set
    var missionCompleted = false
        private set
    var missionNumber = 1
        private set

    /**
     * These initial pieces and mission are replaced by newGame in init, which runs after these
     * initializers.
     */
    var current: Piece = createPiece(1)
        private set
    var next: Piece = createPiece(1)
        private set
    var mission: Mission = missionForNumber(1)
        private set

    private var dropAccumulatorMs = 0.0
    /**
     * Time the piece has rested on something; any successful move resets it, so it acts as the
     * lock delay.
     */
    private var groundedAccumulatorMs = 0.0
    private var garbageTimerMs = 0.0
    private var noClearTimerMs = 0.0
    /**
     * While positive, gravity is 1.45 times slower and lock delay is 160 ms longer.
     */
    private var rewardSlowRemainingMs = 0.0
    private var piecesSinceLineClear = 0
    private var hardDropsSinceLineClear = 0

    init {
        newGame()
    }

    val dropIntervalMs: Double
        get() {
            // Level 1 with tier 0 gives 1000 ms; level 3 gives 1000 * 0.74^2 = 547.6 ms. Each
            // pressure tier multiplies by 0.91, and the result never drops below 68 ms.
            val baseInterval = max(68.0, 1000.0 * 0.74.pow(level - 1) * 0.91.pow(pressureTier.toDouble()))
            return if (rewardSlowRemainingMs > 0.0) baseInterval * 1.45 else baseInterval
        }

    private val lockDelayMs: Double
        get() {
            // Level 1 gives 520 ms and level 5 gives 312 ms; from level 10 on, the 90 ms floor
            // applies.
            val baseDelay = max(90.0, 520.0 - (level - 1) * 52.0)
            return if (rewardSlowRemainingMs > 0.0) baseDelay + 160.0 else baseDelay
        }

    private val pressureTier: Int
        get() = min(5, (noClearTimerMs / NO_CLEAR_PRESSURE_MS).toInt())

    val speedMultiplier: Double
        get() = 1000.0 / dropIntervalMs

    val rewardSecondsLeft: Int
        get() = ceil(rewardSlowRemainingMs / 1000.0).toInt()

    val nextType: Int
        get() = next.type

    val missionTarget: Int
        get() = mission.target

    val missionLabel: String
        get() = if (missionCompleted) "Misja wykonana" else mission.label

    val nextPreviewVisible: Boolean
        get() = level < NEXT_PREVIEW_HIDE_LEVEL

    val landingHintVisible: Boolean
        get() = level == 1

    val fogEnabled: Boolean
        get() = level >= FOG_LEVEL

    val hardcoreEnabled: Boolean
        get() = level >= HARDCORE_LEVEL

    val stoneObstaclesActive: Boolean
        get() = level >= STONE_LEVEL

    /**
     * Level must be back at 1 before next is created so no bomb is drawn. Next must exist before
     * spawnNextPiece copies it into current.
     */
    fun newGame() {
        board.forEach { row -> row.fill(0) }
        score = 0
        lines = 0
        level = 1
        paused = false
        gameOver = false
        gameOverReason = ""
        piecesPlaced = 0
        missionProgress = 0
        missionCompleted = false
        missionNumber = 1
        mission = missionForNumber(missionNumber)
        dropAccumulatorMs = 0.0
        groundedAccumulatorMs = 0.0
        noClearTimerMs = 0.0
        garbageTimerMs = 0.0
        rewardSlowRemainingMs = 0.0
        piecesSinceLineClear = 0
        hardDropsSinceLineClear = 0
        next = createPlayablePiece()
        spawnNextPiece()
    }

    fun togglePause(): Boolean {
        if (gameOver) return false
        paused = !paused
        return true
    }

    /**
     * Order per call: pressure and reward timers, periodic garbage, lock check, then gravity. The
     * return value reports whether board or piece changed.
     */
    fun tick(deltaMs: Double): Boolean {
        if (paused || gameOver) return false

        // Clamping means a long gap between frames advances the game by at most 100 ms per call.
        val delta = deltaMs.coerceIn(0.0, 100.0)
        var changed = false
        noClearTimerMs += delta
        rewardSlowRemainingMs = max(0.0, rewardSlowRemainingMs - delta)

        if (level >= GARBAGE_START_LEVEL) {
            garbageTimerMs += delta
            val interval = garbageIntervalMs()
            if (garbageTimerMs >= interval) {
                // Subtracting rather than zeroing keeps the overshoot for the next interval.
                garbageTimerMs -= interval
                addGarbageLines(if (hardcoreEnabled) 2 else 1, checkActiveCollision = true)
                changed = true
            }
        }
        // Garbage may have ended the game by pushing the top row out or blocking the piece.
        if (gameOver) return true

        // Locking happens before gravity, so a freshly spawned piece can already fall within the
        // same call.
        if (isGrounded()) {
            groundedAccumulatorMs += delta
            if (groundedAccumulatorMs >= lockDelayMs) {
                lockCurrentPiece()
                changed = true
            }
        } else {
            groundedAccumulatorMs = 0.0
        }

        dropAccumulatorMs += delta
        // The interval is re-read each pass because it depends on level and timers. The loop stops
        // when the piece is grounded, leaving the remaining time in the accumulator.
        while (!gameOver && dropAccumulatorMs >= dropIntervalMs) {
            dropAccumulatorMs -= dropIntervalMs
            if (moveDownInternal()) {
                changed = true
            } else {
                break
            }
        }
        return changed
    }

    fun moveLeft(): Boolean = moveHorizontal(-1)

    fun moveRight(): Boolean = moveHorizontal(1)

    /**
     * Moves tentatively and reverts on collision. A successful slide resets the lock timer, so
     * sliding along the floor postpones locking.
     */
    private fun moveHorizontal(direction: Int): Boolean {
        if (!canControl()) return false
        current.x += direction
        if (collides(current.matrix, current.x, current.y)) {
            current.x -= direction
            return false
        }
        groundedAccumulatorMs = 0.0
        return true
    }

    /**
     * When the piece cannot fall, each press adds at least 45 ms or 28% of the lock delay. At
     * level 1 that is 145.6 ms, so the fourth press reaches 582.4 ms and locks. The method returns
     * true even without movement.
     */
    fun softDrop(): Boolean {
        if (!canControl()) return false
        if (moveDownInternal()) {
            score += 1
            dropAccumulatorMs = 0.0
            return true
        }
        groundedAccumulatorMs += max(45.0, lockDelayMs * 0.28)
        if (groundedAccumulatorMs >= lockDelayMs) {
            lockCurrentPiece()
        }
        return true
    }

    /**
     * Scores 2 points per row fallen, then locks with the hard-drop flag so misses count toward
     * the garbage penalty.
     */
    fun hardDrop(): Boolean {
        if (!canControl()) return false
        var dropped = 0
        while (!collides(current.matrix, current.x, current.y + 1)) {
            current.y += 1
            dropped += 1
        }
        score += dropped * 2
        lockCurrentPiece(hardDrop = true)
        return true
    }

    fun rotate(): Boolean {
        if (!canControl()) return false
        // The 1x1 bomb and the 2x2 square look the same after rotation, so they are reported as
        // rotated unchanged.
        if (current.matrix.size == 1 && current.matrix[0].size == 1) return true
        if (current.matrix.size == 2 && current.matrix[0].size == 2) return true
        val rotated = rotateClockwise(current.matrix)
        // Horizontal offsets tried in order until the rotated piece fits
        val kicks = intArrayOf(0, -1, 1, -2, 2)
        // On total failure x is restored, and the matrix was never replaced.
        val originalX = current.x
        for (kick in kicks) {
            current.x = originalX + kick
            if (!collides(rotated, current.x, current.y)) {
                current.matrix = rotated
                groundedAccumulatorMs = 0.0
                return true
            }
        }
        current.x = originalX
        return false
    }

    /**
     * Returns the lowest y the current piece reaches by falling straight down from its position.
     */
    fun ghostY(): Int {
        var ghost = current.y
        while (!collides(current.matrix, current.x, ghost + 1)) {
            ghost += 1
        }
        return ghost
    }

    private fun canControl(): Boolean = !paused && !gameOver

    private fun moveDownInternal(): Boolean {
        if (collides(current.matrix, current.x, current.y + 1)) return false
        current.y += 1
        groundedAccumulatorMs = 0.0
        return true
    }

    private fun isGrounded(): Boolean = collides(current.matrix, current.x, current.y + 1)

    /**
     * A mission completed earlier is advanced only here, so the completion text stays visible
     * until the next lock. This lock then counts toward the new mission. Cells outside the board
     * are dropped.
     */
    private fun lockCurrentPiece(hardDrop: Boolean = false) {
        if (missionCompleted) {
            startNextMission()
        }

        val bombs = mutableListOf<Pair<Int, Int>>()
        current.matrix.forEachIndexed { row, values ->
            values.forEachIndexed { col, value ->
                if (value != 0) {
                    val boardY = current.y + row
                    val boardX = current.x + col
                    if (boardY in 0 until BOARD_HEIGHT && boardX in 0 until BOARD_WIDTH) {
                        board[boardY][boardX] = value
                        if (value == BOMB_BLOCK) {
                            bombs += boardX to boardY
                        }
                    }
                }
            }
        }

        // Each bomb clears the 3x3 area around it
        var bombCells = 0
        // bombCells counts cleared cells, including the bomb's own cell. The bomb fires before line
        // clearing, so its cell never completes a row.
        bombs.forEach { (bombX, bombY) ->
            for (y in (bombY - 1)..(bombY + 1)) {
                for (x in (bombX - 1)..(bombX + 1)) {
                    // The bomb's own cell is occupied too, so it is always counted and removed.
                    if (y in 0 until BOARD_HEIGHT && x in 0 until BOARD_WIDTH && board[y][x] != 0) {
                        board[y][x] = 0
                        bombCells += 1
                    }
                }
            }
        }
        if (bombCells > 0) {
            // For example, a bomb with four occupied neighbours clears 5 cells for 100 points and
            // takes 9 s off the pressure timer.
            score += bombCells * 20
            noClearTimerMs = max(0.0, noClearTimerMs - 9_000.0)
        }

        piecesPlaced += 1
        val cleared = clearCompletedLines()
        updateMission(cleared)
        if (cleared > 0) {
            val previousLevel = level
            // Uses the level from before this clear, so clearing 4 lines at level 2 gives 800 * 2
            // = 1600.
            score += lineScore(cleared) * level
            lines += cleared
            noClearTimerMs = 0.0
            piecesSinceLineClear = 0
            hardDropsSinceLineClear = 0
            // Level is recomputed from total lines and can jump several levels at once;
            // onLevelIncreased handles each level passed.
            level = lines / LINES_PER_LEVEL + 1
            if (level > previousLevel) {
                onLevelIncreased(previousLevel, level)
            }
        } else {
            piecesSinceLineClear += 1
            if (hardDrop) {
                hardDropsSinceLineClear += 1
            }
        }

        // From level 3, eight locks in a row without a clear push one garbage row and restart that
        // count.
        if (level >= NO_CLEAR_GARBAGE_LEVEL && piecesSinceLineClear >= NO_CLEAR_PIECE_LIMIT) {
            addGarbageLines(1, checkActiveCollision = false)
            piecesSinceLineClear = 0
        }

        // Three hard drops without an intervening clear also push a garbage row.
        if (level >= NO_CLEAR_GARBAGE_LEVEL && hardDropsSinceLineClear >= HARD_DROP_MISS_LIMIT && cleared == 0) {
            addGarbageLines(1, checkActiveCollision = false)
            hardDropsSinceLineClear = 0
        }

        // Garbage above may have ended the game, in which case no piece spawns.
        if (!gameOver) spawnNextPiece()
        dropAccumulatorMs = 0.0
        groundedAccumulatorMs = 0.0
    }

    /**
     * Progress is capped at the target. Completion pays 300 times the level and starts the 15 s
     * slow effect.
     */
    private fun updateMission(rowsCleared: Int) {
        if (missionCompleted) return

        when (mission.type) {
            MissionType.CLEAR_LINES -> if (rowsCleared > 0) missionProgress += rowsCleared
            MissionType.CLEAR_FOUR -> if (rowsCleared >= 4) missionProgress += 1
            MissionType.SURVIVE_PIECES -> missionProgress += 1
        }

        if (missionProgress >= mission.target) {
            missionProgress = mission.target
            missionCompleted = true
            score += MISSION_SCORE_REWARD * level
            rewardSlowRemainingMs = REWARD_SLOW_DURATION_MS
        }
    }

    /**
     * Adds obstacles for every level passed, not just the last. Resetting the garbage timer grants
     * a full interval at the new level.
     */
    private fun onLevelIncreased(previousLevel: Int, nextLevel: Int) {
        for (reachedLevel in (previousLevel + 1)..nextLevel) {
            addObstacleBlocksForLevel(reachedLevel)
        }
        garbageTimerMs = 0.0
    }

    private fun startNextMission() {
        missionNumber += 1
        mission = missionForNumber(missionNumber)
        missionProgress = 0
        missionCompleted = false
    }

    /**
     * Targets by number: 1 clears 1 line, 2 places 5 pieces, 3 clears 2 lines, 4 places 6, 5
     * clears 3. Even numbers cap at 8 pieces from mission 8 on, and odd numbers cap at 3 lines.
     */
    private fun missionForNumber(number: Int): Mission = when {
        number == 1 -> Mission(MissionType.CLEAR_LINES, 1, "Wyczyść 1 linię")
        number % 2 == 0 -> {
            val target = min(8, 4 + number / 2)
            Mission(MissionType.SURVIVE_PIECES, target, "Ułóż $target klocków")
        }
        else -> {
            val target = min(3, 1 + (number - 1) / 2)
            Mission(MissionType.CLEAR_LINES, target, "Wyczyść $target linie")
        }
    }

    /**
     * Compacts from the bottom: each incomplete row is copied down to writeRow, and full rows are
     * skipped. The rows left above writeRow are then zeroed.
     */
    private fun clearCompletedLines(): Int {
        var cleared = 0
        var writeRow = BOARD_HEIGHT - 1
        for (row in BOARD_HEIGHT - 1 downTo 0) {
            val complete = board[row].all { it != 0 }
            if (complete) {
                cleared += 1
            } else {
                if (writeRow != row) board[row].copyInto(board[writeRow])
                writeRow -= 1
            }
        }
        for (row in writeRow downTo 0) {
            board[row].fill(0)
        }
        return cleared
    }

    private fun spawnNextPiece() {
        // The current piece gets its own row arrays rather than sharing next's.
        current = next.copy(matrix = next.matrix.map { it.copyOf() }.toTypedArray())
        next = createPlayablePiece()
        // Centers by matrix width: a width of 3 or 4 gives x = 3, and the 1x1 bomb gives x = 4.
        current.x = (BOARD_WIDTH - current.matrix[0].size) / 2
        current.y = 0
        if (collides(current.matrix, current.x, current.y)) {
            endGame("Nowy klocek nie ma miejsca na start")
        }
    }

    private fun createPlayablePiece(): Piece {
        // Bombs appear only from level 5 and always as a single cell.
        if (level >= BOMB_LEVEL && random.nextDouble() < bombChance()) {
            return Piece(BOMB_BLOCK, arrayOf(intArrayOf(BOMB_BLOCK)))
        }
        // The upper bound is exclusive, so types 1 to 7 are drawn.
        return createPiece(random.nextInt(1, 8))
    }

    /**
     * Level 5 gives 6%, level 10 gives 15%, and from level 12 on the 17% cap applies.
     */
    private fun bombChance(): Double = min(0.17, 0.06 + (level - BOMB_LEVEL) * 0.018)

    private fun addGarbageLines(count: Int, checkActiveCollision: Boolean) {
        repeat(count) {
            // An occupied top row would be lost by the upward shift, so that ends the game
            // instead.
            if (board[0].any { it != 0 }) {
                endGame("Dodatkowe linie wypchnęły planszę do góry")
                return
            }
            for (row in 0 until BOARD_HEIGHT - 1) {
                board[row + 1].copyInto(board[row])
            }
            // Each new bottom row has exactly one empty column, so it can be cleared.
            val gap = random.nextInt(BOARD_WIDTH)
            for (col in 0 until BOARD_WIDTH) {
                board[BOARD_HEIGHT - 1][col] = if (col == gap) 0 else random.nextInt(1, 8)
            }
        }
        if (checkActiveCollision) {
            // Lifts the falling piece until it fits again. If it still collides at y = 0, the game
            // ends.
            while (current.y > 0 && collides(current.matrix, current.x, current.y)) {
                current.y -= 1
            }
            if (collides(current.matrix, current.x, current.y)) {
                endGame("Dodatkowa linia zablokowała spadający klocek")
            }
        }
    }

    private fun addObstacleBlocksForLevel(level: Int) {
        // Stones are placed at level 2 and at every even level above it.
        if (level < STONE_LEVEL) return
        if (level > STONE_LEVEL && level % 2 != 0) return

        var placed = 0
        var attempts = 0
        while (placed < 1 && attempts < 80) {
            attempts += 1
            val x = random.nextInt(BOARD_WIDTH)
            // Rows 11 to 17 only. After 80 failed tries on occupied cells, no stone is placed.
            val y = random.nextInt(7) + 11
            if (board[y][x] == 0) {
                board[y][x] = STONE_BLOCK
                placed += 1
            }
        }
    }

    private fun garbageIntervalMs(): Double {
        val baseInterval = if (hardcoreEnabled) 11_000.0 else 36_000.0
        // Level 2 with tier 0 gives 36 s and level 4 gives 31.2 s. In hardcore from level 8, 11
        // 000 - 14 400 falls below the 6.5 s floor.
        return max(6_500.0, baseInterval - (level - GARBAGE_START_LEVEL) * 2_400.0 - pressureTier * 2_600.0)
    }

    private fun endGame(reason: String) {
        gameOver = true
        gameOverReason = reason
    }

    private fun collides(matrix: Array<IntArray>, offsetX: Int, offsetY: Int): Boolean {
        matrix.forEachIndexed { row, values ->
            values.forEachIndexed { col, value ->
                if (value == 0) return@forEachIndexed
                val x = offsetX + col
                val y = offsetY + row
                // Cells above the top also count as collisions, so a piece can never sit partly
                // above row 0.
                if (x !in 0 until BOARD_WIDTH || y !in 0 until BOARD_HEIGHT || board[y][x] != 0) {
                    return true
                }
            }
        }
        return false
    }

    private fun createPiece(type: Int): Piece {
        val matrix = when (type) {
            1 -> arrayOf(intArrayOf(1, 1, 1, 1))
            2 -> arrayOf(intArrayOf(2, 0, 0), intArrayOf(2, 2, 2))
            3 -> arrayOf(intArrayOf(0, 0, 3), intArrayOf(3, 3, 3))
            4 -> arrayOf(intArrayOf(4, 4), intArrayOf(4, 4))
            5 -> arrayOf(intArrayOf(0, 5, 5), intArrayOf(5, 5, 0))
            6 -> arrayOf(intArrayOf(0, 6, 0), intArrayOf(6, 6, 6))
            else -> arrayOf(intArrayOf(7, 7, 0), intArrayOf(0, 7, 7))
        }
        return Piece(type, matrix)
    }

    /**
     * Result cell [r][c] takes source cell [rows-1-c][r], so a 1x4 bar becomes 4x1.
     */
    private fun rotateClockwise(matrix: Array<IntArray>): Array<IntArray> {
        val rows = matrix.size
        val cols = matrix[0].size
        return Array(cols) { row ->
            IntArray(rows) { col ->
                matrix[rows - 1 - col][row]
            }
        }
    }

    private fun lineScore(cleared: Int): Int = when (cleared) {
        1 -> 100
        2 -> 300
        3 -> 500
        else -> 800
    }

    /**
     * Fills the row with 1 except emptyColumn; the default of -1 fills every cell.
     */
    internal fun debugFillRow(row: Int, emptyColumn: Int = -1) {
        board[row].indices.forEach { col ->
            board[row][col] = if (col == emptyColumn) 0 else 1
        }
    }

    /**
     * Also clears the game-over state so play can continue from the given piece.
     */
    internal fun debugSetCurrent(type: Int, matrix: Array<IntArray>, x: Int, y: Int) {
        current = Piece(type, matrix, x, y)
        gameOver = false
        gameOverReason = ""
    }

    /**
     * Changes only the level, without obstacles, timer resets or score.
     */
    internal fun debugSetLevel(value: Int) {
        level = value
    }

    internal fun debugAddGarbageLine() {
        addGarbageLines(1, checkActiveCollision = false)
    }

    /**
     * Skips the score reward and slow effect; the next lock moves on to the following mission.
     */
    internal fun debugCompleteMission() {
        missionProgress = mission.target
        missionCompleted = true
    }

    internal fun debugIncreaseLevel(previousLevel: Int, nextLevel: Int) {
        level = nextLevel
        onLevelIncreased(previousLevel, nextLevel)
    }

    internal fun debugCreatePlayablePiece(): Piece = createPlayablePiece()
}
