package se.tornerix.myquicknotes.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import se.tornerix.myquicknotes.database.types.DatabaseItem;

/**
 * Items that are ordered manually in the GUI need a sort order (ASC) in the database.
 *
 * Instead of renumbering all following elements on every drag-n-drop move,
 * this helper allocates a new {@code int} key in the free space between the
 * neighbouring elements, and rebuilds all keys when no space is left.
 */
public class DatabaseItemOrder implements Comparator<DatabaseItem> {

    /**
     * Kept sorted with this comparator. It is null with the no-arg constructor, so only compare()
     * can be used then.
     */
    private final List<DatabaseItem> items;

    public DatabaseItemOrder() {
        this.items = null;
    }

    public DatabaseItemOrder(List<DatabaseItem> items) {
        // Sorts the caller's list in place.
        if (items != null)
            Collections.sort(items, this);
        this.items = items;
    }

    /**
     * Check if the values allow more divisions => rebuild and return all changeid items
     *
     * @return A list with all changed items (empty list if no rebuild was needed)
     */
    public List<DatabaseItem> rebuild() {
        boolean needRebuild = false;
        List<DatabaseItem> changedItems = new ArrayList<>();

        //Detect out of positive range (can't allocation any new value if true)
        int lastItem = 0;
        for (DatabaseItem item : items) {
            // Keys must rise by at least 3 from 0 onwards, which leaves room for a midpoint
            // between any neighbours and below the first.
            if (lastItem + 2 >= item.sortOrder) {
                needRebuild = true;
                break;
            }
            if (item.sortOrder == Integer.MAX_VALUE) {
                //Re-allocation of positive range
                lastItem = item.sortOrder = lastItem + ((Integer.MAX_VALUE - lastItem) / 2);
                changedItems.add(item);
            } else
                lastItem = item.sortOrder;
        }
        if (needRebuild) {
            // Spreads keys evenly and leaves room below the first and above the last. For 3 items
            // the step is 2147483647 / 5 = 429496729, giving 429496729, 858993458 and 1288490187.
            // The + 2 also keeps an empty list from dividing by zero.
            int multiSize = (Integer.MAX_VALUE / (items.size() + 2));

            //Do a rebuild of the whole db
            changedItems.clear();
            int i = multiSize;
            for (DatabaseItem item : items) {
                item.sortOrder = i;
                i += multiSize;
            }
            changedItems.addAll(items);
        }
        return changedItems;
    }

    public List<DatabaseItem> moveBefore(DatabaseItem src, DatabaseItem dst) {
        List<DatabaseItem> effected = rebuild();
        // src is appended even when the rebuild already listed it.
        effected.add(src);

        //Checked move before
        int indexSrc = items.indexOf(src);
        if (indexSrc == -1)
            throw new IllegalArgumentException("Src element do not exists.");
        int indexDest = items.indexOf(dst);
        if (indexDest == -1)
            throw new IllegalArgumentException("Src element do not exists.");

        // Before the first item, src gets half of dst's key. For example, 429496729 gives
        // 214748364.
        if (indexDest == 0)
            //At bottom
            src.setSortOrder(dst.sortOrder / 2);
        else {
            //Between
            int top = items.get(indexDest - 1).sortOrder;
            int bottom = dst.sortOrder;
            // Midpoint between the previous item and dst. For example, 100 and 200 give 150.
            src.setSortOrder(top + ((bottom - top) / 2));
        }

        //Resort the list with the src added (the sort value set for it do the trick)
        Collections.sort(items, this);
        return effected;
    }

    public List<DatabaseItem> moveAfter(DatabaseItem src, DatabaseItem dst) {
        List<DatabaseItem> effected = rebuild();
        effected.add(src);

        //Move and resort the list with the moved src added (the sort value picked for it do the trick)
        uncheckMoveAfter(src, dst);
        Collections.sort(items, this);

        return effected;
    }

    private void uncheckMoveAfter(DatabaseItem src, DatabaseItem dst) {
        int indexSrc = items.indexOf(src);
        if (indexSrc == -1)
            throw new IllegalArgumentException("Src element do not exists.");
        int indexDest = items.indexOf(dst);
        if (indexDest == -1)
            throw new IllegalArgumentException("Src element do not exists.");

        // After the last item, src goes halfway between dst and MAX_VALUE.
        if (indexDest == items.size() - 1)
            //At top
            src.setSortOrder(dst.sortOrder + ((Integer.MAX_VALUE - dst.sortOrder) / 2));
        else {
            //Between
            int top = dst.sortOrder;
            int bottom = items.get(indexDest + 1).sortOrder;
            src.setSortOrder(top + ((bottom - top) / 2));
        }
    }

    /**
     * Orders by sort order, and by creation time when the sort orders are equal.
     */
    @Override
    public int compare(DatabaseItem lhs, DatabaseItem rhs) {
        // Equal keys fall back to creation time, so the order stays deterministic.
        if (lhs.sortOrder == rhs.sortOrder)
            return lhs.getCreated().compareTo(rhs.getCreated());
        return (lhs.sortOrder - rhs.sortOrder);
    }

}
