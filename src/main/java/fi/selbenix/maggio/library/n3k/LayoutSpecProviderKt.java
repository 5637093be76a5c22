/*
 * Loads a layout configuration asset by identifier and parses its JSON into a LayoutSpecification.
 * loadConfigAsset returns the raw bytes or null, and its result can go straight to processAsset,
 * which treats null as no spec. A missing asset or a parse failure is logged and gives null.
 */
package fi.selbenix.maggio.library.n3k;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fi.selbenix.common.Log;
import fi.selbenix.common.appconfig.n3k.GsonSetupKt;
import fi.selbenix.common.appconfig.n3k.LayoutSpecification;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class LayoutSpecProviderKt {

    /**
     * Returns null without logging when identifier is null, and with a warning when the asset
     * lookup yields no data.
     */
    static final byte[] loadConfigAsset(String identifier, AssetAccess assetAccess) {
        if (identifier == null) {
            return null;
        }

        byte[] data = assetAccess.data(identifier);
        if (data == null) {
            Log.warn("News3000 config asset '" + identifier + "' not found in asset pack");
            return null;
        }

        return data;
    }

    static final LayoutSpecification processAsset(byte[] data) {
        try {
            if (data == null) {
                Log.debug("No asset found to process, returning null spec");
                return null;
            }

            InputStream specStream = new ByteArrayInputStream(data);
            // InputStreamReader without a charset decodes with the platform default charset.
            InputStreamReader reader = new InputStreamReader(specStream);

            // A new Gson with the shared type adapters is built on each call; registerTypeAdapters
            // must run before create() for the adapters to apply.
            GsonBuilder builder = new GsonBuilder();
            GsonSetupKt.registerTypeAdapters(builder);
            Gson gson = builder.create();
            try {
                return gson.fromJson(reader, LayoutSpecification.class);
            }
            catch (Exception e) {
                Log.warn("Exception parsing News3000 asset: " + e);
                return null;
            }
            finally {
                reader.close();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable unchanged without declaring checked exceptions.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
