/*
 * Encrypts a stream of chunks so that the output starts with a freshly generated random IV and
 * continues with the ciphertext, which is the layout IVReadingDecryptor reads back. The wrapped
 * cryptor is created from that IV on the first process or processFinal call, and every later chunk
 * goes straight to it.
 */
package fi.selbenix.booklibraryui.books;

import fi.selbenix.common.Log;
import fi.selbenix.editions.reader.loading.DataProcessor;

import java.security.SecureRandom;

class IVStoringEncrypter extends DataProcessor
{
    private final CryptorProvider mCryptorProvider;
    private final int mIvLength;

    /**
     * Null until the first process or processFinal call; a non-null value means the IV has already
     * been written out.
     */
    private DataProcessor mCryptor;

    public IVStoringEncrypter(
        final CryptorProvider cryptorProvider,
        final int ivByteSize
    )
    {
        mCryptorProvider = cryptorProvider;
        mIvLength = ivByteSize;
    }

    /**
     * A new IV for each stream, size bytes long, used both to build the cryptor and as the output
     * prefix.
     */
    private static byte[] randomIV(final int size)
    {
        final SecureRandom secureRandom = new SecureRandom();
        return secureRandom.generateSeed(size);
    }

    @Override
    public String getIv()
    {
        return null;
    }

    @Override
    public String getKey()
    {
        return null;
    }

    @Override
    public byte[] process
        (
            final byte[] data,
            final int offset,
            final int length,
            final int[] resultOffsetAndLength
        )
    {
        if (mCryptor != null)
        {
            // Cryptor is initialized already, simply pass the chunk to the encrypter
            return mCryptor.process(data, offset, length, resultOffsetAndLength);
        }

        // This is the first chunk, init the cryptor and prepend the iv
        final byte[] iv = randomIV(mIvLength);

        mCryptor = mCryptorProvider.cryptor(iv);

        // Create the encrypted data
        final byte[] encryptedData = mCryptor.process(data, offset, length, resultOffsetAndLength);
        // Null is passed up as the error signal, and no IV is emitted in that case.
        if (encryptedData == null)
        {
            Log.error("Result is null!");
            return null;
        }
        // The cryptor reports where its output lies inside encryptedData through
        // resultOffsetAndLength, so only that slice is copied.
        final int encryptedDataLength = resultOffsetAndLength[1];

        // Prepend the IV
        final int totalSize = iv.length + encryptedDataLength;
        final byte[] target = new byte[totalSize];
        System.arraycopy(iv, 0, target, 0, iv.length);
        System.arraycopy(encryptedData, resultOffsetAndLength[0], target, iv.length, encryptedDataLength);

        // Example: a 16-byte IV and a cryptor reporting offset 4 and length 32 give a 48-byte
        // target, with the IV at 0..15 and the ciphertext at 16..47, reported as offset 0 and
        // length 48.
        resultOffsetAndLength[0] = 0;
        resultOffsetAndLength[1] = totalSize;
        return target;
    }

    @Override
    public byte[] processFinal()
    {
        // Calling processFinal before any process call (empty input) creates the IV and cryptor
        // here, so the output still starts with the IV.
        if (mCryptor == null)
        {
            final byte[] iv = randomIV(mIvLength);
            mCryptor = mCryptorProvider.cryptor(iv);
            final byte[] finalData = mCryptor.processFinal();
            if (finalData == null)
            {
                return iv;
            }
            final byte[] target = new byte[iv.length + finalData.length];
            System.arraycopy(iv, 0, target, 0, iv.length);
            System.arraycopy(finalData, 0, target, iv.length, finalData.length);
            return target;
        }
        // The IV was already emitted with the first chunk, so only the cryptor's trailing bytes
        // are returned.
        return mCryptor.processFinal();
    }
}
