/*
 * Reads jwt from a nullable EntitlementsProvider; a null receiver yields null instead of throwing.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.entitlements.EntitlementsProvider

internal suspend fun EntitlementsProvider?.standaloneAppLoginStateProviderJwt() = this?.jwt
