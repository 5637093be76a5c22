package fi.selbenix.maggio.library.util

import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.standalone.R

object UiStringHelper {
    /**
     * The app config's sign-in title, else the default one.
     */
    fun getSignInTitle(localeContext: LocaleContext, profile: UserProfile): String =
        profile.appConfig?.signInTitle ?: localeContext.getString(R.string.ui_sign_in_button_title)
}
