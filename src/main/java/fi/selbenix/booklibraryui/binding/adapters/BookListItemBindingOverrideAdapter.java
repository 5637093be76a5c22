/*
 * Exposes the views of one book list row as a contract: the root, the cover with its positioning
 * container, selection overlay and progress overlay, the read and listen buttons with their disk
 * variants, the title and author labels, and the rating group.
 */
package fi.selbenix.booklibraryui.binding.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public interface BookListItemBindingOverrideAdapter {

    View getRoot();
    View getBooklibraryuiBookListItemCoverPositioningContainer();
    View getBooklibraryuiBookListItemCoverSelectedOverlay();

    ImageView getBookListItemCover();
    ProgressOverlayBindingOverrideAdapter getBooklibraryuiProgressOverlay();
    ImageView getBookListReadButton();
    ImageView getBookListReadDiskButton();
    ImageView getBookListListenButton();
    ImageView getBookListListenDiskButton();

    TextView getBookListItemTitle();
    TextView getBookListItemAuthor();

    View getBooklibraryuiBookListItemRatingContainer();
    ImageView getBooklibraryuiBookListItemRatingIcon();
    TextView getBooklibraryuiBookListItemRatingLabel();
}
