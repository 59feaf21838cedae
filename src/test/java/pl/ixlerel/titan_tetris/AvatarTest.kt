/*
 * Runs the avatar flow end to end on Robolectric. A generated JPEG with a known red and blue split
 * and a chosen EXIF orientation goes through the gallery pick, the crop activity and the upload,
 * and the served image must come back at 768x768. Two narrower tests call
 * AvatarImageTools.decodeOrientedBitmap directly for rotation, mirroring, subsampling and a
 * non-image file. They also drive AvatarCropView with synthetic touches. Every pixel check depends
 * on the colour split that photo() draws.
 */
package pl.ixlerel.titan_tetris

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.media.ExifInterface
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import java.io.File
import java.io.IOException
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * NATIVE graphics mode makes Bitmap, Canvas and JPEG encoding produce real pixels, which the
 * colour checks read back.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AvatarTest : AppTest() {
    /** A 1200x800 JPEG, red in its left third and blue elsewhere, with the EXIF orientation given. */
    private fun photo(orientation: Int = ExifInterface.ORIENTATION_NORMAL): Uri {
        val bitmap = Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888)
        // The clip limits the second fill to x below 400, so exactly the left third of the
        // 1200-pixel width turns red over the blue background.
        Canvas(bitmap).apply { drawColor(Color.BLUE); clipRect(0, 0, 400, 800); drawColor(Color.RED) }
        // The orientation goes into the file name, so each variant gets its own file and one test
        // can write several without overwriting any.
        val file = File(context.filesDir, "photo-$orientation.jpg")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        // The tag is written after compression, because Bitmap.compress stores no orientation;
        // saveAttributes then rewrites the file in place.
        ExifInterface(file.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "$orientation"); saveAttributes() }
        return Uri.fromFile(file)
    }

    /**
     * The thresholds are loose because JPEG compression shifts the pure red and blue slightly.
     */
    private fun Int.isRed() = Color.red(this) > 200 && Color.blue(this) < 60

    @Test
    fun aPickedPhotoIsCroppedUploadedAndShown() {
        val activity = startApp()
        activity.window.decorView.click("PROFIL")
        dialogView().views<ImageView>().first().performClick()
        dialogView().click("GALERIA")
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(photo()))
        val crop = shadowOf(activity).nextStartedActivityForResult
        // Robolectric only records the started crop intent, so the test builds the crop activity
        // from it and later hands its result back to the main activity by hand.
        val cropActivity = Robolectric.buildActivity(AvatarCropActivity::class.java, crop.intent).setup().get()
        // Saving before this text appears would act on a view that has no decoded photo yet.
        waitFor("the decoded photo") { cropActivity.window.decorView.texts().contains("Kwadrat pokazuje dokładny kadr avatara") }
        cropActivity.window.decorView.click("ZAPISZ KADR")
        waitFor("the saved crop") { cropActivity.isFinishing }
        val result = shadowOf(cropActivity)
        shadowOf(activity).receiveResult(crop.intent, result.resultCode, result.resultIntent)
        waitFor("the upload") { activity.profile?.avatarUrl != null }
        val served = URL(activity.profile!!.avatarUrl).readBytes()
        val avatar = BitmapFactory.decodeByteArray(served, 0, served.size)
        assertEquals(768 to 768, avatar.width to avatar.height)
    }

    @Test
    fun decodingTurnsThePhotoUprightAndSubsamplesIt() {
        // ORIENTATION_ROTATE_90 swaps the sides, so 1200x800 becomes 800x1200; the limit of 2048
        // exceeds both sides, so no subsampling happens.
        val rotated = AvatarImageTools.decodeOrientedBitmap(context.contentResolver, photo(ExifInterface.ORIENTATION_ROTATE_90), 2048)
        assertEquals(800 to 1200, rotated.width to rotated.height)
        // Turned clockwise, the red left third ends on top.
        assert(rotated.getPixel(400, 100).isRed() && !rotated.getPixel(400, 1100).isRed())
        // A limit of 300 scales the 1200-pixel side down by 4, giving 300x200. The red band, below
        // x 100 after scaling, is mirrored to above x 200, so x 290 is red and x 10 is not.
        val mirrored = AvatarImageTools.decodeOrientedBitmap(context.contentResolver, photo(ExifInterface.ORIENTATION_FLIP_HORIZONTAL), 300)
        assertEquals(300 to 200, mirrored.width to mirrored.height)
        assert(mirrored.getPixel(290, 100).isRed() && !mirrored.getPixel(10, 100).isRed())
        // A text file named .jpg must fail with IOException rather than yield a bitmap.
        val text = File(context.filesDir, "note.jpg").apply { writeText("not an image") }
        assertThrows(IOException::class.java) { AvatarImageTools.decodeOrientedBitmap(context.contentResolver, Uri.fromFile(text), 2048) }
    }

    @Test
    fun theCropFollowsADragButNeverLeavesThePhoto() {
        val view = AvatarCropView(context)
        view.setBitmap(AvatarImageTools.decodeOrientedBitmap(context.contentResolver, photo(), 2048))
        // Measuring and laying out by hand gives the view a 400x400 size without attaching it to a
        // window.
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 400, 400)
        // Each drag presses at the centre, moves sideways by dx and lifts, then exports the
        // visible crop as a 100x100 bitmap.
        val drag = { dx: Float ->
            val time = SystemClock.uptimeMillis()
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 200f, 200f, 0))
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, 200f + dx, 200f, 0))
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, 200f + dx, 200f, 0))
            view.exportSquare(100)
        }
        // Dragging far right shows the photo's left edge: red on the left, blue on the right, nothing empty.
        drag(5000f).let { assert(it.getPixel(2, 50).isRed() && !it.getPixel(97, 50).isRed() && Color.alpha(it.getPixel(97, 2)) == 255) }
        // Dragging far left shows the right edge: there is no red at the left, and the
        // bottom-right corner stays opaque, so the square never leaves the photo.
        drag(-5000f).let { assert(!it.getPixel(2, 50).isRed() && Color.alpha(it.getPixel(97, 97)) == 255) }
    }
}
