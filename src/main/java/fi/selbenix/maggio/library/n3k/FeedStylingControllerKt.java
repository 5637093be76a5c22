/*
 * Collects the image display items of a list of positioned articles, descending into styling items
 * to reach nested children. findImages takes each article's display item in order and hands the
 * list to findDisplayItemImages, which returns images in depth-first order.
 */
package fi.selbenix.maggio.library.n3k;

import java.util.ArrayList;
import java.util.List;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;

public final class FeedStylingControllerKt {
    private static final List<DisplayItem.Image> findDisplayItemImages(List<? extends DisplayItem> items) {
        ArrayList<DisplayItem.Image> result = new ArrayList<>();
        for (DisplayItem item : items) {
            List<DisplayItem.Image> images;
            if (item instanceof DisplayItem.Image) {
                images = CollectionsKt.listOf((DisplayItem.Image) item);
            } else if (item instanceof DisplayItem.Styling) {
                // Recursion follows Styling children to any depth, so nested images come before
                // items that follow the Styling item.
                images = FeedStylingControllerKt.findDisplayItemImages(((DisplayItem.Styling) item).getChildren());
            } else {
                // Text, rectangle, spacer and video items hold no images here; any other
                // DisplayItem subtype throws NoWhenBranchMatchedException.
                if (!(item instanceof DisplayItem.Text) && !(item instanceof DisplayItem.Rectangle)
                        && !(item instanceof DisplayItem.Spacer) && !(item instanceof DisplayItem.Video)) {
                    throw new NoWhenBranchMatchedException();
                }
                images = CollectionsKt.emptyList();
            }
            CollectionsKt.addAll(result, images);
        }
        return result;
    }

    static final List<DisplayItem.Image> findImages(List<PositionedArticle> articles) {
        // Pre-sizes the list to the article count.
        ArrayList<DisplayItem> displayItems = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(articles, 10));
        for (PositionedArticle article : articles) {
            DisplayItem displayItem = article.getPositionedItem().getDisplayItem();
            displayItems.add(displayItem);
        }
        return FeedStylingControllerKt.findDisplayItemImages(displayItems);
    }
}
