/*
 * Context extension functions build styled views: label makes a TextView, and actionButton adds
 * clickability and a rounded background from rounded. params gives full-width, wrap-height layout
 * params, and both dp overloads turn dp values into pixels for margins, strokes and radii.
 */
package pl.ixlerel.titan_tetris

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.roundToInt

// The view builders that the screens share, built in code.

internal fun Context.label(value: String, size: Float, color: Int, bold: Boolean, gravityValue: Int = Gravity.START) = TextView(this).apply {
    text = value
    textSize = size
    setTextColor(color)
    gravity = gravityValue
    // Without the extra font padding, the text's height fits its glyphs, so centred button text
    // sits truly centred.
    includeFontPadding = false
    // Passing the current typeface keeps its family and changes only the style.
    setTypeface(typeface, if (bold) Typeface.BOLD else Typeface.NORMAL)
}

internal fun Context.actionButton(value: String, primary: Boolean) = label(value, 12f, if (primary) Color.rgb(5, 31, 29) else Color.rgb(157, 178, 190), true, Gravity.CENTER).apply {
    isClickable = true
    isFocusable = true
    background = rounded(if (primary) Color.rgb(74, 244, 215) else Color.rgb(19, 30, 40), if (primary) Color.rgb(144, 255, 237) else Color.rgb(46, 64, 76), 13f)
}

internal fun Context.rounded(fill: Int, stroke: Int, radius: Float) = GradientDrawable().apply {
    shape = GradientDrawable.RECTANGLE
    setColor(fill)
    setStroke(dp(1), stroke)
    cornerRadius = dp(radius)
}

internal fun Context.params(top: Int = 0) = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
    topMargin = dp(top)
}

/**
 * The Int overload rounds to whole pixels; for example, 13 dp at density 2.625 gives 34.125, which
 * becomes 34. The Float overload keeps fractions, as cornerRadius accepts.
 */
internal fun Context.dp(value: Int) = (value * resources.displayMetrics.density).roundToInt()
internal fun Context.dp(value: Float) = value * resources.displayMetrics.density
