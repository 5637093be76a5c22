package fi.selbenix.common.utils

import fi.selbenix.common.extensions.ifNotNullOrBlank

/**
 * Get the first 10 characters of the SDK's git commit hash.
 */
public fun richieSdkGitCommitHash(): String {
    // Yields the first 10 characters, or an empty string when the hash is blank.
    return "2973c1a5155ae5e6538d4e5fd5503cd2ffbd6369".ifNotNullOrBlank()?.take(10) ?: ""
}
