/*
 * Shows the help screen with three actions: dialling the support number, opening the site in a
 * browser and logging into a demo account. onCreateView inflates the layout and sends each button
 * to one of these methods. The demo login reads the server URL and credentials from string
 * resources, passes them to the User singleton's login with a LoginFragment listener, and logs an
 * analytics event through Metrics. Opening the site also logs an event, while calling does not.
 */
package com.draralor.automap.fragments

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.telephony.TelephonyManager
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.draralor.automap.Metrics
import com.draralor.automap.R
import com.draralor.automap.User
import com.draralor.automap.models.LoginData

class HelpFragment : BaseFragment() {
    val LOG_TAG = "HelpFragment"

    companion object {
        fun newInstance(): HelpFragment {
            val helpFragment = HelpFragment()
            helpFragment.arguments = Bundle()

            return helpFragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater!!.inflate(R.layout.fragment_help, container, false) // при создании view, его нужно в любом случае проинициализировать
        val btnCall = view.findViewById<View>(R.id.btnCall)
        val btnBrowser = view.findViewById<View>(R.id.btnBrowser)
        val btnDemo = view.findViewById<View>(R.id.btnDemo)

        btnCall.setOnClickListener { callHelp() }
        btnBrowser.setOnClickListener { openSite() }
        btnDemo.setOnClickListener { loginDemo() }

        return view
    }

    private fun loginDemo() {
        showProgressDialog()

        val demo_url = resources.getString(R.string.demo_url)
        val demo_login = resources.getString(R.string.demo_login)
        val demo_password = resources.getString(R.string.demo_password)

        val loginData = LoginData(demo_login, demo_password)

        // Login gets the activity and a LoginListenerWithAnswers built from this fragment, the
        // demo URL and the demo login. Nothing here checks the result, so the metric below is sent
        // whatever the login outcome.
        User.getInstance().login(
            demo_url,
            loginData,
            activity,
            LoginFragment.LoginListenerWithAnswers(this, demo_url, demo_login)
        )

        Metrics.sendMetric("onClick Demo log in")
    }

    fun openSite() {
        val url = resources.getString(R.string.site_url)
        // If site_url fails the WEB_URL check, no browser opens, but the "opening site" metric is
        // still sent.
        if (Patterns.WEB_URL.matcher(url).matches()) {
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            startActivity(browserIntent)
        }
        Metrics.sendMetric("opening site")
    }

    fun callHelp() {
        val telephonyManager = activity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        if (telephonyManager.phoneType == TelephonyManager.PHONE_TYPE_NONE) // don't support phone calling on devices without telephony hw
            // The dialog has no buttons, so the user closes it with back or a touch outside it,
            // which AlertDialog allows by default.
            AlertDialog.Builder(activity)
                .setTitle(R.string.call_failure_title)
                .setMessage(R.string.call_failure_text)
                .show()
        else {
            // ACTION_DIAL opens the dialer with the help_number resource filled in as a tel: URI.
            // Unlike ACTION_CALL, it needs no call permission, and the user must still press call.
            val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + resources.getString(R.string.help_number)))
            startActivity(intent)
        }
    }
}
