package fi.selbenix.common.appconfig;

/**
 * Configuration read by the SDK; only the ads identifier is exposed.
 */
public interface SdkConfig {
    String getAdsIdentifier();
}
