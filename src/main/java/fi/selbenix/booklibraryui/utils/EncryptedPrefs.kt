package fi.selbenix.booklibraryui.utils

import android.content.Context
import android.content.SharedPreferences

/** Preferences whose keys and values are encrypted, as the sign-in tokens are kept. */
fun Context.createEncryptedPrefs(name: String): SharedPreferences =
    fi.selbenix.maggio.library.login.oauth2.createEncryptedPrefs(this, name)
