// Stand-in for the Readium toolkit (not served by any registry): HTTP client handed to the parsers (publications here are local files).
package org.readium.r2.shared.util.http

/** The HTTP client of the asset and publication openers; local publications make no requests. */
class DefaultHttpClient
