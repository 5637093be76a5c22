/*
 * Callbacks from a puzzle view for box taps, character changes, going back and switching
 * orientation.
 */
package fi.selbenix.editions.reader.crosswords;

public interface PuzzleViewListener {
    void boxTapped(String boxPoint);
    void charChanged(String boxPoint, String newCharString);
    void goBack();
    void switchOrientation();
}
