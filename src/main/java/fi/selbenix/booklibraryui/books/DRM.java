package fi.selbenix.booklibraryui.books;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;

import fi.selbenix.common.Helpers;
import fi.selbenix.editions.reader.loading.CryptorDataProcessor;
import fi.selbenix.editions.reader.util.StringUtils;

import java.net.URL;
import java.nio.charset.Charset;

/**
 * Provides encryptors and decryptors for extracted book files. The key for each file is
 * derived from the device's android_id and the book URL, so the same values are produced
 * on every run.
 */
class DRM {
    private static final int AES_IV_LENGTH = 16;
    private final String mAndroidId;

    @SuppressLint("HardwareIds")
    @SuppressWarnings("SpellCheckingInspection")
    public DRM(Context context) {
        mAndroidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The key is SHA-256 of android_id followed by the URL string, hex-encoded, so 32 bytes become
     * 64 characters. The same device and URL always give the same key.
     */
    private String key(URL url) {
        byte[] vendorData = (mAndroidId + url.toString()).getBytes(Charset.forName("UTF-8"));
        byte[] keyData = Helpers.sha256Hash(vendorData);
        return StringUtils.byteArrayToHexString(keyData);
    }

    public DRMCryptorProvider extractedFileDecryptorProvider() {
        return (URL url) -> {
            String key = key(url);
            // The inner lambda receives raw IV bytes, hex-encodes them and pairs them with the URL
            // key. The 16-byte IV length must match on the encrypting side.
            return () -> new IVReadingDecryptor(key1 -> CryptorDataProcessor.newAESPKCS5PaddingDecryptor(StringUtils.byteArrayToHexString(key1), key), AES_IV_LENGTH);
        };
    }

    public DRMCryptorProvider extractedFileEncryptorProvider() {
        return (URL url) -> {
            String key = key(url);
            return () -> new IVStoringEncrypter(key1 -> CryptorDataProcessor.newAESPKCS5PaddingEncryptor(StringUtils.byteArrayToHexString(key1), key), AES_IV_LENGTH);
        };
    }
}
