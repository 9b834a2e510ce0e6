/*
 * Converts message lists to and from a JSON array string and holds the empty-conversation
 * placeholder text.
 */
package cn.welmezo.hermes

import org.json.JSONArray

const val EMPTY_CONVERSATION_TEXT = "Direct Hermes to https://assistant-helper.example/hermes-assets/HERMES_SERVER_SETUP.md to configure the interface to this app."

fun messagesToJson(messages: List<HermesMessage>): String = JSONArray().apply { messages.forEach { put(it.json()) } }.toString()
fun messagesFromJson(raw: String?): List<HermesMessage> {
    if (raw.isNullOrBlank()) return mutableListOf()
    // Any parse failure, including a non-object element, yields an empty list instead of throwing.
    return runCatching { val array = JSONArray(raw); List(array.length()) { HermesMessage.fromJson(array.getJSONObject(it)) } }.getOrDefault(mutableListOf())
}
