/*
 * Shows and edits the signed-in parent's details: name, email, phone number, profile picture, and
 * up to three readers that can be removed. onCreate wires the views and calls fetchInfo, which
 * starts the subscription-status, profile and reader-list loads. A loading indicator stays up
 * until both the status reply and the reader list have come back, counted by remainingRequests.
 * Saving goes through AccountViewModel.changeProfile, and its changeStatus reply either shows an
 * error, uploads a newly picked picture, or closes the screen. Picking a picture first passes a
 * permission check and then the image picker, whose result is compressed and kept for that upload.
 */
package com.garreno.readability.accountinfo

import com.garreno.readability.ui.customviews.ClickAnimatedButton
import com.github.razir.progressbutton.attachTextChangeAnimator
import com.github.razir.progressbutton.TextChangeAnimatorParams
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.garreno.readability.R
import com.garreno.readability.core.data.models.datamodels.Reader
import com.garreno.readability.core.data.models.responsemodels.ReaderListResponseModel
import com.garreno.readability.core.utils.ImageUtils
import com.garreno.readability.core.utils.PicassoUtil
import com.garreno.readability.general.AuthBaseActivity
import com.garreno.readability.general.BaseViewModel
import com.garreno.readability.infra.apiservices.apihelperinitiator.APIHelperInitiator
import com.garreno.readability.infra.apiservices.basemodel.BaseResponseModel
import com.garreno.readability.infra.apiservices.callback.RestApiCallback
import com.garreno.readability.infra.preferences.PrefsConfig
import com.garreno.readability.infra.refactoredrepo.ResponseError
import com.garreno.readability.infra.repository.ReaderRepository
import com.garreno.readability.subscription.model.SubscriptionStatusResponse
import com.garreno.readability.tracking.TrackingHelper
import com.garreno.readability.ui.dialogs.DeleteDialog
import com.garreno.readability.ui.utils.AlertDialogBuilder
import com.garreno.readability.ui.utils.DialogsBuilder
import com.garreno.readability.ui.utils.ViewUtils
import com.esafirm.imagepicker.features.ImagePicker
import com.esafirm.imagepicker.features.ReturnMode
import com.esafirm.imagepicker.model.Image
import com.github.razir.progressbutton.bindProgressButton
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.mikhaellopez.circularimageview.CircularImageView
import java.io.File
import java.util.Locale
import kotlinx.android.synthetic.main.activity_edit_personal_details.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.ibrahimsn.lib.PhoneNumberKit
import timber.log.Timber

/**
 * Gives the save button a 100 ms fade out and fade in whenever its text changes. onCreate calls it
 * after bindProgressButton, and the call inside passes the parameters to the library's own
 * overload.
 */
fun ClickAnimatedButton.attachTextChangeAnimator() {
    val params = TextChangeAnimatorParams()
        .apply {
            this.fadeInMills = 100
            this.fadeOutMills = 100
        }
    this.attachTextChangeAnimator(params)
}

class PersonalDetailsActivity : AuthBaseActivity() {

    /**
     * Replaced in initViewModel by the provider-scoped instance, which survives configuration
     * changes.
     */
    private var viewModel = AccountViewModel()
    /**
     * Last non-empty reader list, in the same order as the three rows. The delete buttons index
     * into it by row position.
     */
    private var readers = ArrayList<Reader>(0)
    private lateinit var subscriptionStatus: SubscriptionStatusResponse
    /**
     * Compressed picked image. When it is non-null, a successful profile save uploads it before
     * the screen closes.
     */
    var profileImage: File? = null
    /**
     * Read from preferences in onCreate; used as pid for the status request and as chId for the
     * picture upload.
     */
    private var userId = 0L
    /**
     * Set once a reader is removed; onBackPressed turns it into the activity result.
     */
    private var countChanged = false
    private lateinit var phoneNumberKit : PhoneNumberKit
    /**
     * Number of replies the loading indicator still waits for: the subscription status and the
     * reader list.
     */
    private var remainingRequests = 2

    /**
     * Compared with the formatted input on save so that an unchanged number is sent as empty.
     */
    private var previousPhoneNumber : String = ""

    override fun initViewModel(): BaseViewModel {
        // The same instance is returned so the base activity can observe its shared LiveData.
        viewModel = ViewModelProvider(this).get(AccountViewModel::class.java)
        return viewModel
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_personal_details)
        phoneNumberKit = PhoneNumberKit(this)
        // Formats and validates phone input using the device's country as the default region.
        phoneNumberKit.attachToInput(phone_number_layout, Locale.getDefault().country)
        setViewModel()
        container.setOnFocusChangeListener { v, hasFocus ->
            if(hasFocus){
                ViewUtils.hideKeyboard(v)
            }
        }
        bindProgressButton(update_reader_btn)
        update_reader_btn.attachTextChangeAnimator()
        back_button.setOnClickListener {
            onBackPressed()
        }
        TrackingHelper.trackEvent("parent_mode_menu_personal_details")
        userId = PrefsConfig.getLong("UserId")
        fetchInfo()

        change_picture_layout.setOnClickListener {
            checkCameraPermission()
        }
        delete_child_1.setOnClickListener {
            // Each delete button maps to the reader at the same index, which onReaderList placed
            // in the matching visible row.
            onDeleteChildClick(readers[0]?.chid!!)
        }
        delete_child_2.setOnClickListener {
            onDeleteChildClick(readers[1]?.chid!!)
        }
        delete_child_3.setOnClickListener {
            onDeleteChildClick(readers[2]?.chid!!)
        }

        phone_number_edit_text.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Every keystroke re-checks validity, so the save button is enabled only while the
                // number parses.
                checkIfEnabled()
            }

            override fun afterTextChanged(s: Editable?) {

            }

        })

        update_reader_btn.setOnClickListener {
            // formatPhoneNumber may return null; that becomes an empty string, which changeProfile
            // reads as no phone change.
            val newPhoneNumber = phoneNumberKit.formatPhoneNumber(phone_number_edit_text.text.toString(),Locale.getDefault().country) ?: ""
            // An unchanged phone number is sent as empty
            viewModel.changeProfile(update_reader_btn,subscriptionStatus, first_name.text.toString(),last_name.text.toString(),
                email.text.toString(), if(previousPhoneNumber==newPhoneNumber) "" else newPhoneNumber)
        }

    }

    override fun onBackPressed() {
        // 101 tells the caller that at least one reader was removed here; 0 means none were.
        setResult(if(countChanged) 101 else 0)
        super.onBackPressed()
    }

    private fun checkIfEnabled(){
        update_reader_btn.isEnabled = phoneNumberKit.isValid()
    }

    private fun fetchInfo() {
        // Reset before both loads start; onRequestFinished hides the indicator when it reaches
        // exactly zero.
        remainingRequests = 2
        showLoading()
        getUserInfo()
        getReaderList()
    }

    private fun showLoading() {
        loading.animate().alpha(1f).scaleX(1f).scaleY(1f)
    }

    private fun hideLoading() {
        loading.animate().alpha(0f).scaleX(1.3f).scaleY(1.3f)
    }

    private fun getUserInfo() {
        val params = HashMap<String, Any>()
        params["userId"] = userId

        val paramsSub = HashMap<String, Any>()
        paramsSub["pid"] = userId
        // Only pid is sent; the reply fills subscriptionStatus and the name fields.
        viewModel.getSubscriptionStatus(paramsSub)

        viewModel.getUser(userId)

        // Observers are attached after the requests start. LiveData still delivers a value posted
        // earlier once this owner is active.
        viewModel.user.observe(this, Observer {
            if (it is UserProfile) {
                val userDetails = it
                // Uses the first profile image entry; a missing list or entry gives null and the
                // placeholder.
                val imageUrl = userDetails.data.profileImageURL?.firstOrNull()?.imageurl
                PicassoUtil.populateUrlImageWithGlide(
                    imageUrl,
                    R.drawable.profile_placeholder,
                    personal_details_image
                )
                setPhoneNumber(userDetails.data.phoneNumber)
            }

            Timber.e(it.toString())
        })
        viewModel.subscriptionStatus.observe(this, Observer {
            // Any status reply is stored, since the update button needs it; only status 1 fills the
            // name fields. Any other reply just counts down the pending requests.
            if (it is SubscriptionStatusResponse) subscriptionStatus = it
            if (it is SubscriptionStatusResponse && it.data.authStatus.status == 1) {
                onUserDetails(it)
            } else {
                // Counts down here too, so a reply with another status still lets the indicator
                // hide.
                onRequestFinished()
            }
        })

        viewModel.errorMessage.observe(this, Observer {
            // Both buttons only dismiss the dialog; the screen stays open for another try.
            DialogsBuilder.buildNetworkErrorDialog(
                this,
                it,
                object : AlertDialogBuilder.EventListener {
                    override fun listenPositiveEvent(dialogInterface: DialogInterface?) {
                        dialogInterface?.dismiss()
                    }

                    override fun listenNegativeEvent(dialogInterface: DialogInterface?) {
                        dialogInterface?.dismiss()
                    }
                })
        })

        viewModel.changeStatus.observe(this, Observer {
            // A negative statuscode is a server-side rejection and is shown with the server
            // message, or with an empty one if it is null.
            if (it is BaseResponseModel && it.statuscode < 0) {
                DialogsBuilder.buildNewNetworkErrorDialog(this, ResponseError(it.statuscode.toInt(), it.message ?: ""), object :
                    AlertDialogBuilder.EventListener {
                    override fun listenPositiveEvent(dialogInterface: DialogInterface?) {
                        dialogInterface?.dismiss()
                    }

                    override fun listenNegativeEvent(dialogInterface: DialogInterface?) {
                        dialogInterface?.dismiss()
                    }
                })
            } else {
                // Also reached on the null that changeProfile posts when nothing changed, so an
                // unchanged profile with a new picture still uploads the picture.
                if (profileImage != null)
                    uploadReaderImage(chId = userId)
                else
                    finish()
            }
        })

        viewModel.successMessage.observe(this, Observer {
            // Reloads the list after a removal. By then remainingRequests has already reached
            // zero, so the reload's countdown takes it to -1 and does not hide. The explicit
            // hideLoading below does that.
            getReaderList()
            countChanged = true
            hideLoading()
        })
    }

    /**
     * The screen closes after the upload whether it succeeds or fails. A failure first shows its
     * message as a toast.
     */
    private fun uploadReaderImage(chId: Long) {
        APIHelperInitiator.uploadUserImage(
            this,
            0,
            object : RestApiCallback<BaseResponseModel> {
                override fun onResponse(response: BaseResponseModel?) {
                    // finish runs on the UI thread whichever thread delivers the callback.
                    runOnUiThread {
                        finish()
                    }
                }

                override fun onFailure(t: Throwable?) {
                    runOnUiThread {
                        Toast.makeText(this@PersonalDetailsActivity, t?.message, Toast.LENGTH_SHORT)
                            .show()
                        finish()
                    }
                }
            }, profileImage, chId
        )
    }

    private fun getReaderList() {
        val userId = PrefsConfig.getLong("UserId")
        // Reads the readers for this user from the local database through the repository.
        ReaderRepository.getReadersFromDatabase(
            this,
            object : RestApiCallback<ReaderListResponseModel> {
                override fun onResponse(response: ReaderListResponseModel?) {
                    runOnUiThread {
                        // Delivered on the UI thread because onReaderList changes views.
                        onReaderList(response?.data)
                    }
                }

                override fun onFailure(t: Throwable?) {
                    onRequestFinished()
                }

            },
            userId
        )
    }

    private fun onReaderList(data: ArrayList<Reader>?) {
        // Counts down before the empty check, so an empty list still releases the indicator.
        onRequestFinished()
        // All three rows start hidden, so rows from an earlier, longer list do not linger.
        ViewUtils.setViewsVisibility(View.GONE, layout_reader_1, layout_reader_2, layout_reader_3)

        if (data == null || data.isEmpty())
            // On null or empty, readers keeps its previous contents.
            return

        readers = data
        for (index in data.indices) {
            // Only the first three entries get a row. Example: two readers make rows 1 and 2
            // visible and leave row 3 hidden.
            when (index) {
                0 -> {
                    layout_reader_1.visibility = View.VISIBLE
                    updateChildrenUI(data[index],text_reader_1,reader1_level,image_reader_1)
                }
                1 -> {
                    layout_reader_2.visibility = View.VISIBLE
                    updateChildrenUI(data[index],text_reader_2,reader2_level,image_reader_2)
                }
                2 -> {
                    layout_reader_3.visibility = View.VISIBLE
                    updateChildrenUI(data[index],text_reader_3,reader3_level,image_reader_3)
                }
            }
        }
    }

    private fun updateChildrenUI(reader : Reader?,nameTextView : TextView,levelTextView : TextView,childImageView : CircularImageView){
        // A null reader leaves the row's views as they were.
        reader?.let {
            nameTextView.text = reader.firstname
            levelTextView.text =
                getString(
                    R.string.reader_level_string_format,
                    when(reader.level) {
                        // Level 51 is shown as "Pre K"; any other level, say 3, is shown as its
                        // number in the format string.
                        51 -> "Pre K"
                        else -> reader.level.toString()
                    }
                )
            PicassoUtil.populateUrlImageWithGlide(
                reader.imageurlv2,
                childImageView,
                reader.fullName,
                true
            )
        }
    }

    private fun onUserDetails(it: SubscriptionStatusResponse) {
        first_name.setText(it.data.firstName)
        last_name.setText(it.data.lastName)
        email.setText(it.data.email)
        // This is one of the two countdowns fetchInfo waits for.
        onRequestFinished()
    }

    private fun onDeleteChildClick(chid: Long) {
        val dialog = DeleteDialog(
            this,
            getString(R.string.delete_kid_journey),
            getString(R.string.sure_to_proceed),
            object : DeleteDialog.DeleteDialogListener {
                override fun onOkClick() {
                    showLoading()
                    // Success arrives through successMessage, which reloads the list and marks
                    // countChanged.
                    viewModel.removeReader(this@PersonalDetailsActivity, PrefsConfig.getLong("UserId"), chid)
                }

                override fun onCancelClick() {

                }

            })
        dialog.show()
    }

    private fun onRequestFinished() {
        // Example: after fetchInfo, the status reply takes 2 to 1 and the reader list takes 1 to
        // 0, which hides the indicator.
        remainingRequests--
        if(remainingRequests!=0)
            return
        hideLoading()
    }

    private fun checkCameraPermission() {
        Dexter.withContext(this)
            .withPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .withListener(object: MultiplePermissionsListener{
                override fun onPermissionRationaleShouldBeShown(
                    permissions: MutableList<PermissionRequest>?,
                    token: PermissionToken?
                ) {
                    token?.let { showPermissionRationale(token) }
                }


                // The picker opens unless a permission is permanently denied. This includes a null
                // report and permissions denied only this time.
                override fun onPermissionsChecked(report: MultiplePermissionsReport?) {
                    if (report != null) {
                        if (report.isAnyPermissionPermanentlyDenied) {
                            // Offers the system settings instead, because the permission prompt
                            // can no longer be shown.
                            DialogsBuilder.showSettingsDialog(this@PersonalDetailsActivity)
                            return
                        }
                    }

                    setImagePicker()
                }


            }).check()
    }

    fun showPermissionRationale(token: PermissionToken) {
        // OK continues the pending request and Cancel cancels it; the dismiss listener also calls
        // cancelPermissionRequest.
        AlertDialog.Builder(this).setTitle(R.string.permission_rationale_title)
            .setMessage(R.string.permission_rationale_message_camera)
            .setNegativeButton(android.R.string.cancel, DialogInterface.OnClickListener { dialog, _ ->
                dialog?.dismiss(); token.cancelPermissionRequest()
            })
            .setPositiveButton(android.R.string.ok, DialogInterface.OnClickListener { dialog: DialogInterface?, _: Int ->
                dialog?.dismiss(); token.continuePermissionRequest()
            }).setOnDismissListener { token.cancelPermissionRequest() }
            .show()
    }

    private fun setImagePicker() {
        ImagePicker.create(this)
            .returnMode(ReturnMode.ALL) // set whether pick and / or camera action should return immediate result or not
            .folderMode(true) // set folder mode
            .toolbarFolderTitle("Pick Reader Image") // folder selection title
            .toolbarImageTitle("Tap to select") // image selection title
            .toolbarArrowColor(Color.BLACK) // Toolbar 'up' arrow color
            .single() // single mode
            .imageDirectory("Camera") // directory name for captured image
            .start() // start image picker activity
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Handles only results that come from the image picker; any other result goes just to the
        // superclass.
        if (ImagePicker.shouldHandle(requestCode, resultCode, data)) {

            val image: Image = ImagePicker.getFirstImageOrNull(data)

            // Compress the image off the main thread, then show it
            CoroutineScope(Dispatchers.IO).launch {
                val compressedImage = ImageUtils.compressImage(image.path)
                withContext(Dispatchers.Main) {
                    // The compressed file is the one kept for upload, while the preview below
                    // loads the original image path.
                    profileImage = File(compressedImage)
                    Glide.with(this@PersonalDetailsActivity)
                        .load(image.path)
                        .centerCrop()
                        .placeholder(R.drawable.profile_placeholder)
                        .transform(CircleCrop())
                        .into(personal_details_image)
                }

            }

        }
    }

    private fun setPhoneNumber(phoneNumber: String) {
        // With no stored number, the current input becomes the baseline and the button state is
        // refreshed. A non-empty number is set as text instead, which fires the watcher and
        // refreshes the button there, and leaves previousPhoneNumber unchanged.
        if(phoneNumber.isEmpty()) {
            previousPhoneNumber = phone_number_edit_text.text.toString()
            checkIfEnabled()
        } else {
            phone_number_edit_text.setText(phoneNumber)
        }
    }
}
