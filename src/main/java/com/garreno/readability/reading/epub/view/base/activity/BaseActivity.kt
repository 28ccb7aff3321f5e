/*
 * Open activity base that meets IBaseActivity by forwarding both methods straight to
 * AppCompatActivity; the lint suppression allows the class to stay out of the manifest.
 */
package com.garreno.readability.reading.epub.view.base.activity

import android.annotation.SuppressLint
import android.content.Intent

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager

@SuppressLint("Registered")
open class BaseActivity : AppCompatActivity(), IBaseActivity {

    override fun startActivity(intent: Intent) {
        super.startActivity(intent)
    }

    override fun getSupportFragmentManager(): FragmentManager {
        return super.getSupportFragmentManager()
    }
}
