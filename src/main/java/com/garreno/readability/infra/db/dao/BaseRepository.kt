/*
 * Subclasses get databaseInstance only after calling the member method BaseRepository(context);
 * reading the lateinit field earlier throws.
 */
package com.garreno.readability.infra.db.dao

import android.content.Context
import com.garreno.readability.infra.db.ReadabilityDatabase

abstract class BaseRepository {

    lateinit var databaseInstance: ReadabilityDatabase

    fun BaseRepository(context: Context) {
        databaseInstance = ReadabilityDatabase.getInstance(context)
    }
}
