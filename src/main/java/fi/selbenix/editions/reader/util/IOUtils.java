package fi.selbenix.editions.reader.util;

import androidx.core.util.AtomicFile;

import fi.selbenix.common.Log;

import java.io.FileOutputStream;

/**
 * File helpers of the reader.
 */
public final class IOUtils {
    private IOUtils() {
    }

    /**
     * Abandons an atomic write after an error, so the old file stays in place. Errors of the
     * abandoning itself are only logged.
     */
    public static void failSilently(AtomicFile file, FileOutputStream stream) {
        if (file == null || stream == null) {
            return;
        }
        try {
            file.failWrite(stream);
        } catch (Exception e) {
            Log.error(e);
        }
    }
}
