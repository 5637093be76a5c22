/*
 * Builds a BookmarksProvider only when a token refresher is given and the profile's app config
 * holds a parsable bookmarks URL, otherwise returning null. On success it starts a first fetch and
 * stores the provider on asyncProvider before returning it.
 */
package fi.selbenix.maggio.library.bookmarks

import android.content.Context

import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.AsyncProvider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.io.AuthorizationTokenRefresher

import java.net.MalformedURLException
import java.net.URL

internal object BookmarksSetup {

    @JvmStatic
    fun configureBookmarks(context: Context, asyncProvider: AsyncProvider, userProfile: UserProfile?, authRefresher: AuthorizationTokenRefresher?, appdataNetworking: AppdataNetworking): BookmarksProvider? {
        // A null refresher returns null before the profile is looked at.
        val authorizationTokenRefresher = authRefresher ?: return null
         userProfile?.appConfig?.bookmarksConfiguration?.url?.let {
             // A malformed URL is printed and treated as absent, falling through to return null.
             val url = try {
                 URL(it)
             } catch (e: MalformedURLException) {
                 e.printStackTrace()
                 null
             }

             url?.let {
                 val bookmarksProvider = BookmarksProvider(
                     it,
                     appdataNetworking,
                     AndroidVersionUtils.legacyPreferences(context),
                     userProfile,
                     authorizationTokenRefresher
                 )
                 // The persisted list is already loaded in the constructor; this fetches the
                 // server copy.
                 bookmarksProvider.refresh()
                 asyncProvider.bookmarksProvider = bookmarksProvider
                 return bookmarksProvider
             }
        }

        return null
    }

}
