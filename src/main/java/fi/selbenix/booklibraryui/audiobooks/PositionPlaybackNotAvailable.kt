package fi.selbenix.booklibraryui.audiobooks

/**
 * No playable position: the audiobook or its tracks are not known yet.
 */
object PositionPlaybackNotAvailable : PositionPlaybackInfo()
