/*
 * Keeps reader records in the local database in step with the server. Reads query the database on
 * an IO coroutine and also request readers through APIHelperInitiator, and the web answer is
 * written back to the database before it reaches the caller. Writes go to the database first and
 * then, unless kept on the device, are pushed to the server. Every method that touches storage
 * needs readabilityDatabase from BaseRepository to be set before it runs, since each one
 * dereferences it with !!.
 */
package com.garreno.readability.infra.repository

import android.content.Context

import com.garreno.readability.core.data.models.datamodels.Reader
import com.garreno.readability.core.data.models.responsemodels.ReaderListResponseModel
import com.garreno.readability.core.interfaces.CoroutineCallback
import com.garreno.readability.infra.apiservices.apihelperinitiator.APIHelperInitiator
import com.garreno.readability.infra.apiservices.basemodel.BaseResponseModel
import com.garreno.readability.infra.apiservices.callback.RestApiCallback
import com.garreno.readability.infra.preferences.PrefsConfig

import kotlin.jvm.JvmStatic

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import timber.log.Timber

object ReaderRepository : BaseRepository() {
    @JvmStatic
    fun addReadersToDatabase(data: ArrayList<Reader>) {
        readabilityDatabase!!.readerDao.setReaders(data)
    }

    @JvmStatic
    fun getReadersFromDatabase(
        context: Context,
        callback: RestApiCallback<ReaderListResponseModel>,
        pid: Long,
        onlyFromServer: Boolean = false
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            // The cached rows are read before the web request is issued, so they hold the database
            // contents from before this refresh writes its server rows.
            val readers = readabilityDatabase!!.readerDao.getReaders(pid)
            // The stored child login id is sent to the server as the chid argument.
            val l = PrefsConfig.getLong("child_login_id")
            getReadersFromWeb(context, object : RestApiCallback<ReaderListResponseModel?> {
                override fun onResponse(response: ReaderListResponseModel?) {
                    CoroutineScope(Dispatchers.IO).launch {
                        // A null response or a null data list becomes an empty list, so the
                        // database write and the caller always get a non-null list.
                        val result = response ?: ReaderListResponseModel()
                        if (result.data == null) {
                            Timber.e("Response is null")
                            result.data = ArrayList(0)
                        }
                        // Server rows are stored before the caller is told, so a later read from
                        // the database sees them.
                        readabilityDatabase!!.readerDao.setReaders(result.data!!)
                        // This callback runs on an IO thread, not on Main as in
                        // getReaderFromDatabase.
                        callback.onResponse(result)
                        result.data.toString().let { Timber.e(it) }
                    }
                }

                override fun onFailure(t: Throwable?) {
                    callback.onFailure(t)
                }
            }, pid, l)
            // The caller can get two responses: this cached one when rows exist and onlyFromServer
            // is false, and the server one. With an empty cache or onlyFromServer set to true,
            // only the server answer or the failure arrives, and the order of the two is not
            // fixed.
            if (readers.isNotEmpty() && !onlyFromServer) {
                val listResponseModel = ReaderListResponseModel()
                listResponseModel.data = readers.toCollection(ArrayList())
                callback.onResponse(listResponseModel)
            }
        }
    }

    private fun getReadersFromWeb(
        context: Context?,
        callback: RestApiCallback<ReaderListResponseModel?>?,
        pid: Long,
        chid: Long = 0L
    ) {
        APIHelperInitiator.getReaders(context, 0, callback, pid, chid)
    }

    fun getReaderFromDatabase(callback: CoroutineCallback<Reader>, chid: Long) {
        CoroutineScope(Dispatchers.IO).launch {
            // The row is read on IO, and the callback is then invoked on the Main dispatcher.
            val response = readabilityDatabase!!.readerDao.getReader(chid)
            withContext(Dispatchers.Main) {
                callback.onResponse(response)
            }
        }
    }

    fun setReaderToDatabase(reader: Reader, context: Context, onlyOnDevice: Boolean = false) {
        CoroutineScope(Dispatchers.IO).launch {
            readabilityDatabase!!.readerDao.setReader(reader)
            // With onlyOnDevice set to true the change stays local; otherwise the reader is sent
            // to the server only after the local write returns.
            if (onlyOnDevice)
                return@launch
            updateToServer(reader, context)
        }
    }

    internal fun updateToServer(reader: Reader, context: Context?) {
        // The server outcome is only logged, so neither the caller nor the database learns whether
        // the update arrived.
        val callback = object : RestApiCallback<BaseResponseModel?> {
            override fun onResponse(response: BaseResponseModel?) {
                Timber.d("Updated successfully")
            }

            override fun onFailure(t: Throwable?) {
                Timber.e("Something went wrong $t")
            }
        }
        // A reader whose chid is null is sent with 0 in its place.
        APIHelperInitiator.addReaders(
            context, 0, callback, reader.chid ?: 0,
            APIHelperInitiator.generateRequestModel(reader)
        )
    }
}
