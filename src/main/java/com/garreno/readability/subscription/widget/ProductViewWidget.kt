/*
 * Renders one subscription plan as a tappable card. The constructor reads a text color from the
 * widget's styled attributes, inflates the card layout into itself, strikes through the full-price
 * label and applies the color. setProductInfo then fills the labels from a PlanModelInfo and hides
 * the parts whose values are zero. A tap on the container reaches the listener and marks the card
 * selected only after a plan has been set. The widget never clears its own selection, so
 * setProductSelection(false) has to come from outside.
 */
package com.garreno.readability.subscription.widget

import android.content.Context
import android.graphics.Paint
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.garreno.readability.R
import com.garreno.readability.subscription.model.PlanModelInfo

class ProductViewWidget(context: Context?, attrs: AttributeSet?) : RelativeLayout(context, attrs) {

    var planModelInfo: PlanModelInfo? = null

    var listener: ProductClickListener? = null

    var textColor: Int? = null

    init {
        // The TypedArray returned here is recycled at the end of init, so every attribute read has
        // to happen before that call.
        val style = getContext().obtainStyledAttributes(attrs, R.styleable.ProductViewWidget)
        // Index 0 is the first attribute of the styleable. When it is absent the color falls back
        // to black, so textColor is never null after this line and setTextColor always applies it.
        textColor = style.getColor(0, resources.getColor(R.color.black))
        // Every findViewById below looks up a child of this inflated layout, so the inflation has
        // to come first.
        inflate(context, R.layout.view_subscription_product, this)
        // ORs the strike-through flag into the existing paint flags instead of replacing them.
        findViewById<TextView>(R.id.product_full_price).paintFlags = findViewById<TextView>(R.id.product_full_price).paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        setTextColor()
        findViewById<LinearLayout>(R.id.product_container).setOnClickListener {
            // Taps before setProductInfo do nothing, because planModelInfo is still null.
            planModelInfo?.let {
                listener?.onProductClick(it)
                setProductSelection(true)
            }
        }
        style.recycle()
    }

    fun setProductSelection(selected : Boolean) {
        findViewById<LinearLayout>(R.id.product_container).isSelected = selected
    }

    fun setProductInfo(modelInfo : PlanModelInfo) {
        planModelInfo = modelInfo
        // A zero discount hides the sale badge but keeps its space; for example, 20 shows "SAVE
        // 20%".
        if (modelInfo.discountpercent == 0) {
            findViewById<RelativeLayout>(R.id.product_sale_container).visibility = INVISIBLE
        } else {
            findViewById<TextView>(R.id.product_sale_text).text = "SAVE ${modelInfo.discountpercent}%"
        }
        // The title and the period suffix use the same null test, so they always change together.
        findViewById<TextView>(R.id.product_title).text = if (modelInfo.annualplan == null) "Annual" else "Monthly"
        findViewById<TextView>(R.id.payment_period).text = if (modelInfo.annualplan == null) "/ yr." else "/ mo."
        // A zero strike price hides the label; for example, 59.99f shows "$59.99" through Float's
        // toString.
        if (modelInfo.strikeannualprice == 0f) {
            findViewById<TextView>(R.id.product_full_price).visibility = INVISIBLE
        } else {
            findViewById<TextView>(R.id.product_full_price).text = "$${modelInfo.strikeannualprice}"
        }
        // The price string is shown exactly as the model supplies it, with no formatting.
        findViewById<TextView>(R.id.product_current_price).text = modelInfo.price
        // A zero monthly price hides the label; for example, 4.99f shows "($4.99/mo)".
        if (modelInfo.discountedpricemonthly == 0f) {
            findViewById<TextView>(R.id.product_price_monthly).visibility = INVISIBLE
        } else {
            findViewById<TextView>(R.id.product_price_monthly).text = "($${modelInfo.discountedpricemonthly}/mo)"
        }
    }

    /**
     * Called once from init. It sets the transparent selector background on the container and
     * gives the price and title labels the configured color.
     */
    private fun setTextColor() {
        textColor?.let {
            findViewById<LinearLayout>(R.id.product_container).setBackgroundResource(R.drawable.bg_product_selector_transparent)
            findViewById<TextView>(R.id.product_full_price).setTextColor(it)
            findViewById<TextView>(R.id.product_price_monthly).setTextColor(it)
            findViewById<TextView>(R.id.product_current_price).setTextColor(it)
            findViewById<TextView>(R.id.product_title).setTextColor(it)
            findViewById<TextView>(R.id.product_full_price).setTextColor(it)
            findViewById<TextView>(R.id.payment_period).setTextColor(it)
        }
    }


    fun setProductListener(productClickListener: ProductClickListener) {
        listener = productClickListener
    }

    interface ProductClickListener {
        fun onProductClick(modelInfo: PlanModelInfo)
    }
}
