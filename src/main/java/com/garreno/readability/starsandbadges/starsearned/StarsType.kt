/*
 * Lists the star categories, each with a display name, a drawable icon and a string code.
 */
package com.garreno.readability.starsandbadges.starsearned

import androidx.annotation.DrawableRes
import com.garreno.readability.R

enum class StarsType(val typeName: String, @DrawableRes val typeIcon: Int, val typeCode: String) {
    BOOKS_READ("Books read", R.drawable.ic_books_library, "books-read"),
    ACCURACY_BONUS("Accuracy bonus", R.drawable.ic_accuracy, "accuracy-bouns"),
    COMPREHENSION("Comprehension", R.drawable.ic_comprehension, "comprehension");

    /**
     * Builds a new code-to-type map on every call. Because it is an instance method, it needs a
     * constant as its receiver; for example, BOOKS_READ.getStarTypesMap()["comprehension"] gives
     * COMPREHENSION.
     */
    fun getStarTypesMap(): HashMap<String, StarsType> {
        val map = hashMapOf<String, StarsType>()
        for (type in StarsType.values()) {
            map[type.typeCode] = type
        }
        return map
    }

}
