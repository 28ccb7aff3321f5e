/*
 * Builds and immediately shows a reading-settings dialog with a speech-speed slider, a
 * comprehension switch, a font list and a text-size slider tied to an automatic-size switch.
 * Construction fills the controls from the arguments and stored preferences and then calls show().
 * Results come back only when the dialog is dismissed.
 */
package com.garreno.readability.ui.utils

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garreno.readability.R
import com.garreno.readability.infra.preferences.PrefsConfig
import com.garreno.readability.reading.settings.ReadingFontsAdapter
import com.google.android.material.slider.Slider
import com.google.android.material.switchmaterial.SwitchMaterial

class VttSettingsDialog(
    context: Context,
    playBackSpeed: Float,
    hasComprehension: Boolean,
    listener: SettingsDialogListener,
    dynamicSize: Float,
    isStoryTime: Boolean = false
) : Dialog(context) {

    /**
     * Called once on each dismissal; ttsSpeed is the speed slider value divided by 100, so 100
     * gives 1.0, and isReadingChecked is always true.
     */
    interface SettingsDialogListener {
        fun onOkClick(
            isReadingChecked: Boolean,
            isComprehensionChecked: Boolean,
            ttsSpeed: Float,
            textSize: Float
        )
    }

    /**
     * Set only after initDialog has shown the dialog; it is read only in the dismiss callback,
     * which Android delivers later through a message.
     */
    private lateinit var listener: SettingsDialogListener
    /**
     * Its selected font name is written to preferences on dismissal.
     */
    private val adapter = ReadingFontsAdapter(0L)

    init {
        initDialog(playBackSpeed, hasComprehension, dynamicSize, isStoryTime)
        this.listener = listener
    }

    private fun initDialog(
        playBackSpeed: Float,
        hasComprehensionEnabled: Boolean,
        dynamicTextSize: Float,
        isStoryTimeBook: Boolean
    ) {

        val customView = View.inflate(context, R.layout.dialog_reading_speed, null)
        // Uses the stored size unless the stored automaticSize flag is on, in which case
        // dynamicTextSize replaces it.
        var sizeToUse =  PrefsConfig.getInt("textSize").toFloat()
        val isDynamic = PrefsConfig.getBoolean("automaticSize")
        customView.findViewById<RecyclerView>(R.id.fonts_list).layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        customView.findViewById<RecyclerView>(R.id.fonts_list).adapter = adapter
        sizeToUse = if (isDynamic) dynamicTextSize else sizeToUse

        // Story-time books narrow the speed range to 50–125, which is 0.5 to 1.25 after the
        // division by 100; playBackSpeed must lie inside whichever range applies.
        if(isStoryTimeBook) {
            customView.findViewById<Slider>(R.id.seek_bar_tts_speed).valueFrom = 50f
            customView.findViewById<Slider>(R.id.seek_bar_tts_speed).valueTo = 125f
        }

        customView.findViewById<Slider>(R.id.seek_bar_tts_speed).value = playBackSpeed
        customView.findViewById<SwitchMaterial>(R.id.comprehension_sw).isChecked = hasComprehensionEnabled
        customView.findViewById<SwitchMaterial>(R.id.automatic_size_sw).isChecked = isDynamic
        // The step of 2 from 20 allows only even sizes up to 34. Sizes are rounded to an even
        // value and kept within that range.
        customView.findViewById<Slider>(R.id.seek_bar_text_size).stepSize = 2f
        customView.findViewById<Slider>(R.id.seek_bar_text_size).valueFrom = 20f
        // Example: 25 gives round(12.5) = 13, times 2 is 26; 41 becomes 42 and is clamped to 34.
        customView.findViewById<Slider>(R.id.seek_bar_text_size).value = toSliderSize(sizeToUse)
        customView.findViewById<Slider>(R.id.seek_bar_text_size).valueTo = 34f
        // Turning automatic sizing on moves the slider to the dynamic size, kept within its range.
        customView.findViewById<SwitchMaterial>(R.id.automatic_size_sw).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) customView.findViewById<Slider>(R.id.seek_bar_text_size).value = toSliderSize(dynamicTextSize)
        }

        customView.findViewById<TextView>(R.id.example_text).setTextSize(
            TypedValue.COMPLEX_UNIT_SP, customView.findViewById<Slider>(R.id.seek_bar_text_size).value)
        customView.findViewById<Slider>(R.id.seek_bar_text_size).addOnChangeListener {
            slider, value, fromUser ->
            customView.findViewById<TextView>(R.id.example_text).setTextSize(TypedValue.COMPLEX_UNIT_SP, value)
            // Leaving the switch on at exactly the rounded dynamic size matters, because turning
            // the switch on moves the slider here and fires this listener too.
            if(value == toSliderSize(dynamicTextSize)) return@addOnChangeListener
            customView.findViewById<SwitchMaterial>(R.id.automatic_size_sw).isChecked = false
        }

        setContentView(customView)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        this.setCancelable(true)
        // Every dismissal, including a cancel, reports the values; the text size is passed to the
        // listener but not stored here.
        setOnDismissListener {
            PrefsConfig.setString("selected_font", adapter.getSelectedFontName())
            PrefsConfig.setBoolean("automaticSize", findViewById<SwitchMaterial>(R.id.automatic_size_sw).isChecked)
            listener.onOkClick(
                true,
                findViewById<SwitchMaterial>(R.id.comprehension_sw).isChecked,
                findViewById<Slider>(R.id.seek_bar_tts_speed).value / 100f,
                findViewById<Slider>(R.id.seek_bar_text_size).value,
            )
        }
        this.show()
    }

    /**
     * Math.round rounds halves up, so the result is always an even step between 20 and 34.
     */
    private fun toSliderSize(size: Float): Float =
        (Math.round(size / 2f) * 2f).coerceIn(20f, 34f)
}
