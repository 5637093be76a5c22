/*
 * Custom ViewGroup that draws crossword boxes from a view model and routes taps and keyboard input
 * to a PuzzleViewListener. A one-pixel edit text receives all typing. Its text watcher reports
 * changes for the active box, and update rewrites its text without firing the watcher. Box rects
 * are in parent coordinates, so taps are shifted by the view's left and top, and drawing subtracts
 * them. flash briefly tints every box yellow during an alpha animation.
 */
package fi.selbenix.editions.reader.crosswords

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Build
import android.text.InputFilter
import android.view.MotionEvent
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.inputmethod.InputMethodManager
import androidx.compose.ui.geometry.Offset
import fi.selbenix.common.utils.AndroidVersionUtils
import java.lang.ref.WeakReference

@SuppressLint("ClickableViewAccessibility,ViewConstructor")
class PuzzleView(
  context: Context,
  private var viewModel: PuzzleViewModel,
  shouldHandleTaps: Boolean = true,
) : ViewGroup(context) {
  private var puzzleViewListener: WeakReference<PuzzleViewListener?>? = null
  private val paint = Paint()
  private val textBoxBounds = Rect()
  /**
   * API 28 and later get weight 500; older versions fall back to the normal style.
   */
  private val typeFace = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
    Typeface.create(Typeface.DEFAULT, 500, false)
  } else {
    @Suppress("DEPRECATION")
    Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
  }
  private val textWatcher: PuzzleViewTextWatcher
  private val editText: PuzzleBoxTextView
  /**
   * While true, onDraw fills every box with semi-transparent yellow instead of its own colour.
   */
  internal var isFlashing = false

  init {
    setBackgroundColor(viewModel.backgroundColor)

    val editText = PuzzleBoxTextView(context, object : PuzzleBoxTextView.PuzzleBoxTextViewListener {
      override fun switchOrientation() {
        puzzleViewListener?.get()?.switchOrientation()
      }

      override fun goBack() {
        puzzleViewListener?.get()?.goBack()
      }
    })

    editText.background = null
    editText.importantForAutofill = IMPORTANT_FOR_AUTOFILL_NO
    // Input is upper-cased, capped at two characters, then passed through AlphaNumericInputFilter.
    editText.filters = arrayOf(
      InputFilter.AllCaps(),
      InputFilter.LengthFilter(2),
      AlphaNumericInputFilter(),
    )
    editText.setTextColor(Color.BLACK)
    editText.isFocusableInTouchMode = true
    editText.setPadding(0, 0, 0, 0)
    editText.inputType = viewModel.inputType

    // Uses this.viewModel at change time, so the report targets the box made active by the latest
    // update. Input with no active box is dropped.
    textWatcher = PuzzleViewTextWatcher(editText, onTextChanged = { text ->
      this.viewModel.activeBoxView?.id?.let { boxViewId ->
        puzzleViewListener?.get()?.charChanged(boxViewId, text)
      }
    })
    editText.addTextChangedListener(textWatcher)

    addView(editText)
    this.editText = editText

    if (shouldHandleTaps) {
      // Only ACTION_UP triggers a tap, but returning true consumes every event of the gesture.
      setOnTouchListener { _, motionEvent ->
        if (motionEvent.action == MotionEvent.ACTION_UP) {
          // Event coordinates are view-local. Adding left and top converts them to the parent
          // space of the box rects; a tap at x=10 in a view laid out at left=200 is tested at
          // x=210.
          handleTap(
            Offset(
              motionEvent.x + left,
              motionEvent.y + top,
            )
          )
        }
        true
      }
    }
  }

  private fun showKeyboard() {
    editText.requestFocus()
    val imm: InputMethodManager =
      context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // Focus is requested first so that the soft keyboard attaches to the edit text.
    imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED)
  }

  fun setListener(listener: PuzzleViewListener) {
    this.puzzleViewListener = WeakReference(listener)
  }

  /**
   * Expects an offset in the same parent coordinates as the box rects.
   */
  fun containsPoint(offset: Offset): Boolean {
    for (boxView in viewModel.boxViewModels.values) {
      if (boxView.rect.contains(offset.x.toInt(), offset.y.toInt())) {
        return true
      }
    }
    return false
  }

  fun flash() {
    isFlashing = true

    // The animation starts after 300 ms, fades in for 300 ms and reverses once, so isFlashing
    // stays true for roughly 900 ms.
    AndroidVersionUtils.currentLooperHandler().postDelayed({
      val alpha = AlphaAnimation(0f, 1f)
      alpha.duration = 300
      alpha.repeatMode = Animation.REVERSE
      alpha.repeatCount = 1
      alpha.setAnimationListener(object : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation?) {}

        override fun onAnimationEnd(animation: Animation?) {
          isFlashing = false
          // Redraws the boxes in their normal colours.
          invalidate()
        }

        override fun onAnimationRepeat(animation: Animation?) {}
      })

      startAnimation(alpha)
    }, 300)
  }

  /**
   * The first box containing the point is reported. A point outside every box does nothing and
   * shows no keyboard.
   */
  fun handleTap(offset: Offset) {
    for (boxView in viewModel.boxViewModels.values) {
      if (boxView.rect.contains(offset.x.toInt(), offset.y.toInt())) {
        puzzleViewListener?.get()?.boxTapped(boxView.id)
        showKeyboard()
        return
      }
    }
  }

  fun update(viewModel: PuzzleViewModel) {
    this.viewModel = viewModel
    viewModel.activeBoxView?.let {
      // The watcher is detached while the text is set, so the programmatic change is not reported
      // back as charChanged, which would save and advance again.
      editText.removeTextChangedListener(textWatcher)
      editText.setText(it.char)
      editText.addTextChangedListener(textWatcher)
      showKeyboard()
      // Puts the caret after the current character, so the next keystroke is appended.
      editText.setSelection(editText.text.toString().length)
    }
    invalidate()
  }

  public override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
    // The edit text is squeezed to 1x1 at the corner; the boxes are drawn, not laid out as
    // children.
    editText.layout(0, 0, 1, 1)
  }

  public override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)

    for (boxView in viewModel.boxViewModels.values) {
      paint.color = if (isFlashing) {
        0x80FFFF00.toInt()
      } else {
        boxView.backgroundColor
      }
      // Box rects are in parent coordinates, so the view's own offset is subtracted to draw
      // locally.
      var rect = boxView.rect
      canvas.drawRect(
        (rect.left - left).toFloat(),
        (rect.top - top).toFloat(),
        (rect.right - left).toFloat(),
        (rect.bottom - top).toFloat(),
        paint
      )

      val width = rect.right - rect.left
      val height = rect.bottom - rect.top

      paint.color = Color.BLACK
      // A 40 px tall box gets 28 px text.
      paint.textSize = height * 0.7f
      paint.typeface = typeFace

      val caption = boxView.char
      paint.getTextBounds(caption, 0, caption.length, textBoxBounds)
      // Centres the glyph bounds: a 40 px box with 20 px wide text leaves 10 px on each side. With
      // 20 px tall bounds, the baseline lands at top + 30.
      val marginH = (width - textBoxBounds.width()) / 2.0
      val marginV = (height - textBoxBounds.height()) / 2.0
      canvas.drawText(
        caption,
        (rect.left - left + marginH).toFloat(),
        (rect.top - top + height - marginV).toFloat(),
        paint,
      )
    }
  }
}
