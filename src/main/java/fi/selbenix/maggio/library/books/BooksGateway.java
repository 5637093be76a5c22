/*
 * Gives access to the book library controller only when the Dependencies flag for books is on and
 * the Provider holds a non-null controller. The Single variant re-runs that same check each time
 * the provider's Single emits, so its value follows global state rather than the emitted Optional.
 */
package fi.selbenix.maggio.library.books;

import androidx.annotation.Nullable;

import fi.selbenix.booklibraryui.BookLibraryController;
import fi.selbenix.common.Optional;
import fi.selbenix.maggio.library.Dependencies;
import fi.selbenix.maggio.library.Provider;
import io.reactivex.Single;

public class BooksGateway {
    @Nullable
    public static BookLibraryController bookLibraryController() {
        return hasBookLibraryController() ? Provider.INSTANCE.getBookLibraryController().get() : null;
    }

    public static boolean hasBookLibraryController() {
        return Dependencies.INSTANCE.getHasBooks() && Provider.INSTANCE.getBookLibraryController().isSet() && Provider.INSTANCE.getBookLibraryController().get() != null;
    }

    public static Single<Boolean> hasBookLibraryControllerSingle() {
        return Provider.INSTANCE
                .getBookLibraryController().getSingle()
                .map(bookLibraryControllerOptional -> isBookLibraryControllerAvailable(bookLibraryControllerOptional));
    }

    /**
     * The Optional argument is ignored; availability is recomputed from Dependencies and Provider
     * at the moment of emission.
     */
    private static Boolean isBookLibraryControllerAvailable(Optional optional) throws Exception {
        return hasBookLibraryController();
    }
}
