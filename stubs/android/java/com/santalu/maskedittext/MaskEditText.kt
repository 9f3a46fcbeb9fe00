// Stand-in for santalu mask-edittext's MaskEditText: the text field view of layout reg_1; the mask comes from MaskTextWatcher.
package com.santalu.maskedittext

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.textfield.TextInputEditText

class MaskEditText : TextInputEditText {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
}
