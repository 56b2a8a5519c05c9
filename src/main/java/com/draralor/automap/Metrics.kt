package com.draralor.automap

import com.crashlytics.android.Crashlytics
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.draralor.automap.models.LoginData
import io.fabric.sdk.android.Fabric

class Metrics {
    companion object Methods {

        fun sendMetric(eventName: String, key: String, value: String) {
            var server = User.getInstance().GetServer()
            // The placeholder means the "server" attribute always carries a non-empty value.
            if (server.isNullOrEmpty())
                server = "empty"

            // replace removes every occurrence of each scheme, not just a leading one.
            server = server.replace("http://", "").replace("https://", "")

            Answers.getInstance().logCustom(CustomEvent(eventName)
                .putCustomAttribute(key, value)
                .putCustomAttribute("server", server)
            )

        }

        fun sendMetric(eventName: String) {
            var server = User.getInstance().GetServer()
            if (server.isNullOrEmpty())
                server = "empty"

            server = server.replace("http://", "").replace("https://", "")

            Answers.getInstance().logCustom(CustomEvent(eventName)
                .putCustomAttribute("server", server)
            )

        }

        fun updateUserData(loginData: LoginData, server: String) {
            // getKit looks up the Crashlytics kit registered with Fabric.
            val core = Fabric.getKit(Crashlytics::class.java).core

            core.setString("login", loginData.login)
            core.setString("server_url", server)
        }
    }
}
