package com.garreno.readability.parentmode

import android.os.Handler
import android.os.Looper
import zendesk.chat.Chat
import zendesk.chat.ChatParticipant

/**
 * Polls the support chat for agent messages that arrived since the chat screen was last opened,
 * and reports their number on the main thread. ParentFragment starts it while the chat is
 * disconnected and stops it when the chat screen opens.
 */
class UnreadMessageCounter(private val listener: UnreadMessageCounterListener) {

    interface UnreadMessageCounterListener {
        fun onUnreadCountUpdated(unreadCount: Int)
    }

    private val handler = Handler(Looper.getMainLooper())
    private var isCounting = false
    private var lastReadTimestamp = 0L

    private val poll = object : Runnable {
        override fun run() {
            val chatLogs = Chat.INSTANCE.providers()?.chatProvider()?.chatState?.chatLogs ?: emptyList()
            listener.onUnreadCountUpdated(chatLogs.count {
                it.chatParticipant == ChatParticipant.AGENT && it.createdTimestamp > lastReadTimestamp
            })
            handler.postDelayed(this, POLL_INTERVAL_MS)
        }
    }

    fun startCounter() {
        if (isCounting) return
        isCounting = true
        handler.post(poll)
    }

    /**
     * Opening the chat shows every message, so the count starts again from now.
     */
    fun stopCounter() {
        isCounting = false
        handler.removeCallbacks(poll)
        lastReadTimestamp = System.currentTimeMillis()
        listener.onUnreadCountUpdated(0)
    }

    companion object {
        private const val POLL_INTERVAL_MS = 10_000L
    }
}
