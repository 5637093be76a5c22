/*
 * Turns raw key bytes into a DataProcessor that applies that key.
 */
package fi.selbenix.booklibraryui.books;

import fi.selbenix.editions.reader.loading.DataProcessor;

interface CryptorProvider {

    DataProcessor cryptor(byte[] key);
}
