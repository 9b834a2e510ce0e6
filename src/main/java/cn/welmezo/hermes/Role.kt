/*
 * Two roles marking whether a message came from the user or the assistant.
 */
package cn.welmezo.hermes

enum class Role { USER, ASSISTANT }
