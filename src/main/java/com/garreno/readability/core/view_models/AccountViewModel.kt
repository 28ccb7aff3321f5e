/*
 * Holds a fixed placeholder string for the account screen and exposes it read-only as LiveData.
 */
package com.garreno.readability.core.view_models

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.garreno.readability.general.BaseViewModel

class AccountViewModel : BaseViewModel() {
    private val _text = MutableLiveData<String>().apply {
        value = "This is account Fragment"
    }
    val text: LiveData<String> = _text
}
