/*
 * Helpers for the socket tests: eventually polls a condition every 20 ms until a deadline, and
 * ChatServer runs the node server and collects every line it prints. Agent is a second client that
 * injects events, and Recorder logs listener callbacks. ChatServer puts its port into the
 * synevik.endingHost property, which ServerConfig.getEndingHost reads, so the server must be
 * created before the repository connects.
 */
package com.synevik.library.repository.socket

import com.synevik.library.ChatChangedData
import com.synevik.library.ChatData
import com.synevik.library.MessageChangedData
import com.synevik.library.MessageData
import com.synevik.library.OrganizationSettings
import com.synevik.library.TypingItem
import com.synevik.library.UnreadMessagesCountData
import io.socket.client.IO
import io.socket.client.Socket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.Assert.fail

/** Waits up to [seconds] for [condition]. */
fun eventually(what: String, seconds: Long = 10, condition: () -> Boolean) {
    val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
    // The condition is checked before any sleep, so a condition that is already true returns at
    // once; the test fails only once the deadline has passed.
    while (!condition()) {
        if (System.nanoTime() > deadline) fail("timed out waiting for $what")
        Thread.sleep(20)
    }
}

/** Runs stubs/chat-server on [listenPort] (0: any free one) and keeps what it prints. */
class ChatServer(listenPort: Int = 0) : AutoCloseable {
    /**
     * The keystore path and password come from system properties. stderr is merged into stdout, so
     * server errors also show up in lines.
     */
    private val process = ProcessBuilder(
        "node", "stubs/chat-server/server.js", "$listenPort",
        System.getProperty("chat.server.keystore"), System.getProperty("chat.server.password")
    ).redirectErrorStream(true).start()
    val lines = CopyOnWriteArrayList<String>()
    val port: Int

    init {
        // A daemon thread reads the output for the life of the process, so the test thread can
        // poll lines meanwhile.
        thread(isDaemon = true) { process.inputStream.bufferedReader().forEachLine { lines += it } }
        // With port 0 the server picks a free port and prints "listening on N"; N becomes the port
        // and the host ending "test:N".
        port = awaitLine("listening on ").substringAfter("listening on ").toInt()
        System.setProperty("synevik.endingHost", "test:$port")
    }

    /** Waits for the first printed line that starts with [prefix] and returns it. */
    fun awaitLine(prefix: String, seconds: Long = 10): String {
        eventually(prefix, seconds) { lines.any { it.startsWith(prefix) } }
        // This returns the earliest matching line ever printed, not the newest one.
        return lines.first { it.startsWith(prefix) }
    }

    /**
     * Needs an exact line of the form "subscribe <eventId>".
     */
    fun awaitSubscribe(eventId: String) = eventually("subscribe $eventId") { "subscribe $eventId" in lines }

    override fun close() {
        // Waiting for the process to exit frees the port before the reconnect test starts a new
        // server on it.
        process.destroy()
        process.waitFor(5, TimeUnit.SECONDS)
    }
}

/** A second socket.io client that plays the agent side: it sends events and may subscribe too. */
class Agent(server: ChatServer) : AutoCloseable {
    /**
     * demo.chatdesk.test fits the host-ending pattern with domain demo and ending test; only
     * websocket is used, on the service path.
     */
    val socket: Socket = IO.socket("https://demo.chatdesk.test:${server.port}", IO.Options().apply {
        path = "/service-socket.io"
        transports = arrayOf("websocket")
    }).connect()

    fun send(eventId: String, data: String) {
        // Each event is sent as one "message" emit that wraps event_id and event_data; data must
        // be a JSON object string.
        socket.emit("message", JSONObject().put("event_id", eventId).put("event_data", JSONObject(data)))
    }

    override fun close() {
        socket.disconnect()
    }
}

/** Records the callbacks the socket tests look at, in order. */
open class Recorder : SocketRepository.Listener {
    /**
     * Callbacks arrive on socket or timer threads while the test thread reads the list, so a
     * thread-safe list is used.
     */
    val events = CopyOnWriteArrayList<Any>()

    override fun onUnreadCountChanged(data: UnreadMessagesCountData) { events += data }
    override fun onMessageAdded(message: MessageData) { events += message }
    override fun onMessageChanged(changed: MessageChangedData) { events += changed }
    override fun onChatChanged(changed: ChatChangedData) { events += changed }
    override fun onChatDeleted(deleted: ChatData) { events += deleted }
    /**
     * A read batch is stored as a Pair, so it equals chatId to ids in the assertions.
     */
    override fun onMessagesRead(chatId: Int, messagesIds: List<Int>) { events += chatId to messagesIds }
    override fun onOrganizationSettingsChanged(settings: OrganizationSettings) { events += settings }
    override fun onLogout() { events += "logout" }
    override fun onTyping(typingItem: TypingItem) { events += typingItem }
}
