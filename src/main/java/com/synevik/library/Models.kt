/*
 * Each class mirrors one JSON payload that Gson fills by field name; only TypingItemEntity needs a
 * mapping step before callers see it as a TypingItem.
 */
package com.synevik.library

import com.google.gson.annotations.SerializedName

// Gson models of the socket event payloads that SocketRepository parses. README lists the payload
// of each event id.

data class ChatData(val id: Int)

data class ChatChangedData(val id: Int, val status: String?)

data class MessageData(val id: Int, val chat: Int, val text: String?)

/**
 * When the payload has no read key, read comes out false, as with
 * {"id":8,"chat":4,"text":"edited"} in the socket tests; the three functions just return the
 * fields.
 */
data class MessageChangedData(val id: Int, val chat: Int, val read: Boolean, val text: String?) {
    fun isRead() = read
    fun chatId() = chat
    fun messageId() = id
}

data class MessageDeletedData(val id: Int, val chat: Int)

data class UnreadMessagesCountData(val count: Int)

data class NavCountersData(val chats: Int, val broadcasts: Int)

/**
 * Keys missing from the payload stay null, so {"chat_enabled":false} gives
 * OrganizationSettings(false, null).
 */
data class OrganizationSettings(
    @SerializedName("chat_enabled") val chatEnabled: Boolean?,
    @SerializedName("team_online") val teamOnline: Boolean?
)

data class ApplicationChangedData(val id: Int, val name: String?)

data class UserChangedData(val id: Int, val name: String?)

data class TypingItem(val userId: Int, val userName: String?, val messageText: String?)

data class TypingItemEntity(val user: User?, val messageText: String?) {
    data class User(val id: Int, val name: String?)

    fun toDomainModel(): TypingItem? = user?.let { TypingItem(it.id, it.name, messageText) }
}
