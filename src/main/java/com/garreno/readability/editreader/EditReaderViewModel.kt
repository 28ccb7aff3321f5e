/*
 * Validates an edit-reader form and removes a reader, reporting results through LiveData.
 * formDataChanged sets readerFormState to a state that carries at most one error string resource.
 * removeReader clears the local reader table on an IO coroutine and also calls the remote remove
 * endpoint, posting the response to successMessage or a ResponseError to errorMessage. The
 * database clear and the API call run independently and are not ordered relative to each other.
 */
package com.garreno.readability.editreader

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.garreno.readability.R
import com.garreno.readability.core.data.models.responsemodels.ReaderListResponseModel
import com.garreno.readability.core.data.states.EditReaderFormState
import com.garreno.readability.general.BaseViewModel
import com.garreno.readability.infra.apiservices.apihelperinitiator.APIHelperInitiator
import com.garreno.readability.infra.apiservices.callback.RestApiCallback
import com.garreno.readability.infra.db.ReadabilityDatabase
import com.garreno.readability.infra.refactoredrepo.ResponseError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class EditReaderViewModel : BaseViewModel() {

    private val _readerForm = MutableLiveData<EditReaderFormState>()
    val readerFormState: LiveData<EditReaderFormState> = _readerForm

    val errorMessage: MutableLiveData<ResponseError> by lazy { MutableLiveData<ResponseError>() }
    val successMessage: MutableLiveData<Any> by lazy { MutableLiveData<Any>() }

    fun formDataChanged(
        firstName: String,
        age: Int,
        grade: Int,
        level: Int
    ) {
        // Checks run in order and stop at the first failure, so a blank name with age 0 reports
        // only the name error. Each error goes in its own constructor position.
        if (firstName.trim().isEmpty()) {
            _readerForm.value =
                EditReaderFormState(R.string.invalid_first_name)
        } else if (age <= 0) {
            _readerForm.value =
                EditReaderFormState(null, R.string.error_age_selection)
        } else if (grade <= 0) {
            _readerForm.value =
                EditReaderFormState(null, null, R.string.error_grade_selection)
        } else if (level <= 0) {
            _readerForm.value =
                EditReaderFormState(null, null, null, R.string.error_level_selection)
        } else {
            // All four fields are valid, so the state carries no error resource.
            _readerForm.value = EditReaderFormState()
        }
    }

    fun removeReader(
        context:Context,
        parentId:Long,
        chid:Long
    ){
        // Runs on a standalone IO coroutine, so it is not cancelled with the view model and is not
        // awaited before the API call starts.
        CoroutineScope(Dispatchers.IO).launch {
            val database = ReadabilityDatabase.getInstance(context)
            database.readerDao.clearTableData()
        }

        APIHelperInitiator.removeReader(context,2, object : RestApiCallback<ReaderListResponseModel> {
            override fun onResponse(response: ReaderListResponseModel) {
                successMessage.postValue(response)
            }

            override fun onFailure(t: Throwable?) {
                // Every failure becomes code 404 with the throwable's message, or an empty string
                // when the throwable or its message is null.
                errorMessage.postValue(ResponseError(404, t?.message.orEmpty()))
            }

        }, parentId, chid)
    }

}
