package com.garreno.readability.comprehension

import com.zenvovio.keenasr.KASRRecognizer
import java.io.File

object ComprehensionChatHelper {
    /**
     * The chat always starts with one assistant message; only the first question gets the "Let's
     * begin!" prefix.
     */
    fun initChatModel(correctAnswer: String, hint: String, question: String, isFirst: Boolean): ComprehensionChatBodyModel {
        return ComprehensionChatBodyModel(correctAnswer, hint,
            arrayListOf(
                ChatMessage("assistant", if (isFirst) "Let's begin! $question" else question),
            )
        )
    }

    fun addUserResponse(chatModel: ComprehensionChatBodyModel, userResponse: String) {
        chatModel.chatMessages.add(ChatMessage("user", userResponse))
    }

    fun getLastChatMessage(chatModel: ComprehensionChatBodyModel): ChatMessage {
        // last() throws NoSuchElementException on an empty list.
        return chatModel.chatMessages.last()
    }

    /**
     * Returns null when there is no shared recognizer or no recorded filename; the file's
     * existence is not checked. The recognizer names the file within its recordings directory.
     */
    fun getLastRecording(): File? {
        val recognizer = KASRRecognizer.sharedInstance() ?: return null
        val lastRecording = recognizer.lastRecordingFilename?: return null
        return File(recognizer.recordingsDir, lastRecording)
    }
}
