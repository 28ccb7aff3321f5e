package com.garreno.readability.speech.stt.advanced.model

import com.garreno.readability.stt.model.Word
import timber.log.Timber

/**
Функция добавления слова => обновляет очередь
Если длинна очереди = ограничению
если в списке все слова правильные, но попалось неправильное - добавляем неправильное слово и удаляем первое автоматически
если все слова в списке неправильные - добавляем неправильное слово и удаляем первое автоматически
 */
class WrongWordsQueue(private val countLimit: Int, private val listener: WrongWordsLimitListener) {

    /**
     * Wrong words among the last countLimit entries, never below zero.
     */
    private var count: Int = 0
    private var queue: ArrayList<WordInfo> = ArrayList(0)

    private fun addWord(word: WordInfo) {
        queue.add(word)

        // Over the limit the oldest word is dropped. A correct word replaced by a wrong one raises
        // count, and the reverse lowers it.
        if (queue.size > countLimit) {
            val wasWordCorrect = queue[0].isCorrect
            if (wasWordCorrect && !word.isCorrect) {
                count++
            } else if (!wasWordCorrect && word.isCorrect) {
                if (count > 0) count--
            }
            queue.removeAt(0)

        } else {
            if (!word.isCorrect) count++
        }

        checkCount()
    }

    private fun checkCount() {
        Timber.e("Words queue $queue")
        // Fires only when the oldest kept word is also wrong, e.g. limit 3 and three wrong words
        // in a row. Count and queue then start again empty.
        if (countLimit <= count) {
            if (queue.isNotEmpty() && !queue[0].isCorrect) {
                count = 0
                resetQueue()
                listener.wrongWordsLimitAchieved()
            }
        }
    }

    private fun getWrongWords(): List<Word> {
        val list = ArrayList<Word>(0)
        for (wordInfo in queue) {
            if (!wordInfo.isCorrect) list.add(wordInfo.word)
        }
        return list
    }

    fun addWordOrUpdate(wordInfo: WordInfo) {
        addWord(wordInfo)
    }

    private fun resetQueue() {
        queue = ArrayList(0)
    }

    interface WrongWordsLimitListener {

        fun wrongWordsLimitAchieved()
    }
}
