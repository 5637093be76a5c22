/*
 * Root type for listening outcomes; subclasses show the player or ask for a position.
 */
package fi.selbenix.booklibraryui.audiobooks

internal sealed class ListeningBehavior
