/*
 * Gives an ArrayList of DatabaseItem its own class name, with an empty constructor and one that
 * copies a given collection.
 */
package se.tornerix.myquicknotes.database.types;

import java.util.ArrayList;
import java.util.Collection;

public class ListOfDatabaseItem extends ArrayList<DatabaseItem> {
    public ListOfDatabaseItem(Collection<? extends DatabaseItem> c) {
        super(c);
    }

    public ListOfDatabaseItem() {
        super();
    }
}
