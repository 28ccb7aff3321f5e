/*
 * Edits one reader's reading settings: it takes a Reader passed as the "reader" intent extra,
 * shows its playback speed, comprehension flag, speaking mode and pronunciation-strictness state,
 * and writes the edited values back when the user leaves. onCreate wires the listeners and then
 * calls setUIData, which fills the controls and applies the stored speaking mode last through
 * handleModeClick, so the mode rules override the strictness controls it has just set. The
 * accuracy field holds the working strictness, with 0 meaning off. Saving happens only in
 * onBackPressed, which stores the reader through ReaderRepository and the rounded speed in
 * PrefsConfig.
 */
package com.garreno.readability.settings

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.garreno.readability.R
import com.garreno.readability.core.data.models.datamodels.Reader
import com.garreno.readability.infra.preferences.PrefsConfig
import com.garreno.readability.infra.repository.ReaderRepository
import com.garreno.readability.tracking.ReadingConfig
import com.garreno.readability.tracking.TrackingHelper
import com.garreno.readability.ui.customviews.CustomTopBar
import com.garreno.readability.ui.utils.SpeechUtils
import com.garreno.readability.utils.GopUtils
import com.google.android.material.slider.Slider
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.firebase.analytics.FirebaseAnalytics

class ParentReadingSettingsActivity : AppCompatActivity() {
    private lateinit var reader: Reader
    /**
     * Read once when the activity object is built; when null, the strictness section is hidden and
     * saving always writes no strictness.
     */
    private val readingConfig = PrefsConfig.getObject("reading_config") as ReadingConfig?
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    private var accuracy: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_reading)
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        // Cast without a null check, so the activity must be started with a Reader under the
        // "reader" key.
        reader = intent.getSerializableExtra("reader") as Reader
        // A missing strictness counts as 0, which shows the accuracy switch as off.
        accuracy = reader.aiStrictness?.toInt() ?: 0

        TrackingHelper.trackEvent("parent_mode_reader_setting_change", reader.fullName)

        if (readingConfig == null) {
            findViewById<LinearLayout>(R.id.gop_parent_container).visibility = View.GONE
        }

        findViewById<CustomTopBar>(R.id.top_bar).setTitle("Reading Settings")
        findViewById<CustomTopBar>(R.id.top_bar).findViewById<ImageView>(R.id.back_button)
            .setOnClickListener {
                onBackPressed()
            }

        findViewById<Slider>(R.id.slider_accuracy_parent).addOnChangeListener { slider, value, fromUser ->
            firebaseAnalytics.logEvent("AIStrictness_changed", null)
        }
        // Toggling only shows or hides the slider in beginner mode; in the other modes
        // handleBeginnerMode makes the switch unclickable.
        findViewById<SwitchMaterial>(R.id.accuracy_sw).setOnCheckedChangeListener { buttonView, isChecked ->
            // Check if beginners mode is on
            if (findViewById<ImageView>(R.id.beginner_mode_checkbox).isSelected) {
                findViewById<LinearLayout>(R.id.slider_container).visibility =
                    if (isChecked) View.VISIBLE else View.GONE
            }
        }

        // Comprehension beginner starts selected; handleClick then keeps exactly one of the two
        // comprehension boxes selected, and tapping the one already selected does nothing.
        findViewById<ImageView>(R.id.comprehension_beginner_mode_checkbox).isSelected = true
        findViewById<ImageView>(R.id.comprehension_beginner_mode_checkbox).setOnClickListener {
            handleClick(true)
        }
        findViewById<ImageView>(R.id.comprehension_advanced_mode_checkbox).setOnClickListener {
            handleClick(false)
        }

        findViewById<ImageView>(R.id.beginner_mode_checkbox).setOnClickListener {
            handleModeClick(true)
        }
        findViewById<ImageView>(R.id.advanced_mode_checkbox).setOnClickListener {
            handleModeClick(false)
        }
        // Story time passes null, which follows the same strictness rules as advanced but selects
        // its own box.
        findViewById<ImageView>(R.id.story_time_checkbox).setOnClickListener {
            handleModeClick(null)
        }

        setUIData(reader)
    }

    private fun handleModeClick(isBeginnerMode: Boolean?) {
        // Handle the beginner mode value (e.g., update local variables or call functions)
        handleBeginnerMode(isBeginnerMode ?: false)
        // Update the mode checkbox states
        if (isBeginnerMode == null) {
            findViewById<ImageView>(R.id.story_time_checkbox).isSelected = true
            findViewById<ImageView>(R.id.advanced_mode_checkbox).isSelected = false
            findViewById<ImageView>(R.id.beginner_mode_checkbox).isSelected = false
        } else {
            findViewById<ImageView>(R.id.advanced_mode_checkbox).isSelected = !isBeginnerMode
            findViewById<ImageView>(R.id.beginner_mode_checkbox).isSelected = isBeginnerMode
            findViewById<ImageView>(R.id.story_time_checkbox).isSelected = false
        }
    }

    /**
     * Beginner mode restores the switch and slider from accuracy; any other mode forces the switch
     * off, clears accuracy to 0 and locks the switch, so returning to beginner mode later shows
     * strictness as off.
     */
    private fun handleBeginnerMode(isBeginner: Boolean) {
        if (isBeginner) {
            findViewById<SwitchMaterial>(R.id.accuracy_sw).isChecked = accuracy != 0
            findViewById<LinearLayout>(R.id.slider_container).visibility =
                if (accuracy != 0) View.VISIBLE else View.GONE
        } else {
            findViewById<SwitchMaterial>(R.id.accuracy_sw).isChecked = false
            accuracy = 0
            findViewById<LinearLayout>(R.id.slider_container).visibility = View.GONE
        }
        findViewById<TextView>(R.id.accuracy_subtitle).text =
            if (isBeginner) getString(R.string.pronunciation_subtitle_text) else getString(
                R.string.pronunciation_subtitle_text_beginner_warning
            )
        findViewById<SwitchMaterial>(R.id.accuracy_sw).isClickable = isBeginner
    }

    private fun setUIData(reader: Reader) {
        // Initialize the TTS speed
        val ttsSpeed = SpeechUtils.getPlaybackSpeed(reader.readingmode!!, reader.chid!!)

        // Reading mode 2 narrows the speed range to 50–125 before the value is assigned, because a
        // Slider value must lie inside its range.
        if (reader.readingmode == 2) {
            findViewById<Slider>(R.id.seek_bar_tts_speed).valueFrom = 50f
            findViewById<Slider>(R.id.seek_bar_tts_speed).valueTo = 125f
        }
        // The speed is held as a factor, so 0.75 shows as 75.
        findViewById<Slider>(R.id.seek_bar_tts_speed).value = ttsSpeed * 100

        // Initialize the comprehension switch
        findViewById<SwitchMaterial>(R.id.comprehension_sw).isChecked =
            reader.comprehension == true

        findViewById<SwitchMaterial>(R.id.accuracy_sw).isChecked = accuracy != 0
        findViewById<LinearLayout>(R.id.slider_container).visibility =
            if (accuracy != 0) View.VISIBLE else View.GONE

        // Set the initial value of the slider
        findViewById<Slider>(R.id.slider_accuracy_parent).value =
            GopUtils.getSliderValue(readingConfig, accuracy)
        // Initialize the beginner mode switch

        handleModeClick(
            when (reader.speakingmode) {
                // Speaking mode 2 is story time, 0 is beginner and any other value is advanced;
                // saveDataToReader maps back the same way, so an unknown mode is saved as 1.
                2 -> null
                0 -> true
                else -> false
            }

        )
    }

    /**
     * isEndCheckbox true means the beginner comprehension box was tapped, false the advanced one.
     */
    private fun handleClick(isEndCheckbox: Boolean) {
        if (isEndCheckbox) {
            if (findViewById<ImageView>(R.id.comprehension_advanced_mode_checkbox).isSelected) {
                findViewById<ImageView>(R.id.comprehension_beginner_mode_checkbox).isSelected = true
                findViewById<ImageView>(R.id.comprehension_advanced_mode_checkbox).isSelected = false
            }
        } else {
            if (findViewById<ImageView>(R.id.comprehension_beginner_mode_checkbox).isSelected) {
                findViewById<ImageView>(R.id.comprehension_advanced_mode_checkbox).isSelected = true
                findViewById<ImageView>(R.id.comprehension_beginner_mode_checkbox).isSelected = false
            }
        }
    }

    /**
     * The top bar back button also routes here, so both ways out save before the activity closes.
     */
    override fun onBackPressed() {
        saveDataToReader()
        super.onBackPressed()
    }

    private fun saveDataToReader() {
        // Save the comprehension switch state
        reader.comprehension = findViewById<SwitchMaterial>(R.id.comprehension_sw).isChecked

        // Save the beginner mode switch state
        val mode = when {
            findViewById<ImageView>(R.id.story_time_checkbox).isSelected -> 2
            findViewById<ImageView>(R.id.beginner_mode_checkbox).isSelected -> 0
            else -> 1
        }
        reader.speakingmode = mode

        // The key is per chid. The slider value is rounded down to a multiple of 5 and scaled to a
        // factor: 87 becomes 87 - 2 = 85, stored as 0.85.
        PrefsConfig.setObject(
            "ttsPlaybackSpeed${reader.chid}",
            (findViewById<Slider>(R.id.seek_bar_tts_speed).value - (findViewById<Slider>(R.id.seek_bar_tts_speed).value % 5)) / 100f
        )

        val aiStrictnessToWrite: Any? =
            if (findViewById<SwitchMaterial>(R.id.accuracy_sw).isChecked && readingConfig != null) {
                // The slider position is used as an index into aiStrictnessValues, so the slider
                // range has to stay within that list's size.
                readingConfig.aiStrictnessValues[findViewById<Slider>(R.id.slider_accuracy_parent).value.toInt()]
            } else {
                0
            }
        // The fallback 0, or any looked-up value equal to Int 0, is stored as null, which reloads
        // as accuracy 0; anything else is stored in its string form.
        reader.aiStrictness = if (aiStrictnessToWrite == 0) null else aiStrictnessToWrite.toString()

        // The reader is persisted only here, after every in-memory field above has been updated.
        ReaderRepository.setReaderToDatabase(reader, this)
    }
}
