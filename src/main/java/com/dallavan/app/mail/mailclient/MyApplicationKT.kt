package com.dallavan.app.mail.mailclient

import android.app.Application
import com.dallavan.app.mail.mailclient.utils.FirebaseHelper

/**
 * Base of the app's Application. onCreate starts analytics and then the ads set up by initAdmob.
 * It runs before subclasses set their statics and preferences, so it uses neither.
 */
open class MyApplicationKT : Application() {

    override fun onCreate() {
        super.onCreate()
        FirebaseHelper.instance.start(this)
        initAdmob()
    }

    open fun initAdmob() {
    }
}
