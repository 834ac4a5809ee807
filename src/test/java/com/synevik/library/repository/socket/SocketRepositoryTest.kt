/*
 * Drives a SocketRepository against a node chat server that is started for each test, and checks
 * connection state, event delivery, read batching, typing and listener bookkeeping through
 * Recorder listeners. The server prints each register, subscribe, connection and disconnect as a
 * line, and the tests wait on those lines rather than on fixed delays. An Agent client injects
 * events from the other side. Tests that call handleChatEvent directly need no server, and
 * tearDown disconnects after every test.
 */
package com.synevik.library.repository.socket

import com.google.gson.Gson
import com.synevik.library.ChatChangedData
import com.synevik.library.ChatData
import com.synevik.library.MessageChangedData
import com.synevik.library.MessageData
import com.synevik.library.OrganizationSettings
import com.synevik.library.SdkLogger
import com.synevik.library.TypingItem
import com.synevik.library.UnreadMessagesCountData
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SocketRepositoryTest {
    private val recorder = Recorder()
    /**
     * Every test starts with this Recorder registered; adding another plain Recorder replaces it,
     * as oneListenerPerClass shows.
     */
    private val repository = SocketRepository(Gson(), SdkLogger()).apply { addListener(recorder) }

    /** Connects as the SDK does and waits until the last message event id is subscribed. */
    private fun connect(server: ChatServer) {
        repository.configure("demo", 7)
        repository.setUserId(42)
        repository.setSecret("s3cret")
        repository.initialize()
        server.awaitSubscribe("agent[demo].changed")
    }

    @After
    fun tearDown() = repository.disconnect()

    @Test
    fun initializeConnectsAndDisconnectResets() = ChatServer().use { server ->
        connect(server)
        // Waiting for register and for the customer logout subscription makes sure the whole setup
        // has happened before state is checked.
        server.awaitLine("register ")
        server.awaitSubscribe("customer[demo][42].logout")
        assertTrue(repository.isConnected())
        // The first initialize reports true, a second one while connected reports false, and
        // disconnect resets this, as the next lines check.
        assertTrue(repository.isFirstInitialization())

        repository.initialize()
        assertFalse(repository.isFirstInitialization())

        repository.disconnect()
        assertFalse(repository.isConnected())
        repository.initialize()
        assertTrue(repository.isFirstInitialization())
    }

    /**
     * Two initialize calls in a row while connecting must not leave the first socket open. After
     * disconnect, the server must print as many disconnect lines as connection lines.
     */
    @Test
    fun initializeAgainWhileConnectingLeavesNoSocketOpen() = ChatServer().use { server ->
        repository.setUserId(42)
        repository.configure("demo", 7)
        repository.initialize()
        repository.initialize()
        server.awaitSubscribe("agent[demo].changed")
        // The pause lets any extra socket reach the server before disconnect, so the count covers
        // every socket that was opened.
        Thread.sleep(1000)
        repository.disconnect()
        eventually("every connection closed") {
            server.lines.count { it == "connection" } == server.lines.count { it == "disconnect" }
        }
    }

    @Test
    fun initializeWaitsForUserIdUnlessForced() = ChatServer().use { server ->
        repository.configure("demo", 7)
        // No setUserId was called, so initialize does not connect and isConnected stays false.
        repository.initialize()
        Thread.sleep(1000)
        assertFalse(repository.isConnected())

        repository.initialize(force = true)
        // A forced connect without a user id subscribes message events with -1 in the user part.
        server.awaitSubscribe("message[demo][-1].added")
    }

    @Test
    fun eventsReachEveryListenerClass() = ChatServer().use { server ->
        val second = object : Recorder() {}
        repository.addListener(second)
        connect(server)
        Agent(server).use { agent ->
            agent.send("chat[demo][42].unreadMessagesCount", """{"count":3}""")
            agent.send("message[demo][42].added", """{"id":1,"chat":3,"text":"hi"}""")
            agent.send("chat[demo][42].changed", """{"id":3,"status":"closed"}""")

            eventually("three events") { second.events.size == 3 }
            val expected = listOf(UnreadMessagesCountData(3), MessageData(1, 3, "hi"), ChatChangedData(3, "closed"))
            assertEquals(expected, recorder.events)
            assertEquals(expected, second.events)
        }
    }

    @Test
    fun readChangesAreGatheredPerChat() = ChatServer().use { server ->
        connect(server)
        Agent(server).use { agent ->
            val changed = "message[demo][42].changed"
            agent.send(changed, """{"id":1,"chat":3,"read":true}""")
            agent.send(changed, """{"id":2,"chat":3,"read":true}""")
            agent.send(changed, """{"id":7,"chat":4,"read":true}""")
            agent.send(changed, """{"id":8,"chat":4,"text":"edited"}""")

            eventually("read receipts") { recorder.events.size == 3 }
            assertEquals(
                listOf(MessageChangedData(8, 4, false, "edited"), 3 to listOf(1, 2), 4 to listOf(7)),
                recorder.events
            )
        }
    }

    @Test
    fun configureWithSocketSubscribesOrganizationAndCustomer() = ChatServer().use { server ->
        connect(server)
        repository.configure("demo", 7)
        server.awaitSubscribe("customer[demo][42].logout")
        Agent(server).use { agent ->
            agent.send("organization[demo].chat_enabled.changed", """{"chat_enabled":false}""")
            agent.send("customer[demo][42].logout", "{}")

            eventually("logout") { "logout" in recorder.events }
            assertEquals(listOf(OrganizationSettings(false, null), "logout"), recorder.events)
        }
    }

    @Test
    fun typingEventsFollowSubscription() = ChatServer().use { server ->
        connect(server)
        Agent(server).use { agent ->
            val changed = CopyOnWriteArrayList<String>()
            // The agent listens to the organization-wide typing event to see what notifyTyping
            // sends out.
            agent.socket.on("typingInsight[demo].changed") { changed += it[0].toString() }
            agent.socket.emit("subscribe", JSONObject().put("event_id", "typingInsight[demo].changed"))
            server.awaitSubscribe("typingInsight[demo].changed")
            repository.subscribeForTypingEvents(15)
            server.awaitSubscribe("typingInsight[demo][15]")

            // One call reaches the repository's own listener as a full TypingItem and reaches the
            // organization-wide event as just {"chat":15}.
            repository.notifyTyping(15, "Anna", 42, null, "hel")
            eventually("both typing packets") { recorder.events.size == 1 && changed.size == 1 }
            assertEquals(TypingItem(42, "Anna", "hel"), recorder.events[0])
            assertEquals("""{"chat":15}""", changed[0])

            // The packet without user maps to null and is dropped, so the packet after it becomes
            // the second recorded event.
            agent.send("typingInsight[demo][15]", """{"messageText":"no user"}""")
            agent.send("typingInsight[demo][15]", """{"user":{"id":5,"name":"Eva"},"messageText":"hi"}""")
            eventually("agent typing") { recorder.events.size == 2 }
            assertEquals(TypingItem(5, "Eva", "hi"), recorder.events[1])

            repository.unsubscribeFromTypingEvents(15)
            // After unsubscribing, the typing packet must be ignored. The message sent after it
            // works as a marker: if that message is the third event, the typing packet was
            // skipped.
            agent.send("typingInsight[demo][15]", """{"user":{"id":5,"name":"Eva"},"messageText":"again"}""")
            agent.send("message[demo][42].added", """{"id":1,"chat":15,"text":"sent"}""")
            eventually("message after typing") { recorder.events.size == 3 }
            assertEquals(MessageData(1, 15, "sent"), recorder.events[2])
        }
    }

    @Test
    fun reconnectRegistersAndSubscribesAgain() {
        // The first server stops right after connecting, and a new one starts on the same port.
        // The repository must then reconnect by itself, register again and restore its
        // subscriptions.
        val port = ChatServer().use { server -> connect(server); server.port }
        ChatServer(port).use { server ->
            val register = JSONObject(server.awaitLine("register ", seconds = 30).substringAfter(" "))
            assertEquals("demo", register.getString("organization"))
            assertEquals(42, register.getInt("id"))
            assertEquals("s3cret", register.getString("secret"))
            assertEquals("users", register.getString("type"))

            server.awaitSubscribe("customer[demo][42].logout")
            Agent(server).use { agent ->
                agent.send("message[demo][42].added", """{"id":2,"chat":3,"text":"back"}""")
                agent.send("organization[demo].chat_enabled.changed", """{"chat_enabled":true}""")
                eventually("events after reconnect") { recorder.events.size == 2 }
                assertEquals(listOf(MessageData(2, 3, "back"), OrganizationSettings(true, null)), recorder.events)
            }
        }
    }

    @Test
    fun removeChatEventReachesOnChatDeleted() {
        // No socket is needed here: removeChat maps to onChatDeleted with ChatData(9), and
        // closeChat records no callback.
        repository.handleChatEvent("removeChat", 9)
        repository.handleChatEvent("closeChat", 9)
        assertEquals(listOf(ChatData(9)), recorder.events)
    }

    @Test
    fun oneListenerPerClass() {
        val replacement = Recorder()
        repository.addListener(replacement)
        repository.handleChatEvent("removeChat", 1)
        repository.removeListener(Recorder())
        repository.handleChatEvent("removeChat", 2)

        assertEquals(emptyList<Any>(), recorder.events)
        assertEquals(listOf(ChatData(1)), replacement.events)
    }

    @Test
    fun listenerChangesDuringDispatchApplyAfterIt() {
        val late = object : Recorder() {}
        val flip = object : Recorder() {}
        val target = object : Recorder() {}
        repository.addListener(object : Recorder() {
            override fun onChatDeleted(deleted: ChatData) {
                repository.removeListener(target)
                repository.addListener(late)
                repository.removeListener(flip)
                repository.addListener(flip)
            }
        })
        repository.addListener(target)

        repository.handleChatEvent("removeChat", 1)
        repository.handleChatEvent("removeChat", 2)

        assertEquals(listOf(ChatData(1)), target.events)
        assertEquals(listOf(ChatData(2)), late.events)
        assertEquals(emptyList<Any>(), flip.events)
    }
}
