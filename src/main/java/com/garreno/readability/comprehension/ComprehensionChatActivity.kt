package com.garreno.readability.comprehension

import android.content.DialogInterface
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.ViewModelProvider
import com.garreno.readability.R
import com.garreno.readability.core.data.model.response_model.BookResponseModel
import com.garreno.readability.core.data.models.datamodels.Reader
import com.garreno.readability.reading.comprehension.ComprehensionActivity
import com.garreno.readability.reading.comprehension.model.ComprehensionQuestionResponse
import com.garreno.readability.reading.congrats.BookActionResponse
import com.garreno.readability.reading.congrats.CongratsActivity
import com.garreno.readability.ui.utils.AlertDialogBuilder
import com.garreno.readability.ui.utils.DialogsBuilder
import android.content.Intent
import timber.log.Timber

class ComprehensionChatActivity : ComponentActivity() {

    lateinit var viewModel: ComprehensionChatViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // All three extras are required: a missing or mistyped extra makes these casts throw and
        // the screen fails to open.
        val reader = intent.getSerializableExtra("reader") as Reader
        val bookResponseModel = intent.getSerializableExtra("bookResponseModel") as BookResponseModel
        val questionResponse = intent.getSerializableExtra("questionResponse") as ComprehensionQuestionResponse
        viewModel = ViewModelProvider(this)[ComprehensionChatViewModel::class.java]
        setContent {
            ContentView(context = this, viewModel, reader)
        }
        // A reader with no chid is sent as 0L.
        viewModel.initData(bookResponseModel, questionResponse, reader.chid ?: 0L)

        // Once comprehension is done, speech and services are stopped so nothing more is spoken or
        // heard while the result is handled.
        viewModel.isCompDone.observe(this) { isDone ->
            if (isDone) {
                viewModel.stopServices()
                viewModel.stopSpeechObserver()
            }
        }
        // Each emitted error opens its own dialog. Confirming retries the chat request, and
        // cancelling just closes the dialog.
        viewModel.chatErrorMessage.observe(this) { errorMessage ->
            DialogsBuilder.buildNetworkErrorDialog(
                this,
                errorMessage,
                object : AlertDialogBuilder.EventListener {
                    override fun listenPositiveEvent(dialogInterface: DialogInterface?) {
                        dialogInterface?.dismiss()
                        viewModel.repeatCompChatRequest()
                    }

                    override fun listenNegativeEvent(dialogInterface: DialogInterface?) {
                        dialogInterface?.dismiss()
                    }
                }
            )
        }
        viewModel.speechErrorMessage.observe(this) { errorMessage ->
            DialogsBuilder.buildNetworkErrorDialog(
                this,
                errorMessage,
                object : AlertDialogBuilder.EventListener {
                    override fun listenPositiveEvent(dialogInterface: DialogInterface?) {
                        dialogInterface?.dismiss()
                        viewModel.repeatSpeechRequest()
                    }

                    override fun listenNegativeEvent(dialogInterface: DialogInterface?) {
                        dialogInterface?.dismiss()
                    }
                }
            )
        }
        // The message is spoken as well as shown. Both buttons lead to the classic screen, so the
        // user cannot stay in chat mode.
        viewModel.showVersionDialog.observe(this) { showDialog ->
            if (showDialog) {
                val message = getString(R.string.ai_error_dialog_message)
                viewModel.startTTS(message)
                DialogsBuilder.buildConfirmationDialog(
                    context = this,
                    message = message,
                    eventListener = object : AlertDialogBuilder.EventListener {
                        override fun listenPositiveEvent(dialogInterface: DialogInterface?) {
                            showOldComp()
                        }

                        override fun listenNegativeEvent(dialogInterface: DialogInterface?) {
                            showOldComp()
                        }
                    }
                )
            }
        }
        viewModel.newMessage.observe(this) { message ->
            viewModel.addMessageToUI(message)
        }
        viewModel.newLoadingMessage.observe(this) { message ->
            viewModel.addLoadingMessageToUI(message)
        }
        viewModel.actionResponse.observe(this) {
            Timber.e("ACTION RESPONSE$it")
            // Any response that is not a BookActionResponse closes this screen without opening the
            // congrats screen.
            if (it is BookActionResponse) {
                goToCongrats(it, bookResponseModel, reader)
            } else {
                finish()
            }

        }

    }

    // Falls back to the classic comprehension screen with the same extras
    fun showOldComp() {
        val intent = Intent(this@ComprehensionChatActivity, ComprehensionActivity::class.java)
        val extras = getIntent().extras
        // This relies on the extras that onCreate already required, and it throws if the intent
        // has none.
        intent.putExtras(extras!!)
        startActivity(intent)
        finish()
    }

    private fun goToCongrats(
        actionResponseData: BookActionResponse?,
        bookResponseModel: BookResponseModel?,
        reader: Reader,
    ) {
        if (actionResponseData == null) {
            finish()
        } else {
            val intent = Intent(this, CongratsActivity::class.java)
            intent.putExtra("reader", reader)
            intent.putExtra("action_response", actionResponseData)
            intent.putExtra("bookResponseModel", bookResponseModel)
            intent.putExtra("has_comprehension", false)
            intent.putExtra("should_get_questions", false)
            startActivity(intent)
            finish()
        }
    }

    /**
     * Services stop whenever the screen leaves view, and nothing in this class restarts them on
     * return.
     */
    override fun onStop() {
        super.onStop()
        viewModel.stopServices()
        viewModel.stopSpeechObserver()
    }
}
