package com.garreno.readability.infra.repository

import com.garreno.readability.core.data.models.responsemodels.BaseModel
import com.garreno.readability.infra.db.ReadabilityDatabase
import com.garreno.readability.ui.ReadabilityApplication
import com.google.gson.GsonBuilder
import kotlinx.coroutines.CompletableJob

/**
 * A missing statusCode makes sendAndReadJSON throw; codes 0 and -1 return the raw response here,
 * unlike in BaseRepository.
 */
open class ComprehensionBaseRepository {

    var job: CompletableJob? = null
    /**
     * appInstance must be set before construction.
     */
    var readabilityDatabase: ReadabilityDatabase? =
        ReadabilityDatabase.getInstance(ReadabilityApplication.appInstance!!.applicationContext)

    /**
     * Returns the parsed model whenever server sends an error code or no data at all, otherwise the raw response
     */
    fun sendAndReadJSON(response: String): Any = GsonBuilder().create().fromJson(
        response,
        BaseModel::class.java
    ).let { if (it.statusCode!! < -1 || it.data == null) it else response }
}
