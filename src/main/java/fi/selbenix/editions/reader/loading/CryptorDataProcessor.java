/*
 * Runs a javax.crypto Cipher as a DataProcessor that transforms a stream chunk by chunk with AES
 * in CBC mode, using a key and IV given as hex strings. The static factories choose the mode and
 * the padding; the constructor builds and initializes the cipher once, after which process is
 * called for each chunk and processFinal once to flush the rest. process returns a shared output
 * buffer that the next call overwrites. If setup fails, the cipher is null and both methods return
 * null.
 */
package fi.selbenix.editions.reader.loading;

import android.os.SystemClock;

import androidx.annotation.NonNull;

import fi.selbenix.common.Log;
import fi.selbenix.editions.reader.util.StringUtils;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptorDataProcessor extends DataProcessor
{
    private Cipher mCipher;
    /**
     * Reused for every chunk; it starts at 8192 bytes plus one block (8208 for AES's 16-byte
     * block) and only ever grows.
     */
    private byte[] mOutBuffer;
    private String mKey;
    private String mIv;
    /**
     * Throughput counters; they change only at log level DEBUG.
     */
    private long mDecryptedBytes;
    private long mDecryptionTime;

    private CryptorDataProcessor(int mode, @NonNull String iv, @NonNull String key, @NonNull String algorithm, @NonNull String transformation)
    {
        mKey = key;
        mIv = iv;
        // The number of key bytes after hex decoding sets the AES key size (16, 24 or 32); any
        // other length makes init throw, which the catch below handles.
        byte[] keybytes = StringUtils.hexStringToByteArray(key);
        byte[] ivBytes = StringUtils.hexStringToByteArray(iv);

        try {
            Key secretKey = new SecretKeySpec(keybytes, algorithm);
            mCipher = Cipher.getInstance(transformation);
            mCipher.init(mode, secretKey, new IvParameterSpec(ivBytes));
            mOutBuffer = new byte[8192 + mCipher.getBlockSize()];
        } catch (Exception e) {
            Log.error("Crypto failed: "+e.getMessage());
            Log.error(e);
            mCipher = null;
        }
    }

    @NonNull
    public static DataProcessor newAESNoPaddingDecryptor(@NonNull String iv, @NonNull String key)
    {
        // Without padding, the total input must be a multiple of 16 bytes; otherwise doFinal fails
        // and processFinal returns null.
        return new CryptorDataProcessor(Cipher.DECRYPT_MODE, iv, key, "AES", "AES/CBC/NoPadding");
    }

    @NonNull
    public static DataProcessor newAESPKCS5PaddingDecryptor(@NonNull String iv, @NonNull String key)
    {
        return new CryptorDataProcessor(Cipher.DECRYPT_MODE, iv, key, "AES", "AES/CBC/PKCS5Padding");
    }

    @NonNull
    public static DataProcessor newAESPKCS5PaddingEncryptor(@NonNull String iv, @NonNull String key)
    {
        return new CryptorDataProcessor(Cipher.ENCRYPT_MODE, iv, key, "AES", "AES/CBC/PKCS5Padding");
    }

    @Override
    public String getIv()
    {
        return mIv;
    }

    @Override
    public String getKey()
    {
        return mKey;
    }

    @Override
    public byte[] process(byte[] bytes, int offset, int length, int[] outProcessedOffsetAndLength)
    {
        if (mCipher == null)
        {
            return null;
        }

        // Checked after the cipher check, so a failed setup returns null even for a bad array.
        if (outProcessedOffsetAndLength == null || outProcessedOffsetAndLength.length != 2)
        {
            throw new IllegalArgumentException("outProcessedOffsetAndLength must be int[] array with length of 2.");
        }

        long started = SystemClock.elapsedRealtime();

        // getOutputSize also counts bytes held from earlier chunks; for example, when 20000 input
        // bytes need more than 8208 bytes of output, the buffer is replaced by one of the reported
        // size.
        if (mCipher.getOutputSize(length) > mOutBuffer.length)
        {
            mOutBuffer = new byte[mCipher.getOutputSize(length)];
        }

        int processedBytes;

        try
        {
            // The cipher may hold back a partial block, and when decrypting with padding also the
            // last full block, so processedBytes can be less than length; the output always starts
            // at offset 0.
            processedBytes = mCipher.update(bytes, offset, length, mOutBuffer);
            outProcessedOffsetAndLength[0] = 0;
            outProcessedOffsetAndLength[1] = processedBytes;
        }
        catch (ShortBufferException ex)
        {
            Log.error(ex);
            return null;
        }

        // Throughput is measured only at log level DEBUG, and is reported and reset after
        // each 1 MiB. For example, 1,048,576 bytes in 500 ms logs 2048.00 KB/sec.
        if (Log.level >= Log.Level.DEBUG)
        {
            long ended = SystemClock.elapsedRealtime();

            mDecryptedBytes += processedBytes;
            mDecryptionTime += ended - started;

            long minimumProcessedBytes = 1024 * 1024;

            if (mDecryptionTime > 0 && mDecryptedBytes > 0)
            {
                if (mDecryptedBytes >= minimumProcessedBytes)
                {
                    final double kilo = 1024;
                    double speedInKBps = (mDecryptedBytes / kilo) / ((double)mDecryptionTime / 1000);
                    Log.debug(String.format(Locale.US, "Decryption speed: %.2f KB/sec", speedInKBps));
                    mDecryptedBytes = 0;
                    mDecryptionTime = 0;
                }
            }
        }

        return mOutBuffer;
    }

    @Override
    public byte[] processFinal()
    {
        if (mCipher == null)
        {
            return null;
        }

        try
        {
            // doFinal returns the bytes held back and resets the cipher to its initialized state;
            // padding or block-size errors are GeneralSecurityExceptions and turn into null.
            return mCipher.doFinal();
        }
        catch (GeneralSecurityException ex)
        {
            Log.error(ex);
            return null;
        }
    }
}
