/*
 * Checks how DatabaseItemOrder gives notes integer sort keys. A moved note takes the midpoint
 * between its new neighbours, or the midpoint toward zero or Integer.MAX_VALUE when it lands at an
 * end. The list the order was built on is kept sorted in place. When no integer fits between the
 * neighbours, the keys are spread out again and every changed note is returned, so the caller
 * knows which notes to save.
 */
package se.tornerix.myquicknotes;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import se.tornerix.myquicknotes.database.types.DatabaseItem;
import se.tornerix.myquicknotes.util.DatabaseItemOrder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static se.tornerix.myquicknotes.database.types.BackgroundImage.WHITE;

public class DatabaseItemOrderTest {

    /**
     * Builds notes with ids n0, n1, ... in argument order, each with the given sort key.
     */
    private static List<DatabaseItem> notes(int... sortOrders) {
        List<DatabaseItem> notes = new ArrayList<>();
        for (int sortOrder : sortOrders) {
            notes.add(AppTestBase.note("n" + notes.size(), "note " + notes.size(), sortOrder, WHITE));
        }
        return notes;
    }

    private static List<String> ids(List<DatabaseItem> items) {
        List<String> ids = new ArrayList<>();
        for (DatabaseItem item : items) {
            ids.add(item.getId());
        }
        return ids;
    }

    @Test
    public void movesTakeTheKeyBetweenTheNeighboursOrPastTheEnds() {
        List<DatabaseItem> items = notes(100, 200, 300);
        DatabaseItem a = items.get(0), b = items.get(1), c = items.get(2);
        DatabaseItemOrder order = new DatabaseItemOrder(items);

        // c goes in front of a, the first note, so it takes (0 + 100) / 2 = 50 and is the only
        // note changed.
        assertEquals(Arrays.asList(c), order.moveBefore(c, a));
        assertEquals(50, c.getSortOrder());
        // The order is now c 50, a 100, b 200; a already sits just before b, so its key becomes
        // (100 + 200) / 2 = 150.
        order.moveBefore(a, b);
        assertEquals(150, a.getSortOrder());
        // Between a at 150 and b at 200, c gets 175.
        order.moveAfter(c, a);
        assertEquals(175, c.getSortOrder());
        // b at 200 is last, so a takes the midpoint up to Integer.MAX_VALUE, and the final order
        // is c, b, a.
        order.moveAfter(a, b);
        assertEquals(200 + (Integer.MAX_VALUE - 200) / 2, a.getSortOrder());
        assertEquals(Arrays.asList("n2", "n1", "n0"), ids(items));
    }

    @Test
    public void keysWithNoRoomLeftAreSpreadAgainAndAllReturned() {
        List<DatabaseItem> items = notes(1, 2, 3);
        DatabaseItemOrder order = new DatabaseItemOrder(items);

        // Keys 2 and 3 leave no integer between them, so all three notes get new keys and all come
        // back.
        List<DatabaseItem> changed = order.moveAfter(items.get(0), items.get(1));

        // After spreading, n1 and n2 sit at 2 and 3 steps of Integer.MAX_VALUE / 5, and n0 takes
        // the midpoint between them.
        int step = Integer.MAX_VALUE / 5;
        assertTrue(changed.containsAll(items));
        assertEquals(Arrays.asList("n1", "n0", "n2"), ids(items));
        assertEquals(2 * step, items.get(0).getSortOrder());
        assertEquals(2 * step + step / 2, items.get(1).getSortOrder());
        assertEquals(3 * step, items.get(2).getSortOrder());
    }

    @Test
    public void unorderedNotesGetKeysAfterTheOrderedOnes() {
        // Integer.MAX_VALUE marks the last two notes as unordered; rebuild returns only those two,
        // each halfway between the key before it and Integer.MAX_VALUE.
        List<DatabaseItem> items = notes(100, Integer.MAX_VALUE, Integer.MAX_VALUE);
        DatabaseItemOrder order = new DatabaseItemOrder(items);

        List<DatabaseItem> changed = order.rebuild();

        int first = 100 + (Integer.MAX_VALUE - 100) / 2;
        assertEquals(Arrays.asList("n1", "n2"), ids(changed));
        assertEquals(first, items.get(1).getSortOrder());
        assertEquals(first + (Integer.MAX_VALUE - first) / 2, items.get(2).getSortOrder());
    }

    @Test
    public void equalKeysKeepCreationOrder() {
        // Equal keys are broken by creation time, earliest first, as soon as the order is built.
        List<DatabaseItem> items = notes(100, 100);
        items.get(0).setCreated(new Date(2000));
        items.get(1).setCreated(new Date(1000));

        new DatabaseItemOrder(items);

        assertEquals(Arrays.asList("n1", "n0"), ids(items));
    }

    @Test(expected = IllegalArgumentException.class)
    public void movingANoteThatIsNotInTheListIsRefused() {
        List<DatabaseItem> items = notes(100, 200);
        // A separately built note is refused, even though it has the id n0 that the list also
        // holds.
        new DatabaseItemOrder(items).moveBefore(notes(100).get(0), items.get(1));
    }
}
