/*
 * Shows the data management settings screen. The back arrow returns to the previous screen, and
 * the delete-account button opens DeleteAccountActivity through navigateTo, where the account is
 * actually removed.
 */
package com.garreno.readability.settings

import android.os.Bundle
import android.widget.ImageView
import com.garreno.readability.R
import com.garreno.readability.general.GeneralActivity
import com.garreno.readability.ui.customviews.ClickAnimatedButton

class DataManagementActivity : GeneralActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_data_management)

        findViewById<ImageView>(R.id.back_button).setOnClickListener { onBackPressed() }

        findViewById<ClickAnimatedButton>(R.id.delete_account_button).setOnClickListener {
            navigateTo(DeleteAccountActivity(), false, null, false)
        }
    }
}
