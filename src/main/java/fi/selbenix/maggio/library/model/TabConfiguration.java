/*
 * Describes one tab read from configuration, with Gson mapping snake_case JSON keys onto the
 * public fields through @SerializedName. Getter methods settle overlaps between fields: product
 * tags from a list or a single tag, pinning from a string to an int constant, springboard settings
 * from a full config or a plain tab list, and the identifier from an explicit value or the name.
 * The resolved springboard config is cached in a private field. equals and hashCode read it
 * through the getter, so calling them may fill that cache.
 */
package fi.selbenix.maggio.library.model;

import androidx.annotation.IntDef;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import fi.selbenix.maggio.library.editorialpicks.EditorialPicksConfiguration;
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration;
import fi.selbenix.maggio.library.util.RawJsonAdapter;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

/**
 * Used to connect a product tag with a news feed.
 * Can also be used to declare a news feed and springboard tabs.
 */
public class TabConfiguration {

    /**
     * Values returned by getPinning; the Pinning annotation below lists these three for IntDef
     * lint checks.
     */
    public static final int PINNING_NONE = 0;
    public static final int PINNING_LEFT = 1;
    public static final int PINNING_RIGHT = 2;

    /**
     * The identifier is used to distinguish the tabs from each other.
     * When null, the name is used instead.
     * If name is also null, a random identifier is generated.
     */
    private String identifier;
    public String name;
    @SerializedName("title")
    public String title;
    public UrlContent urlContent;
    @SerializedName("main_product_tags")
    public String[] mainProductTags;
    @SerializedName("secondary_product_tags")
    public String[] secondaryProductTags;
    /**
     * Used as the only product tag when productTags is not set.
     */
    @SerializedName("product_tag")
    public String productTag;
    @SerializedName("product_tags")
    public String[] productTags;
    @SerializedName("organization_tag")
    public String organizationTag;
    @SerializedName("news_feed_config")
    public NewsFeedClientConfiguration newsFeedConfig;
    @SerializedName("publish_date_timezone")
    public String publishDateTimezone;
    @SerializedName("publish_date_additional_secondary_product_tags")
    public String[] publishDateAdditionalSecondaryProductTags;
    /**
     * Either "left" or "right"; any other value means no pinning.
     * @see Pinning
     */
    public String pinning;
    @SerializedName("springboard_tabs")
    public String[] springboardTabs;
    @SerializedName("springboard_config")
    public SpringboardConfig springboardConfig;
    @SerializedName("editorial_picks")
    public EditorialPicksConfiguration editorialPicksConfiguration;
    @SerializedName("analytics_data")
    @JsonAdapter(RawJsonAdapter.class)
    public String analyticsData;
    @SerializedName("related_push_topic_id")
    public String relatedPushTopicId;

    /**
     * Holds the first non-null result of getSpringboardConfig(). equals() and hashCode() use
     * getSpringboardConfig() rather than this field directly.
     */
    private SpringboardConfig _springboardConfig;

    /**
     * Returns the productTags array itself when present, otherwise a new one-element array
     * wrapping productTag, otherwise null; productTags wins when both are set, and an empty
     * productTags array is returned as it is.
     */
    public String[] getProductTags() {
        if (productTags != null) {
            return productTags;
        }
        if (productTag != null) {
            return new String[] { productTag };
        }
        return null;
    }

    /**
     * Matching is exact and case-sensitive: null, "Left" or " left" all give PINNING_NONE.
     */
    public int getPinning() {
        if ("left".equals(pinning)) {
            return PINNING_LEFT;
        } else if ("right".equals(pinning)) {
            return PINNING_RIGHT;
        } else {
            return PINNING_NONE;
        }
    }

    /**
     * The first non-null result is cached, so later changes to springboardConfig or
     * springboardTabs do not change what is returned; a null result is not cached and is worked
     * out again on each call.
     */
    public SpringboardConfig getSpringboardConfig() {
        if (this._springboardConfig != null) {
            return this._springboardConfig;
        }
        if (this.springboardConfig != null) {
            this._springboardConfig = this.springboardConfig;
            return this._springboardConfig;
        }
        if (this.springboardTabs != null) {
            // Only the tab list is set and the other six constructor arguments are null; for
            // springboardTabs ["a","b"] the config gets a fixed-size list view of that array.
            this._springboardConfig = new SpringboardConfig(
                Arrays.asList(this.springboardTabs), null, null, null, null, null, null);
            return this._springboardConfig;
        }
        return null;
    }

    /**
     * Precedence is identifier, then name, then a fresh UUID; with both null, each call returns a
     * different random string, so a stable value needs setIdentifier.
     */
    public String getIdentifier() {
        if (identifier != null) {
            return identifier;
        }
        if (name == null) {
            return UUID.randomUUID().toString();
        }
        // Lower-cases with the root locale and strips only space characters: "Top News" becomes
        // "topnews", while tabs or other whitespace remain.
        return name.toLowerCase(Locale.ROOT).replace(" ", "");
    }

    /**
     * Arrays are compared by content. The result of getSpringboardConfig() is also compared, so
     * whether it has been called before does not change the outcome.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TabConfiguration that = (TabConfiguration) o;
        // The final term calls getSpringboardConfig on both objects, which can fill their caches
        // as a side effect.
        return
                Arrays.equals(mainProductTags, that.mainProductTags) &&
                Objects.equals(identifier, that.identifier) &&
                Objects.equals(name, that.name) &&
                Objects.equals(title, that.title) &&
                Arrays.equals(secondaryProductTags, that.secondaryProductTags) &&
                Objects.equals(productTag, that.productTag) &&
                Arrays.equals(productTags, that.productTags) &&
                Objects.equals(organizationTag, that.organizationTag) &&
                Objects.equals(newsFeedConfig, that.newsFeedConfig) &&
                Objects.equals(urlContent, that.urlContent) &&
                Arrays.equals(publishDateAdditionalSecondaryProductTags, that.publishDateAdditionalSecondaryProductTags) &&
                Objects.equals(publishDateTimezone, that.publishDateTimezone) &&
                Arrays.equals(springboardTabs, that.springboardTabs) &&
                Objects.equals(springboardConfig, that.springboardConfig) &&
                Objects.equals(pinning, that.pinning) &&
                Objects.equals(editorialPicksConfiguration, that.editorialPicksConfiguration) &&
                Objects.equals(analyticsData, that.analyticsData) &&
                Objects.equals(relatedPushTopicId, that.relatedPushTopicId) &&
                Objects.equals(getSpringboardConfig(), that.getSpringboardConfig());
    }

    @Override
    public int hashCode() {
        // Arrays are kept out of Objects.hash, which would hash them by identity; they are folded
        // in below with content-based Arrays.hashCode, so equal objects hash alike.
        int result = Objects.hash(identifier, name, title, productTag, organizationTag, newsFeedConfig, urlContent,
            publishDateTimezone, springboardConfig, pinning, editorialPicksConfiguration, analyticsData, relatedPushTopicId,
            getSpringboardConfig());
        // Each step multiplies by 31 before adding, so the order of the five arrays affects the
        // result.
        result = 31 * result + Arrays.hashCode(mainProductTags);
        result = 31 * result + Arrays.hashCode(secondaryProductTags);
        result = 31 * result + Arrays.hashCode(productTags);
        result = 31 * result + Arrays.hashCode(publishDateAdditionalSecondaryProductTags);
        result = 31 * result + Arrays.hashCode(springboardTabs);
        return result;
    }

    /**
     * A news tab has a feed config and no product tag of any kind; the productTag check repeats
     * what getProductTags() == null already implies.
     */
    public boolean isNewsTab() {
        return newsFeedConfig != null
            && getProductTags() == null
            && productTag == null
            && mainProductTags == null
            && secondaryProductTags == null;
    }

    @Override
    public String toString() {
        return "TabConfiguration{" +
                "mainProductTags=" + Arrays.toString(mainProductTags) +
                ", identifier='" + identifier + '\'' +
                ", name='" + name + '\'' +
                ", secondaryProductTags=" + Arrays.toString(secondaryProductTags) +
                ", productTag='" + productTag + '\'' +
                ", productTags=" + Arrays.toString(productTags) +
                ", organizationTag='" + organizationTag + '\'' +
                ", newsFeedConfig=" + newsFeedConfig +
                ", urlContent='" + urlContent + '\'' +
                ", publishDateAdditionalSecondaryProductTags=" + Arrays.toString(publishDateAdditionalSecondaryProductTags) +
                ", publishDateTimezone='" + publishDateTimezone + '\'' +
                ", springboardTabs=" + Arrays.toString(springboardTabs) +
                ", springboardConfig=" + springboardConfig +
                ", pinning='" + pinning + '\'' +
                ", editorialPicksConfiguration=" + editorialPicksConfiguration +
                ", analyticsData='" + analyticsData + '\'' +
                '}';
    }

    /*
       Setters
     */

    public void setIdentifier(String identifier) {
        // A non-null value here takes precedence over the name and UUID fallbacks in
        // getIdentifier.
        this.identifier = identifier;
    }

    /*
       Types
     */

    @IntDef({ PINNING_NONE, PINNING_LEFT, PINNING_RIGHT })
    @Retention(RetentionPolicy.SOURCE)
    public @interface Pinning {
    }
}
