/*
 * Private menu item ids 1, 2 and 4 for the audio, text and mark-as-read actions.
 */
package fi.selbenix.booklibraryui.controllers;

public final class BookActionsMenuControllerKt {
    private static final int ITEM_ID_AUDIO = 1;
    private static final int ITEM_ID_TEXT = 2;
    private static final int ITEM_ID_MARK_AS_READ = 4;
}
