package fi.selbenix.booklibraryui.books;

import androidx.annotation.Nullable;

import fi.selbenix.editions.reader.loading.DataProcessor;

/**
 * Decrypts the files of another provider, each with a fresh decryptor, as they were encrypted
 * when the book was extracted.
 */
class DecryptingFileDataProvider implements FileDataProvider {
    private final FileDataProvider mSource;
    private final DataProcessorProvider mDecryptorProvider;

    public DecryptingFileDataProvider(FileDataProvider source, DataProcessorProvider decryptorProvider) {
        mSource = source;
        mDecryptorProvider = decryptorProvider;
    }

    @Nullable
    @Override
    public byte[] dataForFile(String relativePath) {
        byte[] encrypted = mSource.dataForFile(relativePath);
        if (encrypted == null) {
            return null;
        }
        DataProcessor decryptor = mDecryptorProvider.dataProcessor();
        return decryptor.processOnlyChunk(encrypted);
    }
}
