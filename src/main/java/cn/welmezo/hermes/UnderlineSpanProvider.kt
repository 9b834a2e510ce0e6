/*
 * Returns a new UnderlineSpan on every invocation, typed as Any.
 */
package cn.welmezo.hermes

import android.text.style.UnderlineSpan

private object UnderlineSpanProvider : () -> Any {
    override fun invoke(): Any = UnderlineSpan()
}
