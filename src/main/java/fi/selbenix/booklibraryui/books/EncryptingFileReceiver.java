/*
 * Sits between an extractor and another file receiver, running each extracted file's bytes through
 * its own DataProcessor before passing them on. beginReceivingFile takes a processor from the
 * provider, and takeEphemeralFileData streams chunks through it. endReceivingFile flushes the
 * final output and closes the file downstream. Directory and preparation calls pass straight
 * through.
 */
package fi.selbenix.booklibraryui.books;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.common.Log;
import fi.selbenix.common.extraction.Extractor;
import fi.selbenix.editions.reader.loading.DataProcessor;

class EncryptingFileReceiver implements Extractor.FileReceiver {

    /* Member variables
     **************************************************************/
    @NonNull private final DataProcessorProvider mCryptorProvider;
    /**
     * Null before the first file and after each endReceivingFile.
     */
    @Nullable private DataProcessor mCurrentCryptor;
    @NonNull private final Extractor.FileReceiver mOutputFileReceiver;

    /* Constructors
     **************************************************************/

    public EncryptingFileReceiver(@NonNull final Extractor.FileReceiver outputFileReceiver, @NonNull final DataProcessorProvider cryptorProvider) {
        mOutputFileReceiver = outputFileReceiver;
        mCryptorProvider = cryptorProvider;
    }

    /* FileReceiver implementation
     **************************************************************/

    @Override
    public boolean beginReceivingFile(String filePath) {
        // Each file gets a fresh cryptor.
        mCurrentCryptor = mCryptorProvider.dataProcessor();
        return mOutputFileReceiver.beginReceivingFile(filePath);
    }

    @Override
    public boolean endReceivingFile() {
        final DataProcessor currentCryptor = mCurrentCryptor;
        if (currentCryptor == null) {
            Log.error("Cryptor is null!");
            return false;
        }
        // Cleared before finishing, so a second end without a new begin fails the null check.
        mCurrentCryptor = null;

        // The final output, such as a last padded block, must reach the receiver before its file
        // is closed.
        byte[] cipherText = currentCryptor.processFinal();
        if (cipherText == null) {
            return false;
        }

        if (!mOutputFileReceiver.takeEphemeralFileData(cipherText, 0, cipherText.length)) {
            return false;
        }

        return mOutputFileReceiver.endReceivingFile();
    }

    @Override
    public boolean foundDirectory(String directoryPath) {
        return mOutputFileReceiver.foundDirectory(directoryPath);
    }

    @Override
    public boolean prepareReceiving() {
        return mOutputFileReceiver.prepareReceiving();
    }

    @Override
    public boolean takeEphemeralFileData(final byte[] data, final int start, int length) {
        final DataProcessor cryptor = mCurrentCryptor;
        if (mCurrentCryptor == null) {
            Log.error("Cryptor is null!");
            return false;
        }
        // The processor writes the offset and length of its valid output into slots 0 and 1, and
        // the receiver gets exactly that range.
        int[] outputLengthReference = new int[2];
        byte[] plainText = cryptor.process(data, start, length, outputLengthReference);
        if (plainText == null) {
            return false;
        }
        return mOutputFileReceiver.takeEphemeralFileData(plainText, outputLengthReference[0], outputLengthReference[1]);
    }

    @Override
    public void discardFile() {
        mOutputFileReceiver.discardFile();
    }
}
