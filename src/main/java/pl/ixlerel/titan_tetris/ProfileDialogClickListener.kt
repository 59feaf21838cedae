/*
 * Keeps the profile dialog's views and mutable holders so one click listener can pass them, with
 * the clicked view, to a single static MainActivity handler. The BooleanRef and ObjectRef fields
 * are shared boxes: a value the handler stores in one is seen on the next click and by any other
 * code holding the same box.
 */
package pl.ixlerel.titan_tetris

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

/** Forwards clicks in the profile dialog to MainActivity together with the captured views and state. */
class ProfileDialogClickListener(
    private val activity: MainActivity,
    private val titleView: TextView,
    private val prevButton: ImageButton,
    private val nextButton: ImageButton,
    private val avatarView: ImageView,
    private val editingRef: Ref.BooleanRef,
    private val visibilityBox: CheckBox,
    private val visibilityRef: Ref.BooleanRef,
    private val nicknameField: EditText,
    private val levelView: TextView,
    private val linesView: TextView,
    private val scoreView: TextView,
    private val gamesView: TextView,
    private val daysView: TextView,
    private val firstRow: LinearLayout,
    private val secondRow: LinearLayout,
    private val statusView: TextView,
    private val selectedRef: Ref.ObjectRef<*>,
    private val rankView: TextView,
    private val badgeView: TextView
) : View.OnClickListener {
    /**
     * The arguments follow constructor order with the clicked view last. Adding or reordering a
     * parameter therefore means changing this call and the handler's signature together. The
     * handler must return Unit for this expression body to override onClick.
     */
    override fun onClick(view: View) = MainActivity.showProfileDialogOnClick(
        activity,
        titleView,
        prevButton,
        nextButton,
        avatarView,
        editingRef,
        visibilityBox,
        visibilityRef,
        nicknameField,
        levelView,
        linesView,
        scoreView,
        gamesView,
        daysView,
        firstRow,
        secondRow,
        statusView,
        selectedRef,
        rankView,
        badgeView,
        view
    )
}
