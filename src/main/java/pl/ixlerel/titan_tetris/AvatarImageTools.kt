package pl.ixlerel.titan_tetris

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import java.io.IOException

object AvatarImageTools {
    /**
     * Reads the image subsampled by powers of two until neither side exceeds maxSize, then turns it
     * upright by its EXIF orientation. An unreadable image throws with a message for the user.
     */
    fun decodeOrientedBitmap(resolver: ContentResolver, uri: Uri, maxSize: Int): Bitmap {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw IOException("Nie udało się odczytać zdjęcia.")
        var sampleSize = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / sampleSize > maxSize) sampleSize *= 2
        val decoded = resolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sampleSize })
        } ?: throw IOException("Nie udało się odczytać zdjęcia.")
        val exifOrientation = runCatching {
            resolver.openInputStream(uri)?.use {
                ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            }
        }.getOrNull() ?: ExifInterface.ORIENTATION_NORMAL
        val orientation = orientationFor(exifOrientation)
        if (orientation.rotationDegrees == 0 && !orientation.flipHorizontal) return decoded
        val matrix = Matrix().apply {
            postRotate(orientation.rotationDegrees.toFloat())
            if (orientation.flipHorizontal) postScale(-1f, 1f)
        }
        val upright = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
        if (upright !== decoded) decoded.recycle()
        return upright
    }

    /** The turn (clockwise) and then the mirror that make an image with this EXIF orientation upright. */
    private fun orientationFor(exifOrientation: Int): AvatarOrientation = when (exifOrientation) {
        ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> AvatarOrientation(0, true)
        ExifInterface.ORIENTATION_ROTATE_180 -> AvatarOrientation(180, false)
        ExifInterface.ORIENTATION_FLIP_VERTICAL -> AvatarOrientation(180, true)
        ExifInterface.ORIENTATION_TRANSPOSE -> AvatarOrientation(90, true)
        ExifInterface.ORIENTATION_ROTATE_90 -> AvatarOrientation(90, false)
        ExifInterface.ORIENTATION_TRANSVERSE -> AvatarOrientation(270, true)
        ExifInterface.ORIENTATION_ROTATE_270 -> AvatarOrientation(270, false)
        else -> AvatarOrientation(0, false)
    }
}
