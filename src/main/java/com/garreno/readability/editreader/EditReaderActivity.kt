/*
 * Lets the user edit one stored reader profile, and also delete it. The activity loads the reader
 * by the id passed in the intent, maps its stored numeric age, grade and level codes to dropdown
 * labels, and fills the form. On save it checks the form, turns the labels back into codes and
 * sends the update through APIHelperInitiator.addReaders. It then schedules a notification, and if
 * the user picked a photo it uploads the compressed image before finishing. Deletion goes through
 * the view model, whose LiveData observers close the screen or show errors. initializeUI2 must run
 * before populateUserData2, because filling the fields fires text listeners that use the view
 * model.
 */
package com.garreno.readability.editreader

import android.Manifest
import android.animation.LayoutTransition
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.garreno.readability.R
import com.garreno.readability.accountinfo.attachTextChangeAnimator
import com.garreno.readability.core.data.models.datamodels.Reader
import com.garreno.readability.core.data.models.requestmodels.AddReaderRequestModel
import com.garreno.readability.core.interfaces.CoroutineCallback
import com.garreno.readability.core.utils.ImageUtils
import com.garreno.readability.home.HomeActivity
import com.garreno.readability.infra.apiservices.apihelperinitiator.APIHelperInitiator
import com.garreno.readability.infra.apiservices.basemodel.BaseResponseModel
import com.garreno.readability.infra.apiservices.callback.RestApiCallback
import com.garreno.readability.infra.preferences.PrefsConfig
import com.garreno.readability.infra.refactoredrepo.ApiHelper
import com.garreno.readability.infra.repository.ReaderRepository
import com.garreno.readability.pushnotifications.NotificationHelper
import com.garreno.readability.ui.dialogs.DeleteDialog
import com.garreno.readability.ui.utils.AlertDialogBuilder
import com.garreno.readability.ui.utils.DialogsBuilder
import com.garreno.readability.ui.utils.ViewUtils
import com.garreno.readability.ui.utils.afterTextChanged
import com.esafirm.imagepicker.features.ImagePicker
import com.esafirm.imagepicker.features.ReturnMode
import com.github.razir.progressbutton.bindProgressButton
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener

import java.io.File
import java.util.Calendar

import kotlinx.android.synthetic.main.activity_edit_reader_2.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Handles clicks for the update, delete and image views itself, and receives the count of selected
 * days from week_days_widget through WeekDaysWidget.OnDayChanged.
 */
class EditReaderActivity : AppCompatActivity(), View.OnClickListener, WeekDaysWidget.OnDayChanged {
    private lateinit var viewModel: EditReaderViewModel
    /**
     * Id of the reader being edited, read from the READER_ID extra; 0 means none was passed, and
     * then no stored data is loaded. It is also sent in the update request and used as the
     * notification id on delete.
     */
    private var chid: Long = 0
    /**
     * Latest day count reported by week_days_widget; it is multiplied by the daily goal to show
     * the weekly total.
     */
    private var totalDaysSelected: Int = 0
    private var isLevelSet: Boolean = false
    /**
     * Copied from the stored reader's speakingmode and sent back unchanged in the update request;
     * it defaults to 0 when the stored value is missing.
     */
    private var readingMode: Int = 0
    /**
     * Compressed photo chosen in onActivityResult; when it is non-null, a successful save is
     * followed by an upload instead of an immediate finish.
     */
    var readersImage: File? = null
    /**
     * Read once when the activity is created; for school logins the delete button and parent
     * confirmation are hidden, and confirmation is not required to save.
     */
    private var isSchoolLogin = PrefsConfig.getBoolean("isSchoolLogin")

    /**
     * Index 0 is the placeholder that validation treats as no choice; "15+" is sent as code 16,
     * and getAgeIndex maps 16 back to index 14.
     */
    private val ageArray = arrayOf("Select", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "15+")
    /**
     * Labels map to codes in getSelectedGrade: "Pre Kindergarten" is 51, "Kindergarten" is 0,
     * "10+" is 11 and the digits are sent as they are; getGradeIndex reverses this mapping.
     */
    private val gradeArray = arrayOf("Select", "Pre Kindergarten", "Kindergarten", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "10+")
    /**
     * Reminder times are sent and stored as these exact strings, so getHourIndex can only match a
     * stored time that is one of these entries.
     */
    private val hours = arrayOf("8:00 AM", "9:00 AM", "10:00 AM", "11:00 AM", "12:00 PM", "13:00 PM", "14:00 PM", "15:00 PM", "16:00 PM", "17:00 PM", "18:00 PM", "19:00 PM", "20:00 PM", "21:00 PM", "22:00 PM", "23:00 PM")
    /**
     * "PreK" is sent as 51 and "K" as 0; levels 1 to 5 are sent as their digits.
     */
    private val readerLevelArray by lazy {
        arrayOf("Select", "PreK", "K", "1", "2", "3", "4", "5")
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set first because the synthetic view properties used below look up
        // views in it.
        setContentView(R.layout.activity_edit_reader_2)
        bindProgressButton(update_reader_btn)
        update_reader_btn.attachTextChangeAnimator()
        if(isSchoolLogin){
            ViewUtils.setViewsVisibility(View.GONE,delete_reader_btn,confirm_check_container)
        }
        // Same as "confirmed or school login": the save button starts enabled only if the
        // confirmation icon is already selected in the layout, or the user is a school login.
        update_reader_btn.isEnabled = !(!confirmation_check_icon.isSelected && !isSchoolLogin)

        top_bar_edit.setTitle(getString(R.string.edit_reader_title))
        top_bar_edit.findViewById<ImageView>(R.id.back_button).setOnClickListener { onBackPressed() }
        // Registering here lets day toggles in the widget reach totalDays and refresh the weekly
        // total.
        week_days_widget.dayChanged = this
        chid = intent.getLongExtra("READER_ID", 0L)
        // Runs before populateUserData2, because setting the loaded field texts fires the
        // afterTextChanged listeners, and those call into the lateinit viewModel.
        initializeUI2()
        if(chid> 0)
        populateUserData2()
    }

    /**
     * Receives the new day count from the widget and recomputes the displayed weekly minutes.
     */
    override fun totalDays(totalSelectedDays: Int) {
        this.totalDaysSelected = totalSelectedDays
        updateWeeklyTime2()
    }

    private fun showErrorToast(messageResId: Int) {
        Toast.makeText(this, getString(messageResId), Toast.LENGTH_SHORT).show()
    }

    /**
     * Creates the view model, subscribes to its form, error and success LiveData, and attaches
     * every listener that keeps the displayed totals and the validation in step with the fields.
     */
    private fun initializeUI2() {
        viewModel = ViewModelProvider(this).get(EditReaderViewModel::class.java)
        viewModel.readerFormState.observe(this) { editReaderFormState ->
            editReaderFormState ?: return@observe
            // Only the first-name error is shown on the field; any other invalid state clears the
            // error there and is reported by areFormsValid2 when the user saves.
            if (editReaderFormState.isFormDataValid()) {
                child_name_et.error = null
            } else if (editReaderFormState.errorFirstName != null) {
                child_name_et.error = getString(editReaderFormState.errorFirstName!!)
            } else {
                child_name_et.error = null
            }
        }

        // Errors from the delete request show a dismiss-only dialog and hide the loading overlay
        // that the delete confirmation turned on.
        viewModel.errorMessage.observe(this) { errorMessage ->
            DialogsBuilder.buildNetworkErrorDialog(this, errorMessage, object : AlertDialogBuilder.EventListener {
                override fun listenPositiveEvent(dialogInstance: DialogInterface?) {
                    dialogInstance?.dismiss()
                }

                override fun listenNegativeEvent(dialogInstance: DialogInterface?) {
                    dialogInstance?.dismiss()
                }
            })
            loading.visibility = View.GONE
        }

        // The delete request is the only view model call made here; on success the app opens
        // HomeActivity, and finishAffinity removes this screen and those under it, so Back cannot
        // return to the removed reader.
        viewModel.successMessage.observe(this) {
            loading.visibility = View.GONE
            startActivity(Intent(this, HomeActivity::class.java))
            finishAffinity()
        }
        val transition = LayoutTransition()
        // CHANGING animates the container's size when children appear or disappear, for example
        // when the reminder hour row is toggled.
        transition.enableTransitionType(LayoutTransition.CHANGING)
        scroll_container.layoutTransition = transition

        child_reader_age.setAdapter(ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, ageArray))
        // The focus flag is ignored, so the list opens on both gaining and losing focus; this
        // makes the text field act as a dropdown.
        child_reader_age.setOnFocusChangeListener { _, _ ->
            child_reader_age.showDropDown()
        }
        child_reader_grade.setAdapter(ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, gradeArray))
        child_reader_grade.setOnFocusChangeListener { _, _ ->
            child_reader_grade.showDropDown()
        }
        child_reader_level.setAdapter(ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, readerLevelArray))
        child_reader_level.setOnFocusChangeListener { _, _ ->
            child_reader_level.showDropDown()
        }
        hour_reminder.setAdapter(ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, hours))
        hour_reminder.setOnFocusChangeListener { _, _ ->
            hour_reminder.showDropDown()
        }

        // On Done the cursor is hidden and focus cleared; returning false leaves the action
        // unconsumed, so the default Done handling still runs.
        child_name_et.setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_DONE -> {
                    child_name_et.isCursorVisible = false
                    child_name_et.clearFocus()
                }
            }
            false
        }
        // Editing the daily goal refreshes the minutes and weekly total labels.
        reading_goal_et.afterTextChanged {
            updateWeeklyTime2()
        }
        daily_reminder_sw.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                daily_reminder_hour.visibility = View.VISIBLE
            } else {
                daily_reminder_hour.visibility = View.GONE
            }
        }
        // Toggling confirmation enables the save button only while it is selected, then re-runs
        // form validation.
        confirm_check_container.setOnClickListener {
            confirmation_check_icon.isSelected = !confirmation_check_icon.isSelected
            update_reader_btn.isEnabled = confirmation_check_icon.isSelected
            setFormValues()
        }
        update_reader_btn.setOnClickListener(this)
        delete_reader_btn.setOnClickListener(this)
        image_container_2.setOnClickListener(this)
        child_name_et.afterTextChanged {
            setFormValues()
        }
    }

    /**
     * Shows the goal as typed and the weekly total as days times minutes; for example 5 days and
     * "20" gives 100. Empty or non-integer text shows 0 for both.
     */
    private fun updateWeeklyTime2() {
        val totalSelectedDays = totalDaysSelected
        val goalMinutesStr = reading_goal_et.text.toString()
        val goalMinutes = goalMinutesStr.toIntOrNull()

        if (goalMinutes != null) {
            minutes_value.text = goalMinutesStr
            total_value.text = (totalSelectedDays * goalMinutes).toString()
        } else {
            minutes_value.text = "0"
            total_value.text = "0"
        }
    }

    /**
     * Asks the repository for the stored reader with id chid, and fills every form field in the
     * callback. Values that are null or unknown fall back to index 0 ("Select") through the index
     * helpers.
     */
    private fun populateUserData2() {
        ReaderRepository.getReaderFromDatabase(object : CoroutineCallback<Reader> {
            override fun onResponse(value: Reader?) {
                child_name_et.setText(value?.firstname)
                // The false argument sets the text without filtering, so the dropdown later still
                // offers the full list.
                child_reader_age.setText(child_reader_age.adapter.getItem(getAgeIndex(value?.age)).toString(), false)
                child_reader_grade.setText(child_reader_grade.adapter.getItem(getGradeIndex(value?.grade)).toString(), false)
                child_reader_level.setText(child_reader_level.adapter.getItem(getLevelIndex(value?.level)).toString(), false)
                comprehension_sw.isChecked = value?.comprehension ?: false
                // Setting this text triggers updateWeeklyTime2 through the listener attached in
                // initializeUI2.
                reading_goal_et.setText(value?.mpd.toString())
                readingMode = value?.speakingmode ?: 0
                // The weekend flag is applied after the excluded days, so when it is present it
                // overrides the Saturday and Sunday states that the string gave.
                handleExcludedDays(value?.excludedays)
                value?.excludeweekends?.let { excludeWeekends ->
                    saturday_checkbox.isSelected = !excludeWeekends
                    sunday_checkbox.isSelected = !excludeWeekends
                }
                value?.readnotify?.let { readNotify ->
                    daily_reminder_sw.isChecked = readNotify
                }
                // A stored time that is not in hours is shown as raw text rather than being
                // dropped.
                value?.readtime?.let { readTime ->
                    val hourIndex = getHourIndex(readTime)
                    hour_reminder.setText(
                        if (hourIndex >= 0) hour_reminder.adapter.getItem(hourIndex)
                            .toString() else readTime, false)
                }
                val imageUrl = value?.imageurlv2
                if (!imageUrl.isNullOrEmpty()) add_photo_text.text =
                        getString(R.string.change_photo)
                // Placeholder is drawn from the first name, or from a space when there is none,
                // and is shown while the stored image loads.
                val placeholder = BitmapDrawable(resources, ViewUtils.createPlaceholderImage(value?.firstname ?: " ", this@EditReaderActivity, true))
                Glide.with(this@EditReaderActivity).load(value?.imageurlv2).centerCrop()
                    .placeholder(placeholder)
                    .transform(CircleCrop()).into(profile_image)
            }
        }, chid)
    }

    /**
     * Digits 1 to 7 stand for Monday to Sunday, and a day is selected when its digit is absent;
     * for example "6,7" selects Monday to Friday only. A null string leaves the boxes as they are,
     * but the widget is still told to recheck its state.
     */
    private fun handleExcludedDays(excludedays: String?) {
        if (excludedays != null) {
            monday_checkbox.isSelected = !excludedays.contains("1", true)
            tuesday_checkbox.isSelected = !excludedays.contains("2", true)
            wednesday_checkbox.isSelected = !excludedays.contains("3", true)
            thursday_checkbox.isSelected = !excludedays.contains("4", true)
            friday_checkbox.isSelected = !excludedays.contains("5", true)
            saturday_checkbox.isSelected = !excludedays.contains("6", true)
            sunday_checkbox.isSelected = !excludedays.contains("7", true)
        }
        week_days_widget.checkChecksState()
    }

    /**
     * Sends the name and array indices to the view model; text that matches no entry gives -1.
     */
    private fun setFormValues() {
        viewModel.formDataChanged(
            child_name_et.text.toString(),
            ageArray.indexOf(child_reader_age.text.toString()),
            gradeArray.indexOf(child_reader_grade.text.toString()),
            readerLevelArray.indexOf(child_reader_level.text.toString())
        )
    }

    override fun onClick(v: View) {
        when (v.id) {
            // Both ids lead to the same save path.
            R.id.btn_add_reader, R.id.update_reader_btn -> {
                if (areFormsValid2()) {
                    // The label is kept so hideProgressOnButton can restore it after the request
                    // ends.
                    val buttonText = update_reader_btn.text.toString()
                    ApiHelper.showProgressOnButton(update_reader_btn)
                    val userId = PrefsConfig.getLong("UserId")
                    val firstName = child_name_et.text.toString()
                    val lastName = ""
                    val age = getSelectedAge()
                    val grade = getSelectedGrade()
                    val excludedDays = getExcludeDaysString()
                    val level = getSelectedLevel()
                    val tags = "NA"
                    val userTimezone = 0L
                    val minutesPerDay = reading_goal_et.text.toString()
                    val comprehension = comprehension_sw.isChecked
                    val dailyReminder = daily_reminder_sw.isChecked
                    // The hour is sent only when the reminder switch is on, with "14:00 PM" as the
                    // default for an empty field; when the switch is off an empty string is sent.
                    val dailyReminderHour = if (daily_reminder_sw.isChecked) hour_reminder.text.toString().let { if(it.isEmpty()) "14:00 PM" else it }
                    else ""

                    // Arguments are positional, so their order must match the
                    // AddReaderRequestModel constructor.
                    val addReaderRequestModel = AddReaderRequestModel(
                        userId,
                        chid,
                        firstName,
                        lastName,
                        age,
                        grade,
                        excludedDays,
                        level,
                        tags,
                        userTimezone,
                        minutesPerDay,
                        comprehension,
                        dailyReminder,
                        dailyReminderHour,
                        null,
                        null,
                        readingMode,
                        null
                    )
                    // Updates the reader with id chid. A negative statuscode shows the server
                    // message, or a generic one if that is empty. Otherwise the status code is
                    // used as the reader id for the optional image upload.
                    APIHelperInitiator.addReaders(this, 0, object : RestApiCallback<BaseResponseModel?> {
                        override fun onResponse(response: BaseResponseModel?) {
                            ApiHelper.hideProgressOnButton(update_reader_btn, buttonText)
                            val responseId = response?.statuscode
                            if (responseId!! < 0) {
                                val errorMessage = if (response.message.isNullOrEmpty()) "Something went wrong. Please try again!" else response.message
                                Toast.makeText(this@EditReaderActivity, errorMessage, Toast.LENGTH_LONG).show()
                            } else {
                                // The reminder is scheduled from the values just sent, before the
                                // upload or the finish.
                                NotificationHelper.scheduleNotification(addReaderRequestModel, this@EditReaderActivity, true)
                                if (readersImage != null) {
                                    uploadReaderImage(responseId)
                                } else {
                                    finish()
                                }
                            }
                        }

                        override fun onFailure(throwable: Throwable?) {
                            ApiHelper.hideProgressOnButton(update_reader_btn, buttonText)
                            Toast.makeText(this@EditReaderActivity, throwable?.message, Toast.LENGTH_LONG).show()
                        }
                    }, chid, addReaderRequestModel)
                }
            }

            // Asks for confirmation first. On OK the reader's notification is cancelled using chid
            // converted to Int, which keeps only its low 32 bits. The removal result then arrives
            // through the successMessage or errorMessage observers.
            R.id.delete_reader_btn -> {
                val dialog = DeleteDialog(
                    this,
                    getString(R.string.delete_kid_journey),
                    getString(R.string.sure_to_proceed),
                    object : DeleteDialog.DeleteDialogListener {
                        override fun onOkClick() {
                            loading.visibility = View.VISIBLE
                            NotificationHelper.removeNotification(chid.toInt(), this@EditReaderActivity)
                            viewModel.removeReader(
                                this@EditReaderActivity,
                                PrefsConfig.getLong("UserId"),
                                chid
                            )
                        }

                        override fun onCancelClick() {
                        }
                    })
                dialog.show()
            }

            R.id.image_container_2 -> checkCameraPermission()
            R.id.time_container -> {
                val cal = Calendar.getInstance()
                val timeSetListener = TimePickerDialog.OnTimeSetListener { _, _, _ ->
                }
                TimePickerDialog(
                    this,
                    timeSetListener,
                    cal.get(Calendar.HOUR_OF_DAY),
                    cal.get(Calendar.MINUTE),
                    true
                ).show()
            }
        }
    }

    /**
     * Requests camera and storage write permission. If any permission is permanently denied, only
     * the settings dialog is shown. In every other case the picker opens, even when a permission
     * was just denied without being permanent.
     */
    private fun checkCameraPermission() {
        Dexter.withContext(this)
            .withPermissions(
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            .withListener(object : MultiplePermissionsListener {
                override fun onPermissionsChecked(report: MultiplePermissionsReport?) {
                    if (report != null && report.isAnyPermissionPermanentlyDenied) {
                        // Permission is denied permanently, navigate user to app settings
                        DialogsBuilder.showSettingsDialog(this@EditReaderActivity)
                        return
                    }
                    setImagePicker()
                }

                override fun onPermissionRationaleShouldBeShown(permissions: MutableList<PermissionRequest>?, token: PermissionToken?) {
                    // Dexter waits until the token is continued or cancelled, so the token is
                    // handed to the rationale dialog.
                    token?.let { showPermissionRationale(it) }
                }
            }).check()
    }

    // Show permission rationale dialog
    fun showPermissionRationale(token: PermissionToken) {
        AlertDialog.Builder(this)
            .setTitle(R.string.permission_rationale_title)
            .setMessage(R.string.permission_rationale_message_camera)
            .setNegativeButton(android.R.string.cancel) { dialog, _ ->
                dialog.dismiss()
                // Cancelling ends this permission request, and onPermissionsChecked then runs with
                // the current result.
                token.cancelPermissionRequest()
            }
            .setPositiveButton(android.R.string.ok) { dialog, _ ->
                dialog.dismiss()
                // Continuing shows the system permission prompt.
                token.continuePermissionRequest()
            }
            .setOnDismissListener { token.cancelPermissionRequest() }
            .show()
    }

    private fun setImagePicker() {
        // Single-image mode with ReturnMode.ALL returns right after one pick or capture, and the
        // result is handled in onActivityResult.
        ImagePicker.create(this)
            .returnMode(ReturnMode.ALL)
            .folderMode(true)
            .toolbarFolderTitle("Pick Reader Image") // Folder selection title
            .toolbarImageTitle("Tap to select") // Image selection title
            .toolbarArrowColor(Color.BLACK) // Toolbar arrow color
            .single() // Single image mode
            .imageDirectory("Camera") // Directory name for captured image
            .start()
    }

    /**
     * Only index 0 counts as a missing choice. The combined age-and-grade message takes priority
     * over the single ones, and level is checked after both. Parent confirmation is checked last,
     * and is skipped for school logins.
     */
    private fun areFormsValid2(): Boolean {
        val selectedAge = ageArray.indexOf(child_reader_age.text.toString())
        val selectedGrade = gradeArray.indexOf(child_reader_grade.text.toString())
        val selectedLevel = readerLevelArray.indexOf(child_reader_level.text.toString())
        if (selectedGrade == 0 && selectedAge == 0) {
            showErrorToast(R.string.error_age_and_grade_selection)
            return false
        }
        if (selectedAge == 0) {
            showErrorToast(R.string.error_age_selection)
            return false
        }
        if (selectedGrade == 0) {
            showErrorToast(R.string.error_grade_selection)
            return false
        }
        if (selectedLevel == 0) {
            showErrorToast(R.string.error_level_selection)
            return false
        }
        if (!confirmation_check_icon.isSelected && !isSchoolLogin) {
            showErrorToast(R.string.error_parent_confirmation)
            return false
        }
        return true
    }

    /**
     * Builds the inverse of handleExcludedDays: each unselected day adds its digit and a comma,
     * and the final comma is cut. For example, with only Saturday and Sunday unselected this gives
     * "6,7"; with every day selected it gives an empty string.
     */
    private fun getExcludeDaysString(): String {
        var result = ""
        if (!monday_checkbox.isSelected) {
            result += "1,"
        }
        if (!tuesday_checkbox.isSelected) {
            result += "2,"
        }
        if (!wednesday_checkbox.isSelected) {
            result += "3,"
        }
        if (!thursday_checkbox.isSelected) {
            result += "4,"
        }
        if (!friday_checkbox.isSelected) {
            result += "5,"
        }
        if (!saturday_checkbox.isSelected) {
            result += "6,"
        }
        if (!sunday_checkbox.isSelected) {
            result += "7,"
        }
        if (result.isNotEmpty()) {
            result = result.substring(0, result.length - 1)
        }
        return result
    }

    /**
     * Converts the grade label to the code sent to the server; for example "3" stays "3" and "Pre
     * Kindergarten" becomes "51".
     */
    private fun getSelectedGrade(): String {
        var selectedGrade = child_reader_grade.text.toString()
        // Handle special cases for grade selection
        when (selectedGrade) {
            "Kindergarten" -> selectedGrade = "0"
            "Pre Kindergarten" -> selectedGrade = "51"
            "10+" -> selectedGrade = "11"
        }
        return selectedGrade
    }

    /**
     * Every age label is sent as its own digits except "15+", which becomes "16".
     */
    private fun getSelectedAge(): String {
        var selectedAge = child_reader_age.text.toString()
        // Handle special case for age greater than 15
        if (selectedAge == "15+") selectedAge = "16"
        return selectedAge
    }

    /**
     * Converts the level label to its code; the "Select" label falls back to a level derived from
     * the grade.
     */
    private fun getSelectedLevel(): String {
        var selectedLevel = child_reader_level.text.toString()
        when (selectedLevel) {
            "Select" -> selectedLevel = handleGrade()
            "PreK" -> selectedLevel = "51"
            "K" -> selectedLevel = "0"
        }
        return selectedLevel
    }

    /**
     * Derives a level from the grade code. Codes 0 and 51 pass through. A numeric grade above 5
     * becomes the last level label "5", and lower grades drop by one. For example grade "3" gives
     * "2", "1" gives "0", and "11" gives "5".
     */
    private fun handleGrade(): String {
        val selectedGrade = getSelectedGrade()

        // Handle grade values
        var grade = selectedGrade
        if (grade != "0" && grade != "51") {
            if (grade.toInt() > 5) {
                grade = readerLevelArray.last()
                return grade
            } else {
                grade = (grade.toInt() - 1).toString()
            }
        }

        return grade
    }

    /**
     * Finds the age dropdown index for a stored age. Code 0 maps to index 0 and 16 maps to 14
     * ("15+"). Any other age is found by its text, so 7 gives index 5. Unknown or null ages give
     * 0.
     */
    private fun getAgeIndex(age: Int?): Int {
        var index = when (age) {
            0 -> 0
            16 -> 14
            else -> ageArray.indexOf(age.toString()).coerceAtLeast(0)
        }
        return index
    }

    /**
     * Maps grade codes back to dropdown indices: 0 gives 2 ("Kindergarten"), 51 gives 1 and 11
     * gives 13 ("10+"). Other grades are found by text, so 4 gives index 6, and anything not found
     * gives 0.
     */
    private fun getGradeIndex(grade: Int?): Int {
        var index = when (grade) {
            0 -> 2
            51 -> 1
            11 -> 13
            else -> {
                val index = gradeArray.indexOf(grade.toString())
                if (index < 0) {
                    0
                } else {
                    index
                }
            }
        }
        return index
    }

    /**
     * Returns -1 for a null or unlisted time; the caller then shows the raw stored text.
     */
    private fun getHourIndex(hour: String?): Int {
        val index = if (hour == null) -1 else hours.indexOf(hour)
        return index
    }

    /**
     * Code 0 gives index 2 ("K") and 51 gives index 1 ("PreK"). Levels of 8 or more are clamped to
     * the last index, 7. Other values are found by text, so 3 gives index 4. Values 6 and 7, null,
     * and anything else unlisted give index 0.
     */
    private fun getLevelIndex(level: Int?): Int {
        var index = 0
        when (level) {
            0 -> index = 2
            51 -> index = 1
            else -> {
                isLevelSet = true
                index = if (level != null && level >= readerLevelArray.size) {
                    readerLevelArray.size - 1
                } else {
                    val findIndex = readerLevelArray.indexOf(level.toString())
                    if (findIndex == -1) {
                        0
                    } else {
                        findIndex
                    }
                }
            }
        }
        return index
    }
    /**
     * Uploads readersImage for the given reader id. Both callbacks post to the UI thread before
     * touching the activity. A failure only shows a toast and leaves the screen open, although the
     * reader data was already saved.
     */
    private fun uploadReaderImage(chId: Long) {
        APIHelperInitiator.uploadReaderImage(this, 0, object : RestApiCallback<BaseResponseModel?> {
            override fun onResponse(response: BaseResponseModel?) {
                runOnUiThread {
                    finish()
                }
            }

            override fun onFailure(throwable: Throwable?) {
                runOnUiThread {
                    Toast.makeText(this@EditReaderActivity, throwable?.message, Toast.LENGTH_SHORT).show()
                }
            }
        }, readersImage, chId)
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only results that the image picker recognises as its own are processed here.
        if (ImagePicker.shouldHandle(requestCode, resultCode, data)) {
            val image = ImagePicker.getFirstImageOrNull(data)
            // Use coroutine to compress the image
            CoroutineScope(Dispatchers.IO).launch {
                val compressedPath = ImageUtils.compressImage(image.path)
                withContext(Dispatchers.Main) {
                    // The compressed file is what gets uploaded, while the preview below loads the
                    // original path.
                    readersImage = File(compressedPath)
                    // Glide refuses to start a load for a destroyed activity, so the preview is
                    // skipped if the screen closed during compression.
                    if (isDestroyed) return@withContext
                    Glide.with(this@EditReaderActivity)
                        .load(image.path)
                        .centerCrop()
                        .placeholder(R.drawable.profile_placeholder)
                        .transform(CircleCrop())
                        .into(profile_image)
                }
            }
        }
    }
}
