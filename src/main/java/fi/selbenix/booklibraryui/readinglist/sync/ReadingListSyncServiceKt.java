package fi.selbenix.booklibraryui.readinglist.sync;

import fi.selbenix.booklibraryui.model.ReadingList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import kotlin.collections.CollectionsKt;

public final class ReadingListSyncServiceKt {
  // Applies the edits to the local items: adds activated items, drops removed ones,
  // keeps the first item per guid and sorts the result by guid.
  public static final List<ReadingListItem> mergeReadingListEdits(List<IdentifiedReadingListEdit> edits, ReadingList local) {
    // With null edits both lists stay empty, so the local items are only filtered, deduplicated
    // and sorted.
    List newItems = CollectionsKt.emptyList();
    if (edits != null) {
        List<IdentifiedReadingListEdit> activeEdits = new ArrayList<>();
        for (IdentifiedReadingListEdit edit : edits) {
            if (edit.getEdit().getNewState() == ReadingListEdit.NewState.ACTIVE) {
                activeEdits.add(edit);
            }
        }
        List<ReadingListItem> activeItems = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(activeEdits, 10));
        for (IdentifiedReadingListEdit edit : activeEdits) {
            activeItems.add(new ReadingListItem(edit.getEdit().getContentGuid(), edit.getEdit().getChangedAt()));
        }
        newItems = activeItems;
    }

    List removedContentGuids = CollectionsKt.emptyList();
    if (edits != null) {
        List<IdentifiedReadingListEdit> removedEdits = new ArrayList<>();
        for (IdentifiedReadingListEdit edit : edits) {
            if (edit.getEdit().getNewState() == ReadingListEdit.NewState.REMOVED) {
                removedEdits.add(edit);
            }
        }
        List<Object> guids = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(removedEdits, 10));
        for (IdentifiedReadingListEdit edit : removedEdits) {
            guids.add(edit.getEdit().getContentGuid());
        }
        removedContentGuids = guids;
    }

    if (local != null) {
        List<ReadingListItem> localItems = local.getItems();
        if (localItems != null) {
            // Local items come before edited ones, so on a duplicate guid the local entry and its
            // timestamp win over the edit's.
            List<ReadingListItem> allItems = CollectionsKt.plus((Collection<ReadingListItem>) localItems, (Iterable<ReadingListItem>) newItems);
            List<ReadingListItem> keptItems = new ArrayList<>();
            for (ReadingListItem item : allItems) {
                // Removal beats activation: a guid with both an ACTIVE and a REMOVED edit is
                // dropped, whatever the edit order.
                if (!removedContentGuids.contains(item.getGuid())) {
                    keptItems.add(item);
                }
            }
            HashSet<Object> seenGuids = new HashSet<>();
            List<ReadingListItem> distinctItems = new ArrayList<>();
            for (ReadingListItem item : keptItems) {
                if (seenGuids.add(item.getGuid())) {
                    distinctItems.add(item);
                }
            }
            // Guids are compared by their toString text, so the order is lexicographic. For
            // example, "10" sorts before "9".
            return CollectionsKt.sortedWith(distinctItems, new Comparator<ReadingListItem>() {
                @Override
                public int compare(ReadingListItem first, ReadingListItem second) {
                    return first.getGuid().toString().compareTo(second.getGuid().toString());
                }
            });
        }
    }

    // A null local list or null items gives an empty result, and any activated edits are discarded
    // with it.
    List<ReadingListItem> emptyItems = CollectionsKt.emptyList();
    return emptyItems;
  }
}
