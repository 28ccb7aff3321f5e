/*
 * Lets Room keep a ChildLoginModel in one text column: the first converter turns it into JSON with
 * Gson, the second parses that JSON back, and null maps to null both ways.
 */
package com.garreno.readability.core.data

import androidx.room.TypeConverter
import com.garreno.readability.core.data.models.datamodels.ChildLoginModel
import com.google.gson.Gson

class ObjectsConverter {

    @TypeConverter
    fun childLoginToJson(childLoginModel: ChildLoginModel?): String? {
        if (childLoginModel == null) {
            return null
        }

        return Gson().toJson(childLoginModel)
    }

    @TypeConverter
    fun jsonToChildLogin(json: String?): ChildLoginModel? {
        if (json == null) {
            return null
        }
        return Gson().fromJson(json, ChildLoginModel::class.java)
    }
}
