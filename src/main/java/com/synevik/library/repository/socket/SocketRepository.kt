/*
 * Keeps one socket.io connection per configured domain and turns pushed server events into calls
 * on registered Listener objects. Callers store the user id, secret and domain, then call
 * initialize, which opens the socket. Its connect handler registers the user and subscribes to
 * message, chat, organization and customer events; each subscription is a "subscribe" emit plus a
 * local handler. Every handler parses the first argument with Gson and passes the result to the
 * listeners map while isDispatching is set, so listener changes made from a callback are queued
 * and applied afterwards. Read-message changes go through the debouncer instead and return via
 * onMessagesRead.
 */
package com.synevik.library.repository.socket

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.synevik.library.ApplicationChangedData
import com.synevik.library.ChatChangedData
import com.synevik.library.ChatData
import com.synevik.library.MessageChangedData
import com.synevik.library.MessageData
import com.synevik.library.MessageDeletedData
import com.synevik.library.MessagesReadDebouncer
import com.synevik.library.NavCountersData
import com.synevik.library.OrganizationSettings
import com.synevik.library.SdkLogger
import com.synevik.library.ServerConfig
import com.synevik.library.TypingItem
import com.synevik.library.TypingItemEntity
import com.synevik.library.UnreadMessagesCountData
import com.synevik.library.UserChangedData
import io.socket.client.IO
import io.socket.client.Socket
import java.lang.ref.WeakReference
import org.json.JSONObject

/**
 * Implements MessagesReadDebouncer.Callback so that the debouncer created below, which gets this
 * object as its listener, can hand read message ids back through onMessagesRead.
 */
internal class SocketRepository(
    private val gson: Gson,
    private val logger: SdkLogger
) : MessagesReadDebouncer.Callback {

    /**
     * Event ids come from String.format on these templates, with the domain first and then a user,
     * chat or application id; for example CHAT_ADD_FORMAT with domain "demo" and user 42 gives
     * "chat[demo][42].added". Each id is used both as the "event_id" in subscribe payloads and as
     * the socket event name handled locally, so both sides must match exactly.
     */
    private companion object {
        const val TAG = "HCSocketRepository"
        const val ORGANIZATION_PATH = "organization"
        /**
         * One placeholder for the domain, so "demo" yields "organization[demo]"; the chat-enabled
         * and team-online ids add a dotted suffix to it.
         */
        const val ORGANIZATION_FORMAT = "$ORGANIZATION_PATH[%s]"
        const val APPLICATION_PATH = "application"
        const val APPLICATION_PATH_FORMAT = "$APPLICATION_PATH[%s]"
        /**
         * Two placeholders, domain then application id: domain "demo" and id 7 give
         * "application[demo][android][7]", and the changed id adds ".changed".
         */
        const val APPLICATION_ANDROID_FORMAT = "$APPLICATION_PATH_FORMAT[android][%s]"
        const val APPLICATION_CHANGED_FORMAT = "$APPLICATION_ANDROID_FORMAT.changed"

        const val TEAM_ONLINE_PATH = "team_online"

        const val CHAT_ENABLED_PATH = "chat_enabled"
        const val CHAT_ENABLED_FORMAT = "$ORGANIZATION_FORMAT.$CHAT_ENABLED_PATH"
        const val CHAT_ENABLED_CHANGED_FORMAT = "$CHAT_ENABLED_FORMAT.changed"

        const val CUSTOMER_PATH = "customer"
        const val CUSTOMER_FORMAT = "$CUSTOMER_PATH[%s][%s]"
        const val CUSTOMER_CHANGED_FORMAT = "$CUSTOMER_FORMAT.changed"
        const val CUSTOMER_LOGOUT_FORMAT = "$CUSTOMER_FORMAT.logout"

        const val CHAT_PATH = "chat"
        const val CHAT_PATH_FORMAT = "$CHAT_PATH[%s][%s]"
        const val CHAT_ADD_FORMAT = "${CHAT_PATH_FORMAT}.added"
        const val CHAT_CHANGED_FORMAT = "${CHAT_PATH_FORMAT}.changed"
        const val CHAT_DELETED_FORMAT = "${CHAT_PATH_FORMAT}.deleted"

        const val MESSAGE_PATH = "message"
        const val MESSAGE_PATH_FORMAT = "$MESSAGE_PATH[%s][%s]"
        const val MESSAGE_ADDED_FORMAT = "$MESSAGE_PATH_FORMAT.added"
        const val MESSAGE_CHANGED_FORMAT = "$MESSAGE_PATH_FORMAT.changed"
        const val MESSAGE_DELETED_FORMAT = "$MESSAGE_PATH_FORMAT.deleted"

        const val BROADCAST_MESSAGE_PATH = "broadcastMessage"
        const val BROADCAST_MESSAGE_PATH_FORMAT = "$BROADCAST_MESSAGE_PATH[%s][%s]"
        const val BROADCAST_MESSAGE_ADDED_FORMAT = "$BROADCAST_MESSAGE_PATH_FORMAT.added"

        const val NAV_COUNTERS_PATH = "navCounters"
        const val NAV_COUNTERS_PATH_FORMAT = "$NAV_COUNTERS_PATH[%s][%s]"
        const val NAV_COUNTERS_CHANGED_FORMAT = "$NAV_COUNTERS_PATH_FORMAT.changed"

        const val AGENT_PATH = "agent"
        const val AGENT_FORMAT = "$AGENT_PATH[%s]"
        const val AGENT_CHANGED_FORMAT = "$AGENT_FORMAT.changed"

        const val BROADCAST_CHAT_PATH = "broadcastChat"
        const val BROADCAST_CHAT_PATH_FORMAT = "$BROADCAST_CHAT_PATH[%s][%s]"
        const val BROADCAST_CHAT_CHANGED_FORMAT = "$BROADCAST_CHAT_PATH_FORMAT.changed"
        const val BROADCAST_CHAT_ADDED_FORMAT = "$BROADCAST_CHAT_PATH_FORMAT.added"
        const val BROADCAST_CHAT_DELETED_FORMAT = "$BROADCAST_CHAT_PATH_FORMAT.deleted"

        const val TYPING_INSIGHT_PATH = "typingInsight"
        const val TYPING_INSIGHT_FORMAT = "$TYPING_INSIGHT_PATH[%s][%s]"
        /**
         * Unlike TYPING_INSIGHT_FORMAT, this id carries only the domain, e.g.
         * "typingInsight[demo].changed"; the chat id travels in the event data instead (see
         * emitTypingChanged).
         */
        const val TYPING_INSIGHT_CHANGED_FORMAT = "$TYPING_INSIGHT_PATH[%s].changed"

        /**
         * Not a socket event name; handleChatEvent matches it against event names passed in by
         * callers.
         */
        const val REMOVE_CHAT_EVENT = "removeChat"

        const val UNREAD_MESSAGES_COUNT_PATH = "unreadMessagesCount"
        /**
         * Reuses the chat prefix with domain and user id, e.g.
         * "chat[demo][42].unreadMessagesCount".
         */
        const val UNREAD_MESSAGES_COUNT_FORMAT = "$CHAT_PATH[%s][%s].$UNREAD_MESSAGES_COUNT_PATH"
    }

    /**
     * Every callback has an empty default body, so an implementer overrides only the events it
     * needs. Several server events share one callback: regular and broadcast added messages both
     * arrive as onMessageAdded.
     */
    interface Listener {
        fun onOrganizationSettingsChanged(settings: OrganizationSettings) {}
        fun onMessageAdded(message: MessageData) {}
        fun onMessageChanged(changed: MessageChangedData) {}
        fun onChatAdded(new: ChatData) {}
        fun onChatChanged(changed: ChatChangedData) {}
        fun onChatDeleted(deleted: ChatData) {}
        fun onMessagesRead(chatId: Int, messagesIds: List<Int>) {}
        fun onCustomerChanged(userChangedData: UserChangedData) {}
        fun onMessageDeleted(deleted: MessageDeletedData) {}
        fun onLogout() {}
        fun onTyping(typingItem: TypingItem) {}
        fun onNavCountersChanged(data: NavCountersData) {}
        fun onApplicationChanged(message: ApplicationChangedData) {}
        fun onTeamOnlineChanged(settings: OrganizationSettings) {}
        fun onUserChanged(userChangedData: UserChangedData) {}
        fun onUnreadCountChanged(data: UnreadMessagesCountData) {}
    }

    /**
     * Null until connectSocket runs and again after disconnect; emits and subscriptions all go
     * through socket?. so calls made while it is null do nothing.
     */
    private var socket: Socket? = null

    /**
     * Set only by configure with a non-null value; it fills the first placeholder of every event
     * id and the host name in connectSocket.
     */
    private var domain: String? = null
    private var applicationId: Int = -1
    /**
     * -1 means no user yet; initialize refuses to connect while it is -1 unless forced.
     */
    private var userId: Int = -1

    /**
     * Sent in the register payload by emitOnline; setSecret only stores it, so a new value reaches
     * the server on the next connect or reconnect.
     */
    private var secret: String? = null

    /**
     * Counts initialize calls, skipped ones included, since construction or the last disconnect.
     */
    private var initCount = 0

    /**
     * Keyed by the listener's class name, so at most one listener per class is held, and the
     * LinkedHashMap dispatches in order of first insertion. With weak references a listener can be
     * collected without being removed; its entry stays in the map and is skipped because get()
     * returns null.
     */
    private val listeners = LinkedHashMap<String, WeakReference<Listener>>()
    /**
     * Read-state changes are routed here instead of straight to listeners; see the message changed
     * handler.
     */
    private val debouncer = MessagesReadDebouncer(listener = this)

    /**
     * Set by initialize and cleared by disconnect; initialize pairs it with isConnected to decide
     * whether it may skip.
     */
    private var isInitialized = false

    // Listener changes requested while dispatching are queued and applied afterwards
    private var isDispatching = false
    /**
     * Queued entries are weak as well, so a listener collected before the flush is dropped without
     * notice.
     */
    private val pendingAdds = mutableListOf<WeakReference<Listener>>()
    private val pendingRemoves = mutableListOf<WeakReference<Listener>>()

    /**
     * Runs after a dispatch with isDispatching already false, so addListener and removeListener
     * apply directly. Adds are applied before removes: if a callback adds and then removes
     * listeners of the same class, the class ends up removed.
     */
    private fun flushPendingListeners() {
        pendingAdds.forEach { addListener(it.get() ?: return@forEach) }
        pendingAdds.clear()
        pendingRemoves.forEach { removeListener(it.get() ?: return@forEach) }
        pendingRemoves.clear()
    }

    /**
     * True only when initialize has been called exactly once since construction or the last
     * disconnect; any second call, even a skipped one, makes it false.
     */
    fun isFirstInitialization() = initCount == 1

    /**
     * Only stores the id; event ids that are already subscribed keep the old id until they are
     * subscribed again on a later connect, reconnect or configure.
     */
    fun setUserId(userId: Int) {
        this.userId = userId
    }

    /**
     * Subscribes to the per-user message, chat, counter and broadcast events plus the domain-wide
     * agent event. Each block removes any local handler already bound to its id, emits
     * "subscribe", then binds a fresh handler. Because of this, running it on every connect and
     * reconnect leaves one handler per event instead of stacking duplicates. Does nothing while
     * socket is null.
     */
    private fun subscribeOnMessageEvents() {
        socket?.apply {
            //Unread messages count event subscribes
            UNREAD_MESSAGES_COUNT_FORMAT.format(domain, userId)
                .let { eventId ->
                    if (hasListeners(eventId)) {
                        // hasListeners and listeners come from the socket's emitter; each handler
                        // found is unbound with off(eventId, handler) before the new one is bound.
                        listeners(eventId).forEach { off(eventId, it) }
                    }
                    // Asks the server for this event; buildEventPayload gives {"event_id":
                    // "chat[demo][42].unreadMessagesCount"} for domain "demo" and user 42.
                    emit("subscribe", buildEventPayload(event = eventId))
                    on(eventId) { args ->
                        if (args.isNullOrEmpty()) {
                            // An empty or null argument list carries no payload, so it is logged
                            // and dropped without notifying anyone.
                            logger.log(
                                TAG,
                                "$eventId: can't retrieve message"
                            )
                            return@on
                        }
                        // Only the first argument is used; toString turns it into the JSON text
                        // that Gson reads. A payload Gson can't parse throws before any listener
                        // is called.
                        args[0].toString().let {
                            logger.log(
                                TAG,
                                "$eventId: $it"
                            )

                            val data: UnreadMessagesCountData =
                                gson.fromJson(it, object : TypeToken<UnreadMessagesCountData>() {}.type)

                            // While the flag is set, addListener and removeListener queue their
                            // work, because adding or removing keys while forEach walks the
                            // LinkedHashMap would break the iteration.
                            isDispatching = true
                            listeners.forEach { it.value.get()?.onUnreadCountChanged(data) }
                            isDispatching = false
                            // Clearing the flag first and then flushing applies whatever callbacks
                            // queued during this dispatch.
                            flushPendingListeners()
                        }
                    }
                    logger.log(
                        TAG,
                        "subscribed: $eventId"
                    )
                }

            //Nav counters changed event subscribes
            NAV_COUNTERS_CHANGED_FORMAT.format(domain, userId)
                .let { eventId ->
                    if (hasListeners(eventId)) {
                        listeners(eventId).forEach { off(eventId, it) }
                    }
                    emit("subscribe", buildEventPayload(event = eventId))
                    on(eventId) { args ->
                        if (args.isNullOrEmpty()) {
                            logger.log(
                                TAG,
                                "$eventId: can't retrieve message"
                            )
                            return@on
                        }
                        args[0].toString().let {
                            logger.log(
                                TAG,
                                "$eventId: $it"
                            )

                            val data: NavCountersData =
                                gson.fromJson(it, object : TypeToken<NavCountersData>() {}.type)

                            isDispatching = true
                            listeners.forEach { it.value.get()?.onNavCountersChanged(data) }
                            isDispatching = false
                            flushPendingListeners()
                        }
                    }
                    logger.log(
                        TAG,
                        "subscribed: $eventId"
                    )
                }

            //Message added event subscribes
            MESSAGE_ADDED_FORMAT.format(domain, userId)
                .let { eventId ->
                    if (hasListeners(eventId)) {
                        listeners(eventId).forEach { off(eventId, it) }
                    }
                    emit("subscribe", buildEventPayload(event = eventId))
                    on(eventId) { args ->
                        if (args.isNullOrEmpty()) {
                            logger.log(
                                TAG,
                                "$eventId: can't retrieve message"
                            )
                            return@on
                        }
                        args[0].toString().let {
                            logger.log(
                                TAG,
                                "$eventId: $it"
                            )

                            // Ordinary new messages; the broadcast message handler below delivers
                            // to the same onMessageAdded.
                            val added: MessageData =
                                gson.fromJson(it, object : TypeToken<MessageData>() {}.type)

                            isDispatching = true
                            listeners.forEach { it.value.get()?.onMessageAdded(added) }
                            isDispatching = false
                            flushPendingListeners()
                        }
                    }
                    logger.log(
                        TAG,
                        "subscribed: $eventId"
                    )
                }

            //Message changed event subscribes
            MESSAGE_CHANGED_FORMAT.format(domain, userId)
                .let { eventId ->
                    if (hasListeners(eventId)) {
                        listeners(eventId).forEach { off(eventId, it) }
                    }
                    emit("subscribe", buildEventPayload(event = eventId))
                    on(eventId) { args ->
                        if (args.isNullOrEmpty()) {
                            logger.log(
                                TAG,
                                "$eventId: can't retrieve message"
                            )
                            return@on
                        }
                        args[0].toString().let {
                            logger.log(
                                TAG,
                                "$eventId: $it"
                            )

                            val changed: MessageChangedData =
                                gson.fromJson(it, object : TypeToken<MessageChangedData>() {}.type)
                            // Read receipts never reach onMessageChanged. Their chat and message
                            // ids go to the debouncer, and listeners see them only through
                            // onMessagesRead, the Callback method at the end of the class. Every
                            // other change is dispatched at once.
                            if (changed.isRead()) {
                                debouncer.addReadMessage(changed.chatId(), changed.messageId())
                            } else {
                                isDispatching = true
                                listeners.forEach { it.value.get()?.onMessageChanged(changed) }
                                isDispatching = false
                                flushPendingListeners()
                            }
                        }
                    }
                    logger.log(
                        TAG,
                        "subscribed: $eventId"
                    )
                }

            //Message deleted event subscribes
            MESSAGE_DELETED_FORMAT.format(domain, userId)
                .let { eventId ->
                    if (hasListeners(eventId)) {
                        listeners(eventId).forEach { off(eventId, it) }
                    }
                    emit("subscribe", buildEventPayload(event = eventId))
                    on(eventId) { args ->
                        if (args.isNullOrEmpty()) {
                            logger.log(
                                TAG,
                                "$eventId: can't retrieve message"
                            )
                            return@on
                        }
                        args[0].toString().let {
                            logger.log(
                                TAG,
                                "$eventId: $it"
                            )

                            val deleted: MessageDeletedData =
                                gson.fromJson(it, object : TypeToken<MessageDeletedData>() {}.type)

                            isDispatching = true
                            listeners.forEach { it.value.get()?.onMessageDeleted(deleted) }
                            isDispatching = false
                            flushPendingListeners()
                        }
                    }
                    logger.log(
                        TAG,
                        "subscribed: $eventId"
                    )
                }

            //Chat added event subscribes
            CHAT_ADD_FORMAT.format(domain, userId)
                .let { eventId ->
                    if (hasListeners(eventId)) {
                        listeners(eventId).forEach { off(eventId, it) }
                    }
                    emit("subscribe", buildEventPayload(event = eventId))
                    on(eventId) { args ->
                        if (args.isNullOrEmpty()) {
                            logger.log(
                                TAG,
                                "$eventId: can't retrieve message"
                            )
                            return@on
                        }
                        args[0].toString().let {
                            logger.log(
                                TAG,
                                "$eventId: $it"
                            )

                            val chat: ChatData =
                                gson.fromJson(it, object : TypeToken<ChatData>() {}.type)

                            isDispatching = true
                            listeners.forEach { it.value.get()?.onChatAdded(chat) }
                            isDispatching = false
                            flushPendingListeners()
                        }
                    }
                    logger.log(
                        TAG,
                        "subscribed: $eventId"
                    )
                }


            //Chat changed event subscribes
            CHAT_CHANGED_FORMAT.format(domain, userId)
                .let { eventId ->
                    if (hasListeners(eventId)) {
                        listeners(eventId).forEach { off(eventId, it) }
                    }
                    emit("subscribe", buildEventPayload(event = eventId))
                    on(eventId) { args ->
                        if (args.isNullOrEmpty()) {
                            logger.log(
                                TAG,
                                "$eventId: can't retrieve message"
                            )
                            return@on
                        }
                        args[0].toString().let {
                            logger.log(
                                TAG,
                                "$eventId: $it"
                            )

                            val changed: ChatChangedData =
                                gson.fromJson(it, object : TypeToken<ChatChangedData>() {}.type)
                            isDispatching = true
                            listeners.forEach { it.value.get()?.onChatChanged(changed) }
                            isDispatching = false
                            flushPendingListeners()
                        }
                    }
                    logger.log(
                        TAG,
                        "subscribed: $eventId"
                    )
                }


            //Chat deleted event subscribes
            CHAT_DELETED_FORMAT.format(domain, userId)
                .let { eventId ->
                    if (hasListeners(eventId)) {
                        listeners(eventId).forEach { off(eventId, it) }
                    }
                    emit("subscribe", buildEventPayload(event = eventId))
                    on(eventId) { args ->
                        if (args.isNullOrEmpty()) {
                            logger.log(
                                TAG,
                                "$eventId: can't retrieve message"
                            )
                            return@on
                        }
                        args[0].toString().let {
                            logger.log(
                                TAG,
                                "$eventId: $it"
                            )

                            // The deleted chat arrives as a full ChatData; handleChatEvent builds
                            // one from the id alone for the same onChatDeleted callback.
                            val chat: ChatData =
                                gson.fromJson(it, object : TypeToken<ChatData>() {}.type)

                            isDispatching = true
                            listeners.forEach { it.value.get()?.onChatDeleted(chat) }
                            isDispatching = false
                            flushPendingListeners()
                        }
                    }
                    logger.log(
                        TAG,
                        "subscribed: $eventId"
                    )
                }

            //Broadcast message added event subscribes
            BROADCAST_MESSAGE_ADDED_FORMAT.format(domain, userId)
                .let { eventId ->
                    if (hasListeners(eventId)) {
                        listeners(eventId).forEach { off(eventId, it) }
                    }
                    emit("subscribe", buildEventPayload(event = eventId))
                    on(eventId) { args ->
                        if (args.isNullOrEmpty()) {
                            logger.log(
                                TAG,
                                "$eventId: can't retrieve message"
                            )
                            return@on
                        }
                        args[0].toString().let {
                            logger.log(
                                TAG,
                                "$eventId: $it"
                            )

                            // Same type and callback as ordinary added messages, so a listener
                            // can't tell broadcast messages from direct ones by callback alone.
                            val added: MessageData =
                                gson.fromJson(it, object : TypeToken<MessageData>() {}.type)

                            isDispatching = true
                            listeners.forEach { it.value.get()?.onMessageAdded(added) }
                            isDispatching = false
                            flushPendingListeners()
                        }
                    }
                    logger.log(
                        TAG,
                        "subscribed: $eventId"
                    )
                }


            //Broadcast chat changed event subscribes
            BROADCAST_CHAT_CHANGED_FORMAT.format(domain, userId)
                .let { eventId ->
                    if (hasListeners(eventId)) {
                        listeners(eventId).forEach { off(eventId, it) }
                    }
                    emit("subscribe", buildEventPayload(event = eventId))
                    on(eventId) { args ->
                        if (args.isNullOrEmpty()) {
                            logger.log(
                                TAG,
                                "$eventId: can't retrieve message"
                            )
                            return@on
                        }
                        args[0].toString().let {
                            logger.log(
                                TAG,
                                "$eventId: $it"
                            )

                            // Broadcast chat changes share onChatChanged with ordinary chat
                            // changes.
                            val changed: ChatChangedData =
                                gson.fromJson(it, object : TypeToken<ChatChangedData>() {}.type)
                            isDispatching = true
                            listeners.forEach { it.value.get()?.onChatChanged(changed) }
                            isDispatching = false
                            flushPendingListeners()
                        }
                    }
                    logger.log(
                        TAG,
                        "subscribed: $eventId"
                    )
                }


            //Broadcast chat added event subscribes
            BROADCAST_CHAT_ADDED_FORMAT.format(domain, userId)
                .let { eventId ->
                    if (hasListeners(eventId)) {
                        listeners(eventId).forEach { off(eventId, it) }
                    }
                    emit("subscribe", buildEventPayload(event = eventId))
                    on(eventId) { args ->
                        if (args.isNullOrEmpty()) {
                            logger.log(
                                TAG,
                                "$eventId: can't retrieve message"
                            )
                            return@on
                        }
                        args[0].toString().let {
                            logger.log(
                                TAG,
                                "$eventId: $it"
                            )

                            // Broadcast chats share onChatAdded with ordinary new chats.
                            val chat: ChatData =
                                gson.fromJson(it, object : TypeToken<ChatData>() {}.type)

                            isDispatching = true
                            listeners.forEach { it.value.get()?.onChatAdded(chat) }
                            isDispatching = false
                            flushPendingListeners()
                        }
                    }
                    logger.log(
                        TAG,
                        "subscribed: $eventId"
                    )
                }

            //Broadcast chat deleted event subscribes
            BROADCAST_CHAT_DELETED_FORMAT.format(domain, userId)
                .let { eventId ->
                    if (hasListeners(eventId)) {
                        listeners(eventId).forEach { off(eventId, it) }
                    }
                    emit("subscribe", buildEventPayload(event = eventId))
                    on(eventId) { args ->
                        if (args.isNullOrEmpty()) {
                            logger.log(
                                TAG,
                                "$eventId: can't retrieve message"
                            )
                            return@on
                        }
                        args[0].toString().let {
                            logger.log(
                                TAG,
                                "$eventId: $it"
                            )

                            @Suppress("UNUSED_VARIABLE")
                            val chat: Any =
                                gson.fromJson(it, object : TypeToken<Any>() {}.type)
                        }
                    }
                    logger.log(
                        TAG,
                        "subscribed: $eventId"
                    )
                }

            //Agent changed event subscribes
            AGENT_CHANGED_FORMAT.format(domain)
                .let { eventId ->
                    if (hasListeners(eventId)) {
                        listeners(eventId).forEach { off(eventId, it) }
                    }
                    // This id is keyed only by the domain, e.g. "agent[demo].changed", so it
                    // doesn't depend on userId.
                    emit("subscribe", buildEventPayload(event = eventId))
                    on(eventId) { args ->
                        if (args.isNullOrEmpty()) {
                            logger.log(
                                TAG,
                                "$eventId: can't retrieve message"
                            )
                            return@on
                        }
                        args[0].toString().let {
                            logger.log(
                                TAG,
                                "$eventId: $it"
                            )

                            // Parsed as the same UserChangedData as customer changes, but
                            // delivered to onUserChanged, not onCustomerChanged.
                            val changed: UserChangedData =
                                gson.fromJson(it, object : TypeToken<UserChangedData>() {}.type)
                            isDispatching = true
                            listeners.forEach { it.value.get()?.onUserChanged(changed) }
                            isDispatching = false
                            flushPendingListeners()
                        }
                    }
                    logger.log(
                        TAG,
                        "subscribed: $eventId"
                    )
                }
        }
    }

    /**
     * Binds a handler for one chat's typing events. Each chat id gets its own event id, e.g.
     * "typingInsight[demo][15]", so several chats can be followed at once, and calling again for
     * the same chat replaces the old handler. Does nothing before the socket exists and, unlike
     * the connect-time subscriptions, isn't repeated by the reconnect handler.
     */
    fun subscribeForTypingEvents(chatId: Int) {
        socket?.apply {
            TYPING_INSIGHT_FORMAT.format(domain, chatId)
                .let { eventId ->
                    if (hasListeners(eventId)) {
                        listeners(eventId).forEach { off(eventId, it) }
                    }
                    emit("subscribe", buildEventPayload(event = eventId))
                    on(eventId) { args ->
                        if (args.isNullOrEmpty()) {
                            logger.log(
                                TAG,
                                "$eventId: can't retrieve message"
                            )
                            return@on
                        }
                        args[0].toString().let {
                            logger.log(
                                TAG,
                                "$eventId: $it"
                            )

                            // Payloads without a "user" field are dropped here; asJsonObject
                            // throws on anything that isn't a JSON object.
                            val json = JsonParser.parseString(it)
                                .asJsonObject
                                ?.takeIf { it.has("user") }
                                ?.toString()
                                ?: return@on

                            val typingItemEntity: TypingItemEntity =
                                gson.fromJson(json, object : TypeToken<TypingItemEntity>() {}.type)

                            typingItemEntity.toDomainModel()?.let { typingItem ->
                                isDispatching = true
                                listeners.forEach { it.value.get()?.onTyping(typingItem) }
                                isDispatching = false
                                flushPendingListeners()
                            }
                        }
                    }
                    logger.log(
                        TAG,
                        "subscribed: $eventId"
                    )
                }
        }
    }

    /**
     * Removes the local handlers for that chat's typing id through removeListeners; nothing is
     * sent to the server, so only local delivery stops.
     */
    fun unsubscribeFromTypingEvents(chatId: Int) {
        socket?.apply {
            TYPING_INSIGHT_FORMAT.format(domain, chatId).let {
                removeListeners(it)
            }
        }
    }

    /**
     * Logs the counters and socket state on every call, including the calls made from initialize;
     * returns false when there is no socket.
     */
    fun isConnected(): Boolean {
        logger.log(
            TAG, "init count: " +
                    "$initCount\nisInitialized: " +
                    "$isInitialized\nmessagingSocket connected: " +
                    "${socket?.connected()}\n"
        )

        return socket?.connected() == true
    }

    private fun connectSocket() {
        if (socket?.connected() == true) return
        socket?.disconnect()
        val url = "https://${domain}.chatdesk.${ServerConfig.getEndingHost()}"
        IO.socket(url, createSocketOptions()).apply {
            on("connect") { onConnected() }
            on("reconnect") { onReconnected(this) }
            on("connect_error") { onConnectError() }
            on("connect_timeout") { onConnectTimeout() }
            connect()
            // The subscribe helpers and emitOnline read this field, not the local instance, so it
            // must point at the new socket by the time the connect handler runs.
            socket = this
        }
    }

    /**
     * A null domain leaves the previous domain and application id in place.
     */
    fun configure(domain: String?, applicationId: Int) {
        if (domain == null) return
        this.domain = domain
        this.applicationId = applicationId

        // Both calls go through socket?.apply. They subscribe only if a socket already exists;
        // before connectSocket they send nothing, and onConnected sends them once it connects.
        subscribeForOrganizationEvents()
        subscribeForCustomerEvents()
    }

    fun setSecret(secret: String?) {
        this.secret = secret
    }

    /**
     * Skips when already initialized and connected, or when no user id is set, unless force is
     * true. With userId 42 the first call connects and a later call while connected is skipped.
     * With userId -1 every call is skipped unless forced. force=true always reaches connectSocket,
     * which still returns early on a connected socket. Because && binds tighter than ||,
     * isConnected here runs only when isInitialized is true.
     */
    fun initialize(force: Boolean = false) {
        initCount++

        if ((isInitialized && isConnected() || userId == -1) && !force) {
            logger.log(
                TAG,
                "Initializing: skip init. Initializations count: $initCount"
            )
            return
        }

        connectSocket()

        logger.log(
            TAG, "Initializing: \n" +
                    "domain: $domain\n" +
                    "userId: $userId\n" +
                    "applicationId: $applicationId"
        )
        // Called for its log output; the result is ignored.
        isConnected()

        // Set even though the connection may still be pending; the skip check pairs it with
        // isConnected, so a socket that isn't connected is rebuilt on the next call.
        isInitialized = true
    }

    /**
     * Sends two messages: the typing payload on the chat's own typing id, then a domain-wide
     * changed notice naming the chat. The userId argument shadows the field, so the id sent is the
     * one passed in, not the one stored by setUserId.
     */
    fun notifyTyping(
        chatId: Int,
        userName: String?,
        userId: Int,
        userAvatar: String?,
        messageText: String?
    ) {
        emitTypingMessage(
            chatId,
            userId,
            userName,
            userAvatar,
            messageText
        )
        emitTypingChanged(chatId)
    }

    private fun emitTypingMessage(
        chatId: Int,
        userId: Int,
        userName: String?,
        userAvatar: String?,
        messageText: String?
    ) {
        // The user map is nested inside event_data, and JSONObject turns nested maps into nested
        // objects, giving roughly
        // {"event_id":"typingInsight[demo][15]","event_data":{"user":{"type":"customer","id":42,...},"messageText":...}}.
        val user = mapOf(
            Pair("type", "customer"),
            Pair("id", userId),
            Pair("name", userName),
            Pair("avatar", userAvatar)
        )
        val typingInsight = mapOf(
            Pair("event_id", TYPING_INSIGHT_FORMAT.format(domain, chatId)),
            Pair(
                "event_data", mapOf(
                    Pair("user", user),
                    Pair("messageText", messageText)
                )
            )
        )
        // Uses the generic "message" event, with the target event id carried inside the payload.
        socket?.emit("message", JSONObject(typingInsight))
        logger.log(
            TAG,
            "you are typing: $typingInsight"
        )
    }

    private fun emitTypingChanged(chatId: Int) {
        // Domain "demo" and chat 15 give
        // {"event_id":"typingInsight[demo].changed","event_data":{"chat":15}}.
        val typingInsightChanged = mapOf(
            Pair("event_id", TYPING_INSIGHT_CHANGED_FORMAT.format(domain)),
            Pair("event_data", mapOf(Pair("chat", chatId)))
        )
        socket?.emit("message", JSONObject(typingInsightChanged))
    }

    /**
     * Runs on every successful connect. The register emit goes out before the subscribe requests,
     * and then message, organization and customer handlers are bound, each replacing its earlier
     * copy.
     */
    private fun onConnected() {
        logger.log(TAG, "messaging connected")
        emitOnline()
        subscribeOnMessageEvents()
        subscribeForOrganizationEvents()
        subscribeForCustomerEvents()
    }

    /**
     * Re-emits register and resubscribes message events on the reconnected socket; organization,
     * customer and typing subscriptions are not repeated here.
     */
    private fun onReconnected(socket: Socket) {
        socket.apply {
            connect()
            emitOnline()
            subscribeOnMessageEvents()
            logger.log(TAG, "messaging reconnected")
        }
    }

    private fun onConnectError() {
        logger.logError(TAG, "messaging connect error")
    }

    private fun onConnectTimeout() {
        logger.logError(TAG, "messaging connect timeout")
    }

    /**
     * Reconnection stays on, so the client retries dropped connections and fires the reconnect
     * event handled above. The server is reached at the /service-socket.io path, and only the
     * websocket transport is allowed, with no long-polling fallback.
     */
    private fun createSocketOptions(): IO.Options {
        return IO.Options().apply {
            reconnection = true
            path = "/service-socket.io"
            transports = arrayOf("websocket")
        }
    }

    /**
     * Registration payload: the domain as organization, the stored user id, the secret from
     * setSecret and the fixed type "users", sent as the "register" event.
     */
    private fun emitOnline() {
        val user: MutableMap<String, Any?> = HashMap()
        user["organization"] = domain
        user["id"] = userId
        user["secret"] = secret
        user["type"] = "users"

        socket?.emit("register", JSONObject(user))
        logger.log(TAG, "emitOnline")
    }

    /**
     * Wraps an event id as {"event_id": event}, the body of every "subscribe" emit.
     */
    private fun buildEventPayload(event: String): JSONObject {
        val payload: MutableMap<String, Any> = HashMap()
        payload["event_id"] = event
        return JSONObject(payload)
    }

    /**
     * Only REMOVE_CHAT_EVENT is handled, and any other name is ignored. It builds a ChatData from
     * the id alone and dispatches onChatDeleted, the same callback the socket's chat deleted event
     * uses, with the same queued-listener handling.
     */
    fun handleChatEvent(event: String, chatId: Int) {
        when (event) {
            REMOVE_CHAT_EVENT -> {
                val chat = ChatData(chatId)
                isDispatching = true
                listeners.forEach { it.value.get()?.onChatDeleted(chat) }
                isDispatching = false
                flushPendingListeners()
            }
        }
    }

    /**
     * Resets connection state so the next initialize connects again and the init count starts
     * over. Domain, ids, secret and listeners are kept. Handlers bound on the old socket go with
     * it, and subscriptions are rebuilt when a new socket connects.
     */
    fun disconnect() {
        socket?.disconnect()
        socket = null
        initCount = 0
        isInitialized = false
    }

    /**
     * Subscribes to domain-level events: chat-enabled settings, team-online changes and this
     * application's changed event. It is called from configure and onConnected and uses the same
     * unbind, subscribe and bind pattern as the message events.
     */
    private fun subscribeForOrganizationEvents() {
        socket?.apply {
            //Organization chat settings event subscribes
            CHAT_ENABLED_CHANGED_FORMAT.format(domain)
                .let { eventId ->
                    if (hasListeners(eventId)) {
                        listeners(eventId).forEach { off(eventId, it) }
                    }
                    emit("subscribe", buildEventPayload(event = eventId))
                    on(eventId) { args ->
                        if (args.isNullOrEmpty()) {
                            logger.log(
                                TAG,
                                "$eventId: can't retrieve message"
                            )
                            return@on
                        }
                        args[0].toString().let {
                            logger.log(
                                TAG,
                                "$eventId: $it"
                            )

                            val changed: OrganizationSettings =
                                gson.fromJson(it, object : TypeToken<OrganizationSettings>() {}.type)
                            isDispatching = true
                            listeners.forEach { it.value.get()?.onOrganizationSettingsChanged(changed) }
                            isDispatching = false
                            flushPendingListeners()
                        }
                    }
                    logger.log(
                        TAG,
                        "subscribed: $eventId"
                    )
                }

            //Team online changed subscribes
            ORGANIZATION_FORMAT.format(domain)
                .plus(".$TEAM_ONLINE_PATH.changed")
                .let { eventId ->
                    if (hasListeners(eventId)) {
                        listeners(eventId).forEach { off(eventId, it) }
                    }
                    // This id comes from appending to ORGANIZATION_FORMAT, e.g.
                    // "organization[demo].team_online.changed". Both this and chat-enabled parse
                    // OrganizationSettings, but they reach different callbacks.
                    emit("subscribe", buildEventPayload(event = eventId))
                    on(eventId) { args ->
                        if (args.isNullOrEmpty()) {
                            logger.log(
                                TAG,
                                "$eventId: can't retrieve message"
                            )
                            return@on
                        }
                        args[0].toString().let {
                            logger.log(
                                TAG,
                                "$eventId: $it"
                            )

                            val changed: OrganizationSettings =
                                gson.fromJson(it, object : TypeToken<OrganizationSettings>() {}.type)
                            isDispatching = true
                            listeners.forEach { it.value.get()?.onTeamOnlineChanged(changed) }
                            isDispatching = false
                            flushPendingListeners()
                        }
                    }
                    logger.log(
                        TAG,
                        "subscribed: $eventId"
                    )
                }

            // Uses the domain and application id stored by configure; "demo" and 7 give
            // "application[demo][android][7].changed".
            APPLICATION_CHANGED_FORMAT.format(domain, applicationId)
                .let { eventId ->
                    if (hasListeners(eventId)) {
                        listeners(eventId).forEach { off(eventId, it) }
                    }
                    emit("subscribe", buildEventPayload(event = eventId))
                    on(eventId) { args ->
                        if (args.isNullOrEmpty()) {
                            logger.log(
                                TAG,
                                "$eventId: can't retrieve message"
                            )
                            return@on
                        }
                        args[0].toString().let {
                            logger.log(
                                TAG,
                                "$eventId: $it"
                            )

                            val data: ApplicationChangedData =
                                gson.fromJson(it, object : TypeToken<ApplicationChangedData>() {}.type)
                            isDispatching = true
                            listeners.forEach { it.value.get()?.onApplicationChanged(data) }
                            isDispatching = false
                            flushPendingListeners()
                        }
                    }
                    logger.log(
                        TAG,
                        "subscribed: $eventId"
                    )
                }
        }
    }

    /**
     * Per-user customer events keyed by domain and stored user id, e.g.
     * "customer[demo][42].changed" and "customer[demo][42].logout"; called from configure and
     * onConnected.
     */
    private fun subscribeForCustomerEvents() {
        socket?.apply {
            //Customer changed event subscribes
            CUSTOMER_CHANGED_FORMAT.format(domain, userId)
                .let { eventId ->
                    if (hasListeners(eventId)) {
                        listeners(eventId).forEach { off(eventId, it) }
                    }
                    emit("subscribe", buildEventPayload(event = eventId))
                    on(eventId) { args ->
                        if (args.isNullOrEmpty()) {
                            logger.log(
                                TAG,
                                "$eventId: can't retrieve message"
                            )
                            return@on
                        }
                        args[0].toString().let {
                            logger.log(
                                TAG,
                                "$eventId: $it"
                            )

                            val changed: UserChangedData =
                                gson.fromJson(it, object : TypeToken<UserChangedData>() {}.type)
                            isDispatching = true
                            listeners.forEach { it.value.get()?.onCustomerChanged(changed) }
                            isDispatching = false
                            flushPendingListeners()
                        }
                    }
                    logger.log(
                        TAG,
                        "subscribed: $eventId"
                    )
                }

            //Customer logout event subscribes
            CUSTOMER_LOGOUT_FORMAT.format(domain, userId)
                .let { eventId ->
                    if (hasListeners(eventId)) {
                        listeners(eventId).forEach { off(eventId, it) }
                    }
                    emit("subscribe", buildEventPayload(event = eventId))
                    on(eventId) { args ->
                        if (args.isNullOrEmpty()) {
                            logger.log(
                                TAG,
                                "$eventId: can't retrieve message"
                            )
                            return@on
                        }
                        args[0].toString().let {
                            logger.log(
                                TAG,
                                "$eventId: $it"
                            )

                            @Suppress("UNUSED_VARIABLE")
                            val changed: UserChangedData =
                                gson.fromJson(it, object : TypeToken<UserChangedData>() {}.type)
                            // Listeners receive onLogout without the payload.
                            isDispatching = true
                            listeners.forEach { it.value.get()?.onLogout() }
                            isDispatching = false
                            flushPendingListeners()
                        }
                    }
                    logger.log(
                        TAG,
                        "subscribed: $eventId"
                    )
                }
        }
    }

    /**
     * Keyed by class name, so adding a second instance of the same class replaces the first, and
     * the class keeps its original place in dispatch order. During a dispatch the add is queued
     * and later applied by flushPendingListeners.
     */
    fun addListener(listener: Listener) {
        if (isDispatching) {
            pendingAdds.add(WeakReference(listener))
            return
        }
        val key = listener.javaClass.name
        listeners[key] = WeakReference(listener)
    }

    /**
     * Removal is by class name too: passing any instance of a class removes whichever instance of
     * that class is registered. It is queued the same way during a dispatch.
     */
    fun removeListener(listener: Listener) {
        if (isDispatching) {
            pendingRemoves.add(WeakReference(listener))
            return
        }
        val key = listener.javaClass.name
        listeners.remove(key)
    }

    /**
     * Unbinds each handler found for the event one by one, then calls off(event) to clear any that
     * remain.
     */
    private fun Socket.removeListeners(event: String) {
        if (hasListeners(event)) {
            listeners(event).forEach {
                off(event, it)
            }
        }
        off(event)
    }

    /**
     * Callback entry for the debouncer this object is registered with. It dispatches the same way
     * as socket events, so listener changes made inside onMessagesRead are queued too.
     */
    override fun onMessagesRead(chatId: Int, ids: List<Int>) {
        isDispatching = true
        listeners.forEach { it.value.get()?.onMessagesRead(chatId, ids) }
        isDispatching = false
        flushPendingListeners()
    }
}
