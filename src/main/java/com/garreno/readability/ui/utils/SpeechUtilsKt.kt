/*
 * Extension helpers for word lists, index lists and toasts. removeNotApplicableIndexes trims a
 * sorted index list to a chain of close values, and the toast helpers show a long Toast from a
 * Fragment or an Activity.
 */
package com.garreno.readability.ui.utils

import android.app.Activity
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.garreno.readability.ui.speechhealper.Similarex

// Iterates the elements without comparing them, so it always returns false.
fun <T> List<T>.containsWithSoundexApplied(word:T,matchType: Similarex.CloseMatch):Boolean{
    this.forEach { }
    return false
}

// Removes only an exact match; the remaining elements are iterated without comparison.
fun <T> ArrayList<T>.removeWord(word:T,matchType: Similarex.CloseMatch):Boolean{
    if (this.contains(word)){
        this.remove(word)
        return true
    }
    this.forEach { }
    return false
}

/**
 * Sorts in place, then keeps each index no more than 2 past the last kept one. Start 3 with
 * [7,4,5,9] keeps all four. Start -1 makes the first element the anchor, so [1,2,6,7] loses 6 and
 * 7, because a dropped index does not move the anchor.
 */
fun ArrayList<Int>.removeNotApplicableIndexes(startIndex:Int){
    this.sort()
    val removedIndices = arrayListOf<Int>()
    var previousValue = startIndex
    for (i in this) {
        if (previousValue == -1) {
            previousValue = i
        } else {
            if (i - previousValue > 2) {
                removedIndices.add(i)
            } else {
                previousValue = i
            }
        }
    }
    this.removeAll(removedIndices)
}

fun Fragment.toast(message: String) {
    // A fragment without an activity shows nothing.
    if(this.activity == null) return
    Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
}

fun Activity.toast(message: String) {
    Toast.makeText(this, message, Toast.LENGTH_LONG).show()
}
