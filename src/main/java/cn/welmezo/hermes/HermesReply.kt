/*
 * Pairs a reply's text with a nullable session identifier.
 */
package cn.welmezo.hermes

data class HermesReply(val text: String, val sessionId: String?)
