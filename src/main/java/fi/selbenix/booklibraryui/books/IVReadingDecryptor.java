package fi.selbenix.booklibraryui.books;

import fi.selbenix.common.Log;
import fi.selbenix.editions.reader.loading.DataProcessor;

/**
 * Decrypts a stream whose first ivByteSize bytes are the IV. Those bytes are collected, possibly
 * across several chunks, and the rest goes to a cryptor built from them. An instance is single
 * use: after processFinal it cannot process again.
 */
class IVReadingDecryptor extends DataProcessor
{
    private DataProcessor mCryptor;

    private final CryptorProvider mCryptorProvider;

    /**
     * Non-null until the cryptor is created and null afterwards, so a null IV with no cryptor
     * means the instance was already finished.
     */
    private byte[] mIv;
    private int mReadIvByteCount;

    public IVReadingDecryptor(
        final CryptorProvider cryptorProvider,
        final int ivByteSize
    )
    {
        mCryptorProvider = cryptorProvider;
        mIv = new byte[ivByteSize];

        mReadIvByteCount = 0;
    }

    private void createCryptor()
    {
        if (mIv == null)
        {
            Log.error("Invalid state: iv is null");
            return;
        }

        mCryptor = mCryptorProvider.cryptor(mIv);
        mIv = null;
    }

    private byte[] leftoverDataByAppendingToIv(
        final byte[] data,
        final int offset,
        final int availableByteCount,
        final int[] outLengthsOffset
    )
    {
        if (mIv == null)
        {
            Log.error("Invalid state: iv is null");
            return null;
        }

        // Takes only what the IV still lacks. For example, with a 16-byte IV, 10 bytes already
        // read and a 30-byte chunk, it copies 6 bytes and leaves 24 bytes at offset + 6.
        final int byteCountToRead = Math.min(availableByteCount, mIv.length - mReadIvByteCount);
        System.arraycopy(data, offset, mIv, mReadIvByteCount, byteCountToRead);
        mReadIvByteCount += byteCountToRead;

        // and skip what we read
        outLengthsOffset[0] = offset + byteCountToRead;
        outLengthsOffset[1] = availableByteCount - byteCountToRead;
        // The same array is returned. Only the offset and length move past the IV bytes.
        return data;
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
    public byte[] process(
        byte[] leftoverData,
        int freeSpaceOffset,
        int availableByteCount,
        final int[] resultOffsetAndLength
    )
    {
        // Do we need to store more iv bytes?

        if (mCryptor == null)
        {
            if (mIv == null)
            {
                Log.error("Invalid state: iv is null");
                return null;
            }

            // There are leftovers only if there's anything left to read of iv
            if (mReadIvByteCount < mIv.length)
            {
                leftoverData = leftoverDataByAppendingToIv(
                    leftoverData,
                    freeSpaceOffset,
                    availableByteCount,
                    resultOffsetAndLength
                );
                freeSpaceOffset = resultOffsetAndLength[0];
                availableByteCount = resultOffsetAndLength[1];
            }
            else
            {
                leftoverData = null;
            }

            if (mReadIvByteCount == mIv.length)
            {
                createCryptor();
            }

            // If we have ran out of data to process anyways, then break.
            // At this point, we have either created cryptor based on full IV,
            // or we have ran out of data and will continue when we receive the next chunk
            if (availableByteCount == 0)
            {
                // Report back nothing processed
                resultOffsetAndLength[0] = 0;
                resultOffsetAndLength[1] = 0;
                // An empty array rather than null, since null signals an error
                return new byte[0];
            }
        }

        // Reached with data left after the IV in the same chunk, or on any later chunk.
        if (mCryptor == null || leftoverData == null)
        {
            Log.error("Invalid state: either cryptor or data is null");
            return null;
        }

        return mCryptor.process(leftoverData, freeSpaceOffset, availableByteCount, resultOffsetAndLength);
    }

    @Override
    public byte[] processFinal()
    {
        if (mCryptor == null)
        {
            Log.error("Invalid state: cryptor is null");
            return null;
        }
        final byte[] leftOver = mCryptor.processFinal();
        // Clearing it makes a second processFinal log an error and return null.
        mCryptor = null;
        return leftOver;
    }
}
