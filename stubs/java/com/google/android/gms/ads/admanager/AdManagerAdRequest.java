// Stand-in for the Google Mobile Ads SDK (not served by any registry): what an ad request asks for.
package com.google.android.gms.ads.admanager;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AdManagerAdRequest {
    private final Bundle mNetworkExtras;
    private final Map<String, String> mCustomTargeting;
    private final List<String> mCategoryExclusions;
    private final List<String> mKeywords;

    private AdManagerAdRequest(Builder builder) {
        mNetworkExtras = builder.mNetworkExtras;
        mCustomTargeting = Collections.unmodifiableMap(new HashMap<>(builder.mCustomTargeting));
        mCategoryExclusions = Collections.unmodifiableList(new ArrayList<>(builder.mCategoryExclusions));
        mKeywords = Collections.unmodifiableList(new ArrayList<>(builder.mKeywords));
    }

    public Bundle getNetworkExtrasBundle() {
        return mNetworkExtras;
    }

    public Map<String, String> getCustomTargeting() {
        return mCustomTargeting;
    }

    public List<String> getCategoryExclusions() {
        return mCategoryExclusions;
    }

    public List<String> getKeywords() {
        return mKeywords;
    }

    public static final class Builder {
        private Bundle mNetworkExtras = new Bundle();
        private final Map<String, String> mCustomTargeting = new HashMap<>();
        private final List<String> mCategoryExclusions = new ArrayList<>();
        private final List<String> mKeywords = new ArrayList<>();

        /**
         * This stub replaces its one extras bundle and takes no adapter class, whereas the public
         * SDK's builder keys each extras bundle by the mediation adapter class passed with it.
         */
        public Builder addNetworkExtrasBundle(Bundle extras) {
            mNetworkExtras = extras;
            return this;
        }

        public Builder addCustomTargeting(String key, String value) {
            mCustomTargeting.put(key, value);
            return this;
        }

        public Builder addCategoryExclusion(String category) {
            mCategoryExclusions.add(category);
            return this;
        }

        public Builder addKeyword(String keyword) {
            mKeywords.add(keyword);
            return this;
        }

        public AdManagerAdRequest build() {
            return new AdManagerAdRequest(this);
        }
    }
}
