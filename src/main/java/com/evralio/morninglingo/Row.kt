package com.evralio.morninglingo

import android.widget.LinearLayout
import android.widget.TextView

/** One row in a form: the row's view plus the text view that shows its current value. */
class Row(val view: LinearLayout, private val valueView: TextView) {
    /**
     * Replaces only the value text; the row's label and layout stay as built.
     */
    fun value(s: String) { valueView.text = s }
}
