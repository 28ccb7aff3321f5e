/*
 * Index-range helpers that return an empty result when the start index is past the end of the
 * list, and cut an end index that is too large down to the list size.
 */
package com.garreno.readability.ui.utils

object ListUtils {

    /**
     * subList returns a view backed by the original list, not a copy. A start equal to the size
     * gives an empty list, and a negative start still throws IndexOutOfBoundsException.
     */
    fun <T> sublistSafely(list: List<T>, startingIndex: Int): List<T> {
        val arraySize = list.size
        return if (startingIndex > arraySize)
            ArrayList(0)
        else list.subList(startingIndex, arraySize)
    }

    fun <T> sublistSafelyAndFilter(
        list: ArrayList<T>,
        startingIndex: Int,
        endIndex: Int,
        ignoredIndexes: ArrayList<Int>
    ): ArrayList<T> {
        val arraySize = list.size
        val resultList = ArrayList<T>(0)
        return if (startingIndex > arraySize)
            resultList
        else {
            val endIndex = if (endIndex > arraySize) arraySize else endIndex
            // Example: a list of 5 items with start 1, end 10 and ignored [2] has its end cut to
            // 5, so it returns the items at indices 1, 3 and 4.
            for (i in startingIndex until endIndex) {
                if (!ignoredIndexes.contains(i)) {
                    resultList.add(list[i])
                }
            }
            resultList
        }
    }

    fun <T> getRemainingWordsMap(
        list: ArrayList<T>,
        startingIndex: Int,
        endIndex: Int,
        ignoredIndexes: ArrayList<Int>
    ): LinkedHashMap<T, Int> {
        val arraySize = list.size
        val resultList = LinkedHashMap<T, Int>(0)
        if (startingIndex > arraySize)
            return resultList
        else {
            val endIndex = if (endIndex > arraySize) arraySize else endIndex
            for (i in startingIndex until endIndex) {
                if (!ignoredIndexes.contains(i)) {
                    // For a repeated element the later index overwrites the earlier one, but the
                    // key keeps its first position: ["a","b","a"] gives {a=2, b=1}.
                    resultList[list[i]] = i
                }
            }
            return resultList
        }
    }
}
