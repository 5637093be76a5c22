/*
 * Gson model of the in-app purchase catalogue: a single product id, a bundle product, subscription
 * products with their terms and tags, groups of subscription product ids, and descriptive text for
 * the purchases UI. The toString methods build readable text for logging.
 */
package fi.selbenix.maggio.library.io.model;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

/**
 * Model describing a description and a list of IAP products for the library.
 */
public class IapProducts {
    @SerializedName("single_product_id")
    public String singleProductIdentifier;
    @SerializedName("bundle_product")
    public String bundleProduct;
    @SerializedName("subscription_products")
    public SubscriptionProduct[] subscriptionProducts;
    @SerializedName("subscription_groups")
    public SubscriptionGroup[] subscriptionGroups;

    // Purchases UI descriptive text
    @SerializedName("purchases_description")
    public String purchasesDescription;

    /**
     * Shows only the single and bundle product ids; subscriptions, groups and the description are
     * left out.
     */
    @Override
    public String toString() {
        return "IapProducts {" +
                "singleProductIdentifier=" + singleProductIdentifier +
                ", bundleProduct='" + bundleProduct + '\'' +
                '}';
    }

    public static class SubscriptionProduct {
        public String kind;
        public String identifier;
        public boolean autorenewing;
        public int months;
        /**
         * May be null; toString prints "null" for it because Arrays.toString accepts a null array.
         */
        @Nullable
        @SerializedName("product_tags")
        public String[] productTags;

        @Override
        public String toString() {
            return "SubscriptionProducts{" +
                    "kind='" + kind + '\'' +
                    ", identifier='" + identifier + '\'' +
                    ", autorenewing=" + autorenewing +
                    ", months=" + months +
                    ", productTags=" + Arrays.toString(
                            productTags) +
                    '}';
        }
    }

    /**
     * A group carries only product id strings, not SubscriptionProduct objects.
     */
    public static class SubscriptionGroup {
        @SerializedName("product_ids")
        public String[] productIds;
    }
}
