/*
 * Settings screen for a reading session that collects font, background colour, text size, speech
 * speed, audio timeout, screen brightness, comprehension and pronunciation strictness for one
 * reader. onCreate reads the reader and current values from the launching intent, and reads
 * per-reader preferences whose keys end in readerId. It then fills the views, with
 * handleBeginnerMode running before initDialog attaches the listeners. Brightness is written
 * straight to system settings while the slider moves. Everything else is saved only in onDismiss,
 * which writes preferences, stores the reader in the database and returns a result intent to
 * ReadingActivity.
 */
package com.garreno.readability.reading.settings

import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garreno.readability.R
import com.garreno.readability.core.data.models.datamodels.Reader
import com.garreno.readability.infra.preferences.PrefsConfig
import com.garreno.readability.infra.repository.ReaderRepository
import com.garreno.readability.reading.ReadingActivity
import com.garreno.readability.tracking.ReadingConfig
import com.garreno.readability.ui.customviews.CustomTopBar
import com.garreno.readability.ui.dialogs.InfoTextDialog
import com.garreno.readability.ui.utils.ViewUtils
import com.garreno.readability.utils.GopUtils
import com.google.android.material.slider.Slider
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.firebase.analytics.FirebaseAnalytics
import java.io.Serializable
import kotlin.math.roundToInt

class ReadingSettingsActivity : AppCompatActivity() {
    private lateinit var cResolver : ContentResolver
    /**
     * Snapshot of the colour and font names at open time; onDismiss compares them with the
     * adapters' current selection to decide whether to flag settingsChanged.
     */
    private lateinit var previousBackgroundColor : String
    private lateinit var previousFont : String
    private var reader: Reader? = null
    /**
     * Used in place of the stored size only when automatic sizing is on; replaced by the intent's
     * font_size extra in onCreate.
     */
    private var dynamicSize  = 20f
    private var isEpub: Boolean = false
    /**
     * Read once when the activity is constructed; when null, the gop section is hidden and
     * onDismiss always stores a strictness of 0.
     */
    private val readingConfig =PrefsConfig.getObject("reading_config") as ReadingConfig?
    private var readerId: Long = 0L
    /**
     * Zero means strictness is off; onCreate sets it from the reader, falling back to 0.
     */
    private var accuracy: Int? = 0
    private var hasComprehension: Boolean = false
    private var isStoryTime: Boolean = false
    private var isBeginner: Boolean = false
    private lateinit var fontAdapter: ReadingFontsAdapter
    private lateinit var colorAdapter: ReadingColorsAdapter
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reading_settings)
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        findViewById<CustomTopBar>(R.id.top_bar).setTransparentBackground()
        findViewById<CustomTopBar>(R.id.top_bar).findViewById<ImageView>(R.id.back_button).setOnClickListener { onDismiss() }
        handleBookType()
        // Font size and reader must be read before handleBeginnerMode and initDialog, which depend
        // on both.
        dynamicSize = intent.getFloatExtra("font_size", 20f)
        reader = intent.getSerializableExtra("reader") as Reader?
        hasComprehension = reader?.comprehension == true
        // speaking mode 2 is story time, 0 is beginner
        isStoryTime = reader?.speakingmode == 2
        // 0 when no reader was passed; this id suffixes every preference key read and written
        // here, so settings stay separate per reader.
        readerId = reader?.chid ?: 0L
        // aiStrictness is held as a string and parsed here, so a non-numeric value throws
        // NumberFormatException.
        accuracy = reader?.aiStrictness?.toInt() ?: 0
        isBeginner = reader?.speakingmode == 0
        findViewById<ImageView>(R.id.reading_speed_info_icon).setOnClickListener {
            InfoTextDialog(this, getString(R.string.reading_speed_info_text)).show()
        }
        findViewById<ImageView>(R.id.help_time_info_icon).setOnClickListener {
            InfoTextDialog(this, getString(R.string.wait_time_info_text)).show()
        }

        val currentAudioTimeout = PrefsConfig.getAudioTimeoutValue(readerId.toInt())
        // Timeouts of 6000 or less leave the slider at its layout default, so the stored value is
        // shown only when above that threshold.
        if (currentAudioTimeout > 6000) {
            findViewById<Slider>(R.id.seek_bar_audio_timeout).value = currentAudioTimeout.toFloat()
        }
        previousBackgroundColor = PrefsConfig.getString("selected_color$readerId")
        if (previousBackgroundColor.isEmpty()) previousBackgroundColor = ReadingColors.WHITE.text
        previousFont = PrefsConfig.getString("selected_font$readerId")
        if (previousFont.isEmpty()) previousFont = ReadingFonts.REGULAR.text
        if (readingConfig == null) ViewUtils.setViewsVisibility(View.GONE, findViewById<LinearLayout>(R.id.gop_container), findViewById(R.id.gop_divider))

        // Runs before initDialog attaches the accuracy switch listener, so setting isChecked here
        // does not reset the accuracy slider to 0.
        handleBeginnerMode(isBeginner)

        fontAdapter = ReadingFontsAdapter(readerId)
        colorAdapter = ReadingColorsAdapter(readerId)
        // The content resolver must be set before initDialog, because initDialog calls
        // getBrightness, which reads through it.
        cResolver =applicationContext.contentResolver
        initDialog(intent.getFloatExtra("playback_speed", 75f))
        // Each font pick restyles the three sample texts at once, so the preview matches the
        // choice before anything is saved.
        fontAdapter.setListener(object : ReadingFontsAdapter.OnFontChangedListener {
            override fun onFontChanged(font: ReadingFonts) {
                val fontResource = ResourcesCompat.getFont(this@ReadingSettingsActivity, font.fontRes)
                findViewById<TextView>(R.id.example_text).typeface = fontResource
                findViewById<TextView>(R.id.text_size_big_sample).typeface = fontResource
                findViewById<TextView>(R.id.text_size_small_sample).typeface = fontResource
            }
        })
    }

    private fun handleBookType() {
        isEpub = intent.getBooleanExtra("isEpubBook",false)
        // Font size control is hidden for EPUB books, but the text size slider value is still
        // returned in onDismiss.
        if (isEpub) findViewById<LinearLayout>(R.id.font_size_container).visibility = View.GONE
    }

    private fun initDialog(playBackSpeed: Float) {
        var textSize = PrefsConfig.getInt("textSize$readerId").toFloat()
        val isAutomaticTextSize = PrefsConfig.getBoolean("automaticSize$readerId")
        findViewById<RecyclerView>(R.id.fonts_list).layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        findViewById<RecyclerView>(R.id.fonts_list).adapter = fontAdapter
        findViewById<RecyclerView>(R.id.background_colors).layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        findViewById<RecyclerView>(R.id.background_colors).adapter = colorAdapter
        // With automatic sizing on, the size from the intent overrides the stored one.
        if (isAutomaticTextSize) textSize = dynamicSize
        // Story time widens the speed range to 50–125. The range is set before the value so that
        // speeds outside the layout's default range are accepted.
        if (isStoryTime) {
            findViewById<View>(R.id.speed_slider).findViewById<Slider>(R.id.seek_bar_tts_speed).valueFrom = 50F
            findViewById<View>(R.id.speed_slider).findViewById<Slider>(R.id.seek_bar_tts_speed).valueTo = 125F
        }
        findViewById<View>(R.id.speed_slider).findViewById<Slider>(R.id.seek_bar_tts_speed).value = playBackSpeed
        findViewById<SwitchMaterial>(R.id.comprehension_sw).isChecked = hasComprehension
        findViewById<Slider>(R.id.seek_bar_text_size).stepSize = 2f
        findViewById<Slider>(R.id.seek_bar_text_size).valueFrom = 20f
        // Sizes below 20 are raised to 20. For example, a stored 16 shows as 20, and 24 stays 24
        // on the 2-step scale.
        findViewById<Slider>(R.id.seek_bar_text_size).value = if (textSize<20f) 20f else textSize
        findViewById<Slider>(R.id.seek_bar_text_size).valueTo = 34f
        findViewById<SwitchMaterial>(R.id.accuracy_sw).setOnCheckedChangeListener { _, isChecked ->
            findViewById<LinearLayout>(R.id.accuracy_slider_container).visibility = if (isChecked) View.VISIBLE else View.GONE
            // Turning strictness on starts the slider at index 0.
            if (isChecked) {
                findViewById<Slider>(R.id.slider_accuracy).value = 0f
                // Posted so the scroll runs after the newly visible slider container has been laid
                // out, which brings it into view at the bottom.
                findViewById<ScrollView>(R.id.reading_settings_scroll_view).post {
                    findViewById<ScrollView>(R.id.reading_settings_scroll_view).smoothScrollTo(0, findViewById<ScrollView>(R.id.reading_settings_scroll_view).height)
                }
            }
        }

        findViewById<TextView>(R.id.example_text).setTextSize(TypedValue.COMPLEX_UNIT_SP, findViewById<Slider>(R.id.seek_bar_text_size).value)

        findViewById<View>(R.id.brightness_slider).findViewById<Slider>(R.id.seek_bar_brightness).value = getBrightness()
        findViewById<View>(R.id.brightness_slider).findViewById<Slider>(R.id.seek_bar_brightness)
            .addOnChangeListener { _, value, _ ->
                setBrightness(value.toInt())
            }
        // Logs an analytics event on each change of the accuracy slider, with no parameters.
        findViewById<Slider>(R.id.slider_accuracy).addOnChangeListener { _, _, _ ->
            firebaseAnalytics.logEvent("AIStrictness_changed",null)
        }
        // Asks for the write-settings permission when the brightness slider is released without it
        findViewById<View>(R.id.brightness_slider).findViewById<Slider>(R.id.seek_bar_brightness).setOnTouchListener { _, event ->
            if (event?.action == MotionEvent.ACTION_UP) {
                // Without write-settings permission, releasing the slider opens the system page
                // for this package; setBrightness ignores moves until permission is granted.
                if (!Settings.System.canWrite(this)) {
                    val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
                    intent.data = Uri.parse("package:$packageName")
                    startActivity(intent)
                }
            }
            // Returning false lets the slider still handle the touch itself.
            false
        }

        findViewById<Slider>(R.id.seek_bar_text_size).addOnChangeListener { _, value, _ ->
            findViewById<TextView>(R.id.example_text).setTextSize(TypedValue.COMPLEX_UNIT_SP, value)
        }

    }

    private fun handleBeginnerMode(isBeginner: Boolean) {
        if (isBeginner) {
            // A beginner with strictness off keeps the switch unchecked, and the switch stays
            // clickable.
            if (accuracy == null || accuracy == 0) return setDataToViews(true)
            findViewById<SwitchMaterial>(R.id.accuracy_sw).isChecked = !(accuracy != null && accuracy == 0)
            findViewById<LinearLayout>(R.id.accuracy_slider_container).visibility = if (accuracy != null && accuracy == 0
            ) {
                View.GONE
            } else {
                View.VISIBLE
            }
            // GopUtils turns the stored strictness into a slider position based on readingConfig.
            findViewById<Slider>(R.id.slider_accuracy).value = GopUtils.getSliderValue(readingConfig, accuracy)
        }else findViewById<SwitchMaterial>(R.id.accuracy_sw).isChecked = false
        setDataToViews(isBeginner)
    }

    private fun setDataToViews(isBeginner: Boolean) {
        findViewById<TextView>(R.id.accuracy_subtitle).text =
            if (isBeginner) getString(R.string.pronunciation_subtitle_text)
            else getString(R.string.pronunciation_subtitle_text_beginner_warning)
        // Only beginner mode lets the user toggle strictness.
        findViewById<SwitchMaterial>(R.id.accuracy_sw).isClickable = isBeginner
        findViewById<LinearLayout>(R.id.accuracy_slider_container).visibility =
            if (accuracy == null || (accuracy != null && accuracy == 0)) View.GONE else View.VISIBLE
    }

    override fun onBackPressed() {
        onDismiss()
    }

    /**
     * Shared by the top-bar back button and the system back press, so leaving by either path saves
     * and returns the same result.
     */
    private fun onDismiss() {
        PrefsConfig.setString("selected_font$readerId", fontAdapter.getSelectedFontName())
        PrefsConfig.setString("selected_color$readerId", colorAdapter.getSelectedColorName())
        // Automatic sizing is cleared on every exit, so the next open uses the stored size rather
        // than the intent's size.
        PrefsConfig.setBoolean("automaticSize$readerId", false)
        PrefsConfig.setInt("audio_timeout$readerId", findViewById<Slider>(R.id.seek_bar_audio_timeout).value.roundToInt())

        val aiStrictness = if (findViewById<SwitchMaterial>(R.id.accuracy_sw).isChecked)
            // The slider value is used as an index into aiStrictnessValues; for example, slider 2
            // stores aiStrictnessValues[2]. A missing config gives 0.
            readingConfig?.aiStrictnessValues?.get(findViewById<Slider>(R.id.slider_accuracy).value.toInt()) ?: 0
        else 0
        // Zero is stored on the reader as null, which is how strictness off is kept.
        reader?.aiStrictness = if (aiStrictness != 0) aiStrictness.toString() else null
        reader?.comprehension = findViewById<SwitchMaterial>(R.id.comprehension_sw).isChecked
        // Requires the reader extra to have been passed; if it was not, the non-null assertion
        // throws NullPointerException.
        ReaderRepository.setReaderToDatabase(reader!!, this)
        val returnIntent = Intent(this, ReadingActivity::class.java)
        // The slider works in percent and the caller receives a fraction; for example, 75 becomes
        // 0.75.
        returnIntent.putExtra(
            "playback_speed",
            findViewById<View>(R.id.speed_slider).findViewById<Slider>(R.id.seek_bar_tts_speed).value / 100
        )
        returnIntent.putExtra("font_size", findViewById<Slider>(R.id.seek_bar_text_size).value)
        returnIntent.putExtra("reader", reader as Serializable?)
        // Only font or colour changes set this flag; size and speed changes travel in their own
        // extras.
        if (previousBackgroundColor != colorAdapter.getSelectedColorName() ||
            previousFont != fontAdapter.getSelectedFontName()) {
            returnIntent.putExtra("settingsChanged", true)
        }
        setResult(RESULT_OK, returnIntent)
        finish()

    }

    private fun setBrightness(brightness: Int) {
        // Below Android M no permission check is made here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) return
        }

        // Automatic brightness is switched to manual first, because a manual level has no lasting
        // effect while automatic mode is on.
        if (Settings.System.getInt(cResolver, Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
        {
            Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
            Toast.makeText(this,"The auto brightness is disabled",Toast.LENGTH_LONG).show()
        }
        Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS, brightness)
    }

    private fun getBrightness(): Float {
        // Returns 0 without write permission, so the slider then starts at 0 instead of the real
        // level.
        if (!Settings.System.canWrite(this)) return 0f
        return Settings.System.getInt(cResolver, Settings.System.SCREEN_BRIGHTNESS).toFloat()
    }
}
