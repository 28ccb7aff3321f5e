/*
 * Abstracts fragment-manager access and activity launching, so callers need not hold a concrete
 * activity.
 */
package com.garreno.readability.reading.epub.view.base

import android.content.Intent

import androidx.fragment.app.FragmentManager

interface IBaseView {

    fun getSupportFragmentManager(): FragmentManager
    fun startActivity(intent: Intent)
}
