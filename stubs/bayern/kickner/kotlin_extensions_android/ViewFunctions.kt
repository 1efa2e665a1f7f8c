// Stand-in for bayern.kickner:kotlin_extensions_android (View extensions), written from the app's calls.
package bayern.kickner.kotlin_extensions_android

import android.graphics.Typeface
import android.view.View
import android.widget.EditText
import android.widget.TextView

fun View.makeGone() {
    visibility = View.GONE
}

fun View.makeVisible() {
    visibility = View.VISIBLE
}

/** Bold in the TextView's current font family. */
fun TextView.setBold() {
    setTypeface(typeface, Typeface.BOLD)
}

fun EditText.getTextAsString(): String = text.toString()
