/*
 * Lets the user frame an image as a square avatar and writes the result to a URI supplied by the
 * caller. It ends with RESULT_OK and that URI as data, or with RESULT_CANCELED. onCreate reads
 * both URIs, builds the layout in code, then decodes the source on a background daemon thread and
 * gives the bitmap to the crop view on the UI thread. The save button stays disabled until
 * decoding succeeds. saveCrop exports the square on the UI thread, then compresses and writes it
 * on a second background thread.
 */
package pl.ixlerel.titan_tetris

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import java.io.FileNotFoundException

class AvatarCropActivity : Activity() {
    /**
     * Keys for the two string extras a caller must set. Each is parsed with Uri.parse, and if
     * either is missing the activity cancels at once.
     */
    companion object {
        const val EXTRA_SOURCE_URI = "sourceUri"
        const val EXTRA_OUTPUT_URI = "outputUri"
    }

    private lateinit var cropView: AvatarCropView
    private lateinit var saveButton: TextView
    private lateinit var status: TextView
    /**
     * Assigned only on the UI thread, after decoding succeeds and while the activity is still
     * alive. It stays null if decoding fails.
     */
    private var sourceBitmap: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = Color.rgb(6, 13, 19)
        window.navigationBarColor = Color.rgb(6, 13, 19)

        val source = intent.getStringExtra(EXTRA_SOURCE_URI)?.let(Uri::parse)
        val output = intent.getStringExtra(EXTRA_OUTPUT_URI)?.let(Uri::parse)
        // Without both URIs there is nothing to crop or nowhere to write, so the activity ends
        // before any layout is built.
        if (source == null || output == null) {
            setResult(RESULT_CANCELED)
            finish()
            return
        }

        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), dp(18), dp(18), dp(16))
            setBackgroundColor(Color.rgb(6, 13, 19))
        }
        content.addView(label("KADRUJ AVATAR", 22f, Color.WHITE, true))
        content.addView(label("Przesuń zdjęcie i użyj dwóch palców, aby je powiększyć.", 12f, Color.rgb(157, 178, 190), false), params(5))

        cropView = AvatarCropView(this)
        // Height 0 with weight 1 gives the crop view all the vertical space the labels and button
        // row leave over.
        content.addView(cropView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f).apply {
            topMargin = dp(14)
            bottomMargin = dp(10)
        })

        status = label("Wczytywanie zdjęcia…", 11f, Color.rgb(157, 178, 190), false, Gravity.CENTER)
        content.addView(status, params(2))

        val buttonRow = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        val cancel = actionButton("ANULUJ", false)
        // Starts disabled and dimmed, so a tap cannot reach exportSquare before a bitmap has been
        // set on the crop view.
        saveButton = actionButton("ZAPISZ KADR", true).apply {
            isEnabled = false
            alpha = 0.55f
        }
        buttonRow.addView(cancel, LinearLayout.LayoutParams(0, dp(48), 1f).apply { rightMargin = dp(5) })
        buttonRow.addView(saveButton, LinearLayout.LayoutParams(0, dp(48), 1f).apply { leftMargin = dp(5) })
        content.addView(buttonRow, params(10))

        setContentView(content)
        cancel.setOnClickListener { setResult(RESULT_CANCELED); finish() }
        saveButton.setOnClickListener { saveCrop(output) }

        // Decoding runs off the UI thread, and each outcome is posted back with runOnUiThread
        // because views may only be changed on the main thread.
        Thread(
            {
                try {
                    val bitmap = AvatarImageTools.decodeOrientedBitmap(contentResolver, source, 2048)
                    runOnUiThread {
                        // The activity is gone, so nobody will own the decoded bitmap.
                        if (isFinishing || isDestroyed) {
                            bitmap.recycle()
                            return@runOnUiThread
                        }
                        sourceBitmap = bitmap
                        cropView.setBitmap(bitmap)
                        status.text = "Kwadrat pokazuje dokładny kadr avatara"
                        status.setTextColor(Color.rgb(74, 244, 215))
                        saveButton.isEnabled = true
                        saveButton.alpha = 1f
                    }
                } catch (exc: Exception) {
                    runOnUiThread {
                        // Errors are shown only while the activity is alive. The exception message
                        // is used first, with the fixed text as a fallback.
                        if (!isFinishing && !isDestroyed) {
                            status.text = exc.message ?: "Nie udało się otworzyć zdjęcia"
                            status.setTextColor(Color.rgb(255, 119, 139))
                        }
                    }
                }
            },
            "TitansAvatarDecode"
        ).apply { isDaemon = true }.start()
    }

    /**
     * Recycles the decoded source bitmap, then clears the reference so no later code holds a
     * recycled bitmap.
     */
    override fun onDestroy() {
        sourceBitmap?.recycle()
        sourceBitmap = null
        super.onDestroy()
    }

    private fun saveCrop(output: Uri) {
        // Disabling the button first stops a second save from starting while one is running. Every
        // failure path enables it again.
        saveButton.isEnabled = false
        saveButton.alpha = 0.55f
        status.text = "Zapisywanie kadru…"
        status.setTextColor(Color.rgb(220, 232, 238))
        // Export runs synchronously on the UI thread, since it reads the crop view's state. If it
        // fails, the button is restored and no thread starts.
        val cropped = try {
            cropView.exportSquare(768)
        } catch (exc: Exception) {
            status.text = exc.message ?: "Nie udało się zapisać kadru"
            status.setTextColor(Color.rgb(255, 119, 139))
            saveButton.isEnabled = true
            saveButton.alpha = 1f
            return
        }
        Thread(
            {
                try {
                    val stream = contentResolver.openOutputStream(output, "w")
                        ?: throw FileNotFoundException("Nie można zapisać kadru")
                    // use closes the stream even if compress throws. compress reports some
                    // failures by returning false, and that result is turned into an exception
                    // below.
                    val saved = stream.use {
                        cropped.compress(Bitmap.CompressFormat.JPEG, 92, it)
                    }
                    cropped.recycle()
                    if (!saved) throw IllegalStateException("Nie udało się zapisać kadru")
                    runOnUiThread {
                        if (!isFinishing && !isDestroyed) {
                            // The result intent carries the output URI as its data so the caller
                            // can open the saved crop.
                            setResult(RESULT_OK, Intent().setData(output))
                            finish()
                        }
                    }
                } catch (exc: Exception) {
                    // When the failure comes from the saved check, the bitmap is already recycled,
                    // so isRecycled prevents a second recycle.
                    if (!cropped.isRecycled) cropped.recycle()
                    runOnUiThread {
                        if (!isFinishing && !isDestroyed) {
                            status.text = exc.message ?: "Nie udało się zapisać kadru"
                            status.setTextColor(Color.rgb(255, 119, 139))
                            saveButton.isEnabled = true
                            saveButton.alpha = 1f
                        }
                    }
                }
            },
            "TitansAvatarCrop"
        ).apply { isDaemon = true }.start()
    }
}
