package com.garreno.readability.ui.fragment

import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.garreno.readability.R
import com.garreno.readability.core.data.model.BookModel
import com.garreno.readability.core.utils.PicassoUtil

class CopyrightDialog : DialogFragment(), View.OnClickListener {

    private var copyrightImage: ImageView? = null
    private var book: BookModel? = null

    override fun onStart() {
        super.onStart()
        val dialog = dialog
        if (dialog != null) {
            // Stretching the window to match its parent and giving it a transparent background
            // lets the inflated layout alone decide what the dialog looks like.
            dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            dialog.window!!.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(requireActivity(),
                R.color.transparent)))
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.dialog_copyright, container, false)
        initView(root)
        return root
    }

    private fun initView(view: View) {
        copyrightImage = view.findViewById(R.id.copyright_image_view)
        view.findViewById<View>(R.id.btn_ok).setOnClickListener(this)
        setCopyrightImage()
    }

    override fun onClick(view: View) {
        if (view.id == R.id.btn_ok) {
            dismiss()
        }
    }

    fun setBookModel(book: BookModel) {
        this.book = book
        setCopyrightImage()
    }

    private fun setCopyrightImage() {
        // Either field may still be null here because both setBookModel and initView call this, so
        // the image loads in whichever of the two runs second.
        if (copyrightImage != null && book != null) {
            PicassoUtil.populateUrlImage(book?.copyRightImageUrl, imageView = copyrightImage!!)
        }
    }
}
