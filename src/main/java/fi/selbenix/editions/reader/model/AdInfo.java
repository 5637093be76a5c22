/*
 * Immutable description of one entry of the issue's ads list.
 */
package fi.selbenix.editions.reader.model;

import java.net.URL;

/**
 * An ad package placed on an ad page of the issue.
 */
public class AdInfo {
    private final String mIdentifier;
    private final URL mPackageURL;
    /**
     * Issue passes -1 when the entry has no byteSize; AdLoader counts a negative size as 0.
     */
    private final long mByteSize;

    public AdInfo(String identifier, URL packageURL, long byteSize) {
        mIdentifier = identifier;
        mPackageURL = packageURL;
        mByteSize = byteSize;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public URL getPackageURL() {
        return mPackageURL;
    }

    public long getByteSize() {
        return mByteSize;
    }
}
