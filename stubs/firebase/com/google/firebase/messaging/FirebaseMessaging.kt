// Stand-in for Firebase Cloud Messaging's client (firebase-messaging): the real one gets its token from
// Google's servers through Google Play services, neither of which is here. This one makes a random
// token once per install and keeps it in the app's SharedPreferences.
package com.google.firebase.messaging

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    val token: Task<String>
        get() {
            val app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context
            val prefs = app.getSharedPreferences("firebase_messaging_stand_in", Context.MODE_PRIVATE)
            val token = prefs.getString("token", null)
                ?: UUID.randomUUID().toString().also { prefs.edit().putString("token", it).apply() }
            return Tasks.forResult(token)
        }

    companion object {
        private val instance = FirebaseMessaging()

        /**
         * Needs no FirebaseApp here, unlike firebase-messaging, whose getInstance throws
         * IllegalStateException before the default FirebaseApp is initialized.
         */
        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
