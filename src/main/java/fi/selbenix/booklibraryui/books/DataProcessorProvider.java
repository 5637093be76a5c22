/*
 * Supplies a DataProcessor on demand; EncryptingFileReceiver asks for one per file.
 */
package fi.selbenix.booklibraryui.books;

import fi.selbenix.editions.reader.loading.DataProcessor;

interface DataProcessorProvider {

    DataProcessor dataProcessor();
}
