package com.garreno.readability.infra.repository

import com.garreno.readability.core.data.models.responsemodels.BaseModel
import com.garreno.readability.infra.db.ReadabilityDatabase
import com.garreno.readability.infra.preferences.PrefsConfig
import com.garreno.readability.ui.ReadabilityApplication
import com.google.gson.GsonBuilder
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

open class BaseRepository {

    var job: CompletableJob? = null
    /**
     * ReadabilityApplication.appInstance must be set before any repository is built, or
     * construction throws.
     */
    var readabilityDatabase: ReadabilityDatabase? =
        ReadabilityDatabase.getInstance(ReadabilityApplication.appInstance!!.applicationContext)
    /**
     * A null job makes this a no-op.
     */
    fun cancelJobs() {
        //cancel all jobs that are not completed
        job?.cancel()
    }

    /**
     * Returns the parsed model whenever server sends an error code or no data at all, otherwise the raw response
     */
    fun sendAndReadJSON(response: String): Any = GsonBuilder().create().fromJson(
        response,
        BaseModel::class.java
    ).let { if (it.statusCode!! < 1 || it.data == null) it else response }

    /**
     * clears the database and the preferences
     */
    fun clearAppData() {
        // This scope is not tied to job, so cancelJobs does not stop the clearing.
        val scope = CoroutineScope(Dispatchers.IO)
        scope.launch {
            readabilityDatabase!!.readerDao.clearTableData()
            readabilityDatabase!!.userDao.clearTableData()
            PrefsConfig.clearPrefs()
            // Set after clearPrefs so this flag survives the wipe.
            PrefsConfig.setBoolean("loggedBefore", true)
        }
    }
}
