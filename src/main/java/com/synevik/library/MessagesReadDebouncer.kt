/*
 * Each addReadMessage call appends the id under its chat and replaces the single pending timer
 * task, so the delay restarts with every id. When the task runs, flush takes the whole map under
 * the same lock and then calls the listener outside the lock, so the listener can call
 * addReadMessage again.
 */
package com.synevik.library

import java.util.Timer
import java.util.TimerTask
import kotlin.concurrent.schedule

/**
 * Gathers read message ids per chat and, once no new id has come for DELAY_MILLIS, hands each
 * chat's ids to the listener in one call.
 */
internal class MessagesReadDebouncer(private val listener: Callback) {
    interface Callback {
        fun onMessagesRead(chatId: Int, ids: List<Int>)
    }

    private companion object {
        const val DELAY_MILLIS = 300L
    }

    private val timer = Timer("MessagesReadDebouncer", true)
    private val pending = LinkedHashMap<Int, MutableList<Int>>()
    private var flushTask: TimerTask? = null

    @Synchronized
    fun addReadMessage(chatId: Int, messageId: Int) {
        pending.getOrPut(chatId) { mutableListOf() }.add(messageId)
        flushTask?.cancel()
        flushTask = timer.schedule(DELAY_MILLIS) { flush() }
    }

    private fun flush() {
        // Copying and clearing in one locked step makes ids that arrive while the listener runs
        // start a new batch rather than be lost or sent twice.
        val batch = synchronized(this) { LinkedHashMap(pending).also { pending.clear() } }
        batch.forEach { (chatId, ids) -> listener.onMessagesRead(chatId, ids) }
    }
}
