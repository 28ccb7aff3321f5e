/*
 * Shows the account screen: the fragment gets an AccountViewModel scoped to itself, inflates its
 * layout and mirrors the model's text LiveData into one TextView.
 */
package com.garreno.readability.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.garreno.readability.R
import com.garreno.readability.core.view_models.AccountViewModel

class AccountFragment : Fragment() {
    private lateinit var accountViewModel: AccountViewModel

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        accountViewModel = ViewModelProvider(this)[AccountViewModel::class.java]
        val root = inflater.inflate(R.layout.fragment_account, container, false)
        val textView: TextView = root.findViewById(R.id.text_gallery)
        // Observing with viewLifecycleOwner instead of the fragment stops updates once the view is
        // destroyed, so a later emission never writes to a discarded TextView.
        accountViewModel.text.observe(viewLifecycleOwner, Observer {
            textView.text = it
        })
        return root
    }
}
