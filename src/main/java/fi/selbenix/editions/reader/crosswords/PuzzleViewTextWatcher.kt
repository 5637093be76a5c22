/*
 * Keeps the hidden editor of a puzzle box to one character. onTextChanged records where the last
 * edit started and how many characters it inserted; afterTextChanged keeps the first inserted
 * character, or after a deletion the last one left.
 */
package fi.selbenix.editions.reader.crosswords

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/**
 * Passes on the character last typed in the hidden box editor, or "" when it was cleared.
 */
class PuzzleViewTextWatcher(
    private val editText: EditText,
    private val onTextChanged: (String) -> Unit,
) : TextWatcher {
    private var changeStart = 0
    private var changeCount = 0

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        changeStart = start
        changeCount = count
    }

    override fun afterTextChanged(s: Editable?) {
        val text = s?.toString().orEmpty()
        // Typing "B" after "A" gives start 1, count 1 and "B"; deleting "A" gives count 0 and "".
        val typed = if (changeCount > 0 && changeStart < text.length) text.substring(changeStart, changeStart + 1) else text.takeLast(1)
        if (text != typed) {
            // Removed around setText so the watcher's own rewrite does not run it again.
            editText.removeTextChangedListener(this)
            editText.setText(typed)
            editText.setSelection(typed.length)
            editText.addTextChangedListener(this)
        }
        onTextChanged(typed)
    }
}
