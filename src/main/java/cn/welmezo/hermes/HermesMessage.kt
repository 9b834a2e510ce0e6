/*
 * Holds a chat message with JSON save and load, plus the text actually sent to the server.
 */
package cn.welmezo.hermes

import java.util.UUID
import org.json.JSONObject

data class HermesMessage(
    val id: String = UUID.randomUUID().toString(),
    val role: Role,
    val content: String,
    val hiddenContext: String? = null,
    val createdAt: Long = System.currentTimeMillis()
) {
    fun json(): JSONObject = JSONObject()
        .put("id", id)
        .put("role", role.name.lowercase())
        .put("content", content)
        .put("hiddenContext", hiddenContext ?: JSONObject.NULL)
        .put("createdAt", createdAt)

    /**
     * A non-empty hiddenContext is appended on a new line. For example, content "Hi" with
     * hiddenContext "ctx" sends "Hi", a newline, then "ctx". A null or empty hiddenContext sends
     * the content alone.
     */
    val transportContent: String get() = listOfNotNull(content, hiddenContext?.takeIf { it.isNotEmpty() }).joinToString("\n")

    companion object {
        // Any role other than "assistant" becomes USER. A missing id or createdAt gets a fresh
        // value. A JSON null hiddenContext, as json() writes it, reads back as null.
        fun fromJson(o: JSONObject) = HermesMessage(
            id = o.optString("id", UUID.randomUUID().toString()),
            role = if (o.optString("role") == "assistant") Role.ASSISTANT else Role.USER,
            content = o.optString("content"),
            hiddenContext = if (o.isNull("hiddenContext")) null else o.optString("hiddenContext"),
            createdAt = o.optLong("createdAt", System.currentTimeMillis())
        )
    }
}
