/*
 * Stores an EpubDocument as JSON under one fixed key, in a private SharedPreferences file named
 * after the document. Saving uses documentName as the file name while loading takes the file name
 * directly, so the two must match. A document with nothing saved yet loads as a new EpubDocument
 * built from that name.
 */
package com.garreno.readability.reading.epub.preferences

import android.content.Context
import android.content.SharedPreferences
import com.garreno.readability.reading.epub.model.entity.EpubDocument
import com.garreno.readability.ui.ReadabilityApplication
import com.google.gson.Gson

class SharedPreferencesManager {

    /**
     * The !! throws if ReadabilityApplication.appInstance has not been set yet.
     */
    private fun getPreferences(name: String): SharedPreferences {
        return ReadabilityApplication.appInstance!!.applicationContext.
                getSharedPreferences(name, Context.MODE_PRIVATE)
    }

    fun saveEPUBDocument(epubDocument: EpubDocument) {
        // apply writes to disk in the background, so a load that runs straight after still sees
        // the new value in memory.
        getPreferences(epubDocument.documentName).edit().putString(EPUB_DOCUMENT_SETTINGS_PREF_KEY,
                Gson().toJson(epubDocument)).apply()
    }

    fun getEPUBDocument(preferencesFileName: String): EpubDocument {
        val documentString = getPreferences(preferencesFileName).
                getString(EPUB_DOCUMENT_SETTINGS_PREF_KEY, null)
        // Null means this file has never been saved to, which is not an error.
        return if(documentString == null){
            EpubDocument(preferencesFileName)
        }else {
            Gson().fromJson(documentString, EpubDocument::class.java)
        }
    }

    companion object {
        private const val EPUB_DOCUMENT_SETTINGS_PREF_KEY = "epub_documents_settings_pref_key"
    }
}
