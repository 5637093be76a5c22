/*
 * Gives the SDK configuration's ads identifier, which may be null.
 */
package fi.selbenix.common.appconfig

interface SdkConfig {
    val adsIdentifier: String?
}
