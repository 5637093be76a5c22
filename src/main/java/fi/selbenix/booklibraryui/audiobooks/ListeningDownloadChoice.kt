/*
 * Root type for download choices made when starting to listen.
 */
package fi.selbenix.booklibraryui.audiobooks

internal sealed class ListeningDownloadChoice
