/*
 * Creates a fresh bold StyleSpan each time it is invoked.
 */
package cn.welmezo.hermes

import android.graphics.Typeface
import android.text.style.StyleSpan

private object BoldSpanProvider : () -> Any {
    override fun invoke(): Any = StyleSpan(Typeface.BOLD)
}
