package fi.selbenix.booklibraryui.books;

import java.net.URL;

/**
 * Gives the cryptors of one book's extracted files; the key is bound to the book's URL.
 */
interface DRMCryptorProvider {
    DataProcessorProvider provider(URL url);
}
