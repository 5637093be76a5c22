/*
 * Signs the user out by clearing the analytics and debug signed-in flags and the stored
 * authorization. It then clears entitlements, optionally resets the book library's user state,
 * clears bookmarks, logs out of OAuth2 and cleans up editions. Services reached through the async
 * provider are fetched on each call and skipped when that provider or the service is null, so
 * logOut can run before they exist.
 */
package fi.selbenix.maggio.library.ui;

import fi.selbenix.booklibraryui.BookLibraryController;
import fi.selbenix.maggio.library.AsyncProvider;
import fi.selbenix.maggio.library.Provider;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.bookmarks.BookmarksProvider;
import fi.selbenix.maggio.library.books.BooksGateway;
import fi.selbenix.maggio.library.editions.EditionsStandalone;
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider;
import fi.selbenix.maggio.library.event.LibraryAnalytics;
import fi.selbenix.maggio.library.login.oauth2.OAuth2LoginManager;
import fi.selbenix.maggio.library.model.AppDebugInfoProvider;

/**
 * Interactor used to handle logic of logging out
 * */
public final class LogOutInteractor {

    private final UserProfile userProfile = Provider.INSTANCE.getStatic().getUserProfile();

    /**
     * Authorization is cleared unconditionally; every other step depends on its collaborator being
     * available. Passing false leaves the book library controller's user state untouched.
     */
    public final void logOut(boolean shouldRefetchEntitlements) {
        LibraryAnalytics.INSTANCE.setSignedIn(false);

        AppDebugInfoProvider debugInfoProvider = this.getAppDebugInfoProvider();
        if (debugInfoProvider != null) {
            debugInfoProvider.setSignedIn(false);
        }

        userProfile.clearAuthorization();

        EntitlementsProvider entitlementsProvider = this.getEntitlementsProvider();
        if (entitlementsProvider != null) {
            entitlementsProvider.clearEntitlements();
        }

        if (shouldRefetchEntitlements) {
            BookLibraryController controller = BooksGateway.bookLibraryController();
            if (controller != null) {
                controller.resetUserState();
            }
        }

        BookmarksProvider bookmarksProvider = this.getBookmarksProvider();
        if (bookmarksProvider != null) {
            bookmarksProvider.clear();
        }

        OAuth2LoginManager oAuth2LoginManager = this.getOauth2LoginManager();
        if (oAuth2LoginManager != null) {
            oAuth2LoginManager.logOut();
        }

        EditionsStandalone editionsStandalone = this.getEditionsStandalone();
        if (editionsStandalone != null) {
            editionsStandalone.cleanupOnLogout();
        }
    }

    /**
     * Unlike the getters below, this goes through a separate provider holder whose get() may yield
     * null, which logOut checks.
     */
    private EditionsStandalone getEditionsStandalone() {
        return Provider.INSTANCE.getEditionsStandalone().get();
    }

    /**
     * Each of these getters reads the async provider afresh and returns null when it is absent,
     * which logOut treats as nothing to clear.
     */
    private BookmarksProvider getBookmarksProvider() {
        AsyncProvider asyncProvider = Provider.INSTANCE.getAsync();
        if (asyncProvider != null) {
            return asyncProvider.getBookmarksProvider();
        } else {
            return null;
        }
    }

    private EntitlementsProvider getEntitlementsProvider() {
        AsyncProvider asyncProvider = Provider.INSTANCE.getAsync();
        if (asyncProvider != null) {
            return asyncProvider.getEntitlementsProvider();
        } else {
            return null;
        }
    }

    private AppDebugInfoProvider getAppDebugInfoProvider() {
        AsyncProvider asyncProvider = Provider.INSTANCE.getAsync();
        if (asyncProvider != null) {
            return asyncProvider.getAppDebugInfoProvider();
        } else {
            return null;
        }
    }

    private OAuth2LoginManager getOauth2LoginManager() {
        AsyncProvider asyncProvider = Provider.INSTANCE.getAsync();
        if (asyncProvider != null) {
            return asyncProvider.getOauth2LoginManager();
        } else {
            return null;
        }
    }
}
