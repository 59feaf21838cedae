package pl.ixlerel.titan_tetris

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import kotlin.math.roundToInt

/**
 * Shows the bitmap under a square frame. Dragging pans and pinching zooms; the crop is kept in
 * bitmap pixels (its centre and side), so the frame never leaves the bitmap.
 */
class AvatarCropView(context: Context) : View(context) {
    private var bitmap: Bitmap? = null
    private var cropSide = 0f
    private var cropCenterX = 0f
    private var cropCenterY = 0f
    private var lastX = 0f
    private var lastY = 0f
    private val bitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
    private val shadePaint = Paint().apply { color = Color.argb(170, 6, 13, 19) }
    private val framePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.rgb(74, 244, 215)
        strokeWidth = 2f * resources.displayMetrics.density
    }
    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            zoomBy(detector.scaleFactor)
            return true
        }
    })

    fun setBitmap(value: Bitmap) {
        bitmap = value
        cropSide = minOf(value.width, value.height).toFloat()
        cropCenterX = value.width / 2f
        cropCenterY = value.height / 2f
        invalidate()
    }

    /** The framed square, scaled to size x size. */
    fun exportSquare(size: Int): Bitmap {
        val source = bitmap ?: throw IllegalStateException("Brak zdjęcia do kadrowania")
        val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        Canvas(output).drawBitmap(source, cropRect(), Rect(0, 0, size, size), bitmapPaint)
        return output
    }

    /** Zooming in divides the crop side; it stays between an eighth of the short side and all of it. */
    private fun zoomBy(factor: Float) {
        val source = bitmap ?: return
        val shortSide = minOf(source.width, source.height).toFloat()
        cropSide = (cropSide / factor).coerceIn(shortSide / 8f, shortSide)
        clampCenter()
        invalidate()
    }

    /** Moves the picture by dx, dy view pixels, so the crop moves the other way. */
    private fun panBy(dx: Float, dy: Float) {
        val frameSide = frame().width().takeIf { it > 0f } ?: return
        cropCenterX -= dx * cropSide / frameSide
        cropCenterY -= dy * cropSide / frameSide
        clampCenter()
        invalidate()
    }

    private fun clampCenter() {
        val source = bitmap ?: return
        val half = cropSide / 2f
        cropCenterX = cropCenterX.coerceIn(half, source.width - half)
        cropCenterY = cropCenterY.coerceIn(half, source.height - half)
    }

    private fun cropRect(): Rect {
        val half = cropSide / 2f
        return Rect((cropCenterX - half).roundToInt(), (cropCenterY - half).roundToInt(), (cropCenterX + half).roundToInt(), (cropCenterY + half).roundToInt())
    }

    private fun frame(): RectF {
        val side = minOf(width, height) * 0.9f
        return RectF((width - side) / 2f, (height - side) / 2f, (width + side) / 2f, (height + side) / 2f)
    }

    override fun onDraw(canvas: Canvas) {
        val source = bitmap ?: return
        val frame = frame()
        val scale = frame.width() / cropSide
        canvas.save()
        canvas.translate(frame.left - (cropCenterX - cropSide / 2f) * scale, frame.top - (cropCenterY - cropSide / 2f) * scale)
        canvas.scale(scale, scale)
        canvas.drawBitmap(source, 0f, 0f, bitmapPaint)
        canvas.restore()
        canvas.drawRect(0f, 0f, width.toFloat(), frame.top, shadePaint)
        canvas.drawRect(0f, frame.bottom, width.toFloat(), height.toFloat(), shadePaint)
        canvas.drawRect(0f, frame.top, frame.left, frame.bottom, shadePaint)
        canvas.drawRect(frame.right, frame.top, width.toFloat(), frame.bottom, shadePaint)
        canvas.drawRect(frame, framePaint)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> { lastX = event.x; lastY = event.y }
            MotionEvent.ACTION_MOVE -> if (event.pointerCount == 1 && !scaleDetector.isInProgress) {
                panBy(event.x - lastX, event.y - lastY)
                lastX = event.x
                lastY = event.y
            }
            // After a pinch the remaining finger starts a new drag from where it is.
            MotionEvent.ACTION_POINTER_UP -> {
                val remaining = if (event.actionIndex == 0) 1 else 0
                lastX = event.getX(remaining)
                lastY = event.getY(remaining)
            }
        }
        return true
    }
}
