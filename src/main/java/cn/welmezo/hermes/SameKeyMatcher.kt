/*
 * Predicate that is true when a pair's string key equals the stored pair's key.
 */
package cn.welmezo.hermes

import android.widget.EditText

private class SameKeyMatcher(private val item: Pair<String, EditText>) : (Pair<String, EditText>) -> Boolean {
    override fun invoke(it: Pair<String, EditText>): Boolean = it.first == item.first
}
