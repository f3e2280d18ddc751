package com.brirotro.cardiacscout.view

import android.content.Context
import android.text.Editable
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout

/**
 * A labelled input row: the layout puts a label and one EditText inside; the "sub title" is the
 * EditText's text.
 */
class LabeledEditView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private val editText: EditText
        get() = (0 until childCount).map { getChildAt(it) }.first { it is EditText } as EditText

    val text: Editable
        get() = editText.text

    fun setSubTitle(text: CharSequence?) {
        editText.setText(text)
    }

    fun setSubEnabled(enabled: Boolean) {
        editText.isEnabled = enabled
    }

    fun setSubTitleOnFocusChangeListener(listener: View.OnFocusChangeListener?) {
        editText.onFocusChangeListener = listener
    }
}
