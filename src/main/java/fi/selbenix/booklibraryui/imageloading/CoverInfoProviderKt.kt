/*
 * Picks a placeholder cover drawable when a given drawable resource id is zero or negative.
 */
@file:JvmName("CoverInfoProviderKt")

package fi.selbenix.booklibraryui.imageloading

import fi.selbenix.booklibraryui.R

internal val FALLBACK_DEFAULT: Int = R.drawable.booklibraryui_missing_cover
internal val FALLBACK_PLAYLIST: Int = R.drawable.booklibraryui_empty_playlist

/**
 * With a null fallback the value is kept even when zero or negative; e.g. 0 with FALLBACK_DEFAULT
 * gives FALLBACK_DEFAULT.
 */
internal fun fallbackIfZeroOrNegative(value: Int, fallback: Int?): Int =
    if (value > 0 || fallback == null) value else fallback
