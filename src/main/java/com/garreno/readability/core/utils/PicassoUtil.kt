/*
 * Loads remote images into ImageViews with Glide and falls back to a placeholder when the URL is
 * null or empty or the load fails. Placeholders are either a drawable resource or a bitmap that
 * ViewUtils builds from a name. Both populateUrlImage entry points take an optional NewLoader and
 * hide it when Glide reports success or failure, or at once when there is no URL; the other two
 * internal overloads take no loader.
 */
package com.garreno.readability.core.utils

import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.garreno.readability.R
import com.garreno.readability.ui.customviews.NewLoader
import com.garreno.readability.ui.utils.ViewUtils

object PicassoUtil {
    /**
     * Passes all four arguments to the private overload, the only one that also takes a loader.
     */
    internal fun populateUrlImage(
        imageUrl: String?,
        placeholder: Int = R.drawable.ic_logo_no_bg,
        imageView: ImageView,
        loadingView: NewLoader? = null
    ) {
        populateUrlImageWithGlide(imageUrl, placeholder, imageView, loadingView)
    }

    /**
     * Name has no default and follows defaulted loadingView, so callers omitting the loader must
     * pass name as a named argument.
     */
    internal fun populateUrlImage(
        imageUrl: String?,
        imageView: ImageView,
        loadingView: NewLoader? = null,
        name: String
    ) {
        // Built before the URL check because both branches show it.
        val image = ViewUtils.createPlaceholderImage(name, imageView.context)
        if (imageUrl.isNullOrEmpty().not()) {
            // Same bitmap wrapped as a Drawable, used as placeholder and as error image.
            val placeHolderDrawable = BitmapDrawable(imageView.context.resources, image)
            val requestOptions = RequestOptions()
                .centerCrop()
                .placeholder(placeHolderDrawable)
                .error(placeHolderDrawable)

            Glide.with(imageView.context)
                .load(imageUrl)
                .apply(requestOptions)
                .listener(object : RequestListener<Drawable> {
                    // Hides the loader first; returning false lets Glide still apply its error
                    // drawable as usual.
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>?,
                        isFirstResource: Boolean
                    ): Boolean {
                        loadingView?.hideLoader()
                        imageView.setImageDrawable(placeHolderDrawable)
                        return false
                    }

                    override fun onResourceReady(
                        resource: Drawable?,
                        model: Any?,
                        target: Target<Drawable>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        // Returning false leaves Glide to put the loaded image on the view.
                        loadingView?.hideLoader()
                        return false
                    }

                })
                .into(imageView)

        } else {
            // No request is made, so the loader is hidden here.
            loadingView?.hideLoader()
            imageView.setImageBitmap(image)
        }

    }

    /**
     * No loader and no listener: Glide shows the resource while loading and on error.
     */
    internal fun populateUrlImageWithGlide(
        imageUrl: String?,
        placeholder: Int,
        imageView: ImageView
    ) {
        if (imageUrl.isNullOrEmpty().not()) {
            val requestOptions =
                RequestOptions().centerCrop().placeholder(placeholder).error(placeholder)
            Glide.with(imageView.context).load(imageUrl).apply(requestOptions)
                .into(imageView)
        } else {
            imageView.setImageResource(placeholder)
        }

    }

    /**
     * Loader-free twin of the name-based populateUrlImage; isWhite goes to the placeholder
     * builder.
     */
    internal fun populateUrlImageWithGlide(imageUrl: String?,  imageView: ImageView, name: String, isWhite: Boolean = false) {
        val image = ViewUtils.createPlaceholderImage(name, imageView.context, isWhite)
        if (imageUrl.isNullOrEmpty().not()) {
            val placeHolderDrawable = BitmapDrawable(imageView.context.resources, image)

            val requestOptions =
                RequestOptions().centerCrop()
                    .placeholder(placeHolderDrawable)
                    .error(placeHolderDrawable)
            Glide.with(imageView.context).load(imageUrl).apply(requestOptions)
                .into(imageView)
        } else {
            imageView.setImageBitmap(image)
        }

    }

    private fun populateUrlImageWithGlide(
        imageUrl: String?,
        placeholder: Int = R.drawable.ic_logo_no_bg,
        imageView: ImageView,
        loadingView: NewLoader? = null
    ) {
        if (imageUrl.isNullOrEmpty().not()) {
            // fitCenter comes after centerCrop, and in Glide the later transformation replaces the
            // earlier one.
            val requestOptions =
                RequestOptions().centerCrop().placeholder(placeholder).fitCenter()
                    .error(placeholder)

            Glide.with(imageView.context)
                .load(imageUrl)
                .apply(requestOptions)
                .listener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>?,
                        isFirstResource: Boolean
                    ): Boolean {
                        // Sets the resource directly as well, then returns false so Glide's error
                        // handling also runs.
                        loadingView?.hideLoader()
                        imageView.setImageResource(placeholder)
                        return false
                    }

                    override fun onResourceReady(
                        resource: Drawable?,
                        model: Any?,
                        target: Target<Drawable>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        loadingView?.hideLoader()
                        return false
                    }
                })
                .into(imageView)
        } else {
            // Null or empty URL: hide the loader and show the resource without a request.
            loadingView?.hideLoader()
            imageView.setImageResource(placeholder)
        }

    }
}
