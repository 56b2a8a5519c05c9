/*
 * Shows the About screen. The version button and the what's-new label both open the change history
 * through ReleaseNotesActivity, and the confidentiality-policy label opens the policy URL in a
 * browser. onCreate turns off the options menu. onCreateView inflates the layout, wires the click
 * listeners, fills in the version text and sets the screen title through the base fragment's
 * mTitle and showTitle.
 */
package com.draralor.automap.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.example.releasenotesdownloader.ReleaseNotesActivity
import com.draralor.automap.R

class AboutFragment : BaseFragment() {
    val LOG_TAG = "AboutFragment"

    companion object {
        /**
         * Gives each instance an empty arguments Bundle, so arguments is present rather than null.
         */
        fun newInstance(): AboutFragment {
            val aboutFragment = AboutFragment()
            aboutFragment.arguments = Bundle()

            return aboutFragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This screen adds no items to the options menu.
        setHasOptionsMenu(false)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)

        val view = inflater!!.inflate(R.layout.fragment_about, container, false) // при создании view, его нужно в любом случае проинициализировать
        val versionButton = view.findViewById<Button>(R.id.versionLink)
        val whatsNewTextView = view.findViewById<TextView>(R.id.whatisnew)
        val confidentialityPolicyTextView = view.findViewById<TextView>(R.id.confidentialityPolicy)

        versionButton.setOnClickListener {
            ReleaseNotesActivity.showChangesHistory(activity)
        }
        whatsNewTextView.setOnClickListener {
            ReleaseNotesActivity.showChangesHistory(activity)
        }

        confidentialityPolicyTextView.setOnClickListener {
            val url = resources.getString(R.string.confidentiality_policy_url)
            // If the string resource does not match Android's WEB_URL pattern, the tap does
            // nothing and no ACTION_VIEW intent is sent.
            if (Patterns.WEB_URL.matcher(url).matches()) {
                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                startActivity(browserIntent)
            }
        }

        // version_name is a format string. The literal "1.12" and 37 fill its first and second
        // placeholders, so the shown version stays fixed across builds.
        val version = String.format(resources.getString(R.string.version_name), "1.12", 37)
        versionButton.text = version

        mTitle = getString(R.string.about)
        showTitle()

        return view
    }
}
