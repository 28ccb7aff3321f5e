package com.garreno.readability.ui.customviews

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/**
 * The text field of the add-reader steps and the forgot-password form.
 */
class CustomEditText(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs)
