// Stand-in for santalu mask-edittext's MaskTextWatcher: rewrites typed digits into the mask ('#' = one digit, other characters are literals).
package com.santalu.maskedittext

import android.text.Editable
import android.text.TextWatcher
import com.google.android.material.textfield.TextInputEditText

class MaskTextWatcher(private val editText: TextInputEditText, private val mask: String) : TextWatcher {

    // Set while this watcher rewrites the text, so the change it makes is not formatted again.
    private var selfChange = false

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        if (selfChange || s == null) return
        val formatted = format(unformat(s) ?: "")
        if (formatted == s.toString()) return
        selfChange = true
        try {
            s.replace(0, s.length, formatted)
            editText.setSelection(minOf(formatted.length, editText.length()))
        } finally {
            selfChange = false
        }
    }

    /** The digits of s, without the mask's literals. */
    fun unformat(s: Editable?): String? {
        if (s == null) return null
        return s.filter { it.isDigit() }.toString()
    }

    // Places the digits into the mask's '#' slots. A literal is written only when a digit follows it,
    // so deleting the last digit also drops the literals before it.
    private fun format(digits: String): String {
        val out = StringBuilder()
        var next = 0
        for (m in mask) {
            if (next >= digits.length) break
            if (m == '#') out.append(digits[next++]) else out.append(m)
        }
        return out.toString()
    }
}
