/*
 * Lets the user leave this screen through one of two buttons, each fetching the signed-in user's
 * reader list and then opening the home screen. Both buttons run the same fetch and differ only in
 * the Boolean mode passed on to the home screen. A loading overlay is shown during the fetch;
 * failure hides it and shows a toast, while success forwards the list without hiding it.
 */
package com.garreno.readability.addreader.success

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.Toast
import com.garreno.readability.R
import com.garreno.readability.core.data.models.datamodels.Reader
import com.garreno.readability.core.data.models.responsemodels.ReaderListResponseModel
import com.garreno.readability.general.GeneralActivity
import com.garreno.readability.home.HomeActivity
import com.garreno.readability.home.ReadersModel
import com.garreno.readability.infra.apiservices.callback.RestApiCallback
import com.garreno.readability.infra.preferences.PrefsConfig
import com.garreno.readability.infra.repository.ReaderRepository
import com.garreno.readability.ui.customviews.ClickAnimatedButton

class AddSuccessActivity : GeneralActivity() {

  private fun setLoadingVisibility(isVisible: Boolean) {
    findViewById<RelativeLayout>(R.id.loading).visibility =
        if (isVisible) View.VISIBLE else View.GONE
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_add_success)

    findViewById<ClickAnimatedButton>(R.id.start_reading).setOnClickListener {
      getReaderList(false)
    }
    findViewById<ClickAnimatedButton>(R.id.explore).setOnClickListener {
      getReaderList(true)
    }
  }

  /**
   * mode is only passed through to the next screen: start_reading passes false and explore passes
   * true.
   */
  private fun getReaderList(mode: Boolean) {
    setLoadingVisibility(true)
    ReaderRepository.getReadersFromDatabase(
      this,
      object : RestApiCallback<ReaderListResponseModel> {
        override fun onResponse(response: ReaderListResponseModel?) {
          // The repository callback may run off the main thread, so view and navigation work is
          // posted to the UI thread.
          runOnUiThread {
            onReaderList(response?.data, mode)
          }
        }

        override fun onFailure(t: Throwable?) {
          runOnUiThread {
            setLoadingVisibility(false)
            Toast.makeText(this@AddSuccessActivity, "Something went wrong. Please try again!", Toast.LENGTH_LONG).show()
          }
        }
      },
      PrefsConfig.getLong("UserId"),
      true
    )
  }

  private fun onReaderList(response: ArrayList<Reader>?, mode: Boolean) {
    val intent = Intent(this@AddSuccessActivity, HomeActivity::class.java)
    // A null response or null data list puts a null "readers" extra; otherwise the list is wrapped
    // in ReadersModel.
    intent.putExtra("readers", response?.let { ReadersModel(it) })
    intent.putExtra("mode", mode)
    navigateTo(intent, true)
  }
}
