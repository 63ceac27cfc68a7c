/*
 * Checks that NoteDatabase upgrades a version-one database, which has only a message column, and
 * that delete reports its result. The old file is written by hand with plain SQLite before any
 * NoteDatabase opens it, so the first list call runs the upgrade.
 */
package se.tornerix.myquicknotes;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import se.tornerix.myquicknotes.database.NoteDatabase;
import se.tornerix.myquicknotes.database.types.DatabaseItem;
import se.tornerix.myquicknotes.database.types.FormatterType;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static se.tornerix.myquicknotes.database.types.BackgroundImage.WHITE;

public class NoteDatabaseTest extends AppTestBase {

    @Test
    public void aVersionOneDatabaseKeepsEveryNoteWithANewIdAndItsListMode() {
        // This is the file name NoteDatabase opens, so the upgrade runs on this file.
        File path = app.getDatabasePath("myquicknotes");
        path.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        old.execSQL("CREATE TABLE myquicknotes (message TEXT)");
        for (String message : new String[] {"plain text", "•  milk\n•  eggs", "☐  bread"}) {
            ContentValues values = new ContentValues();
            values.put("message", message);
            old.insert("myquicknotes", null, values);
        }
        // Version 1 is what makes NoteDatabase treat the file as old.
        old.setVersion(1);
        old.close();

        Map<String, DatabaseItem> byMessage = new HashMap<>();
        for (DatabaseItem item : stored()) {
            byMessage.put(item.getMessage(), item);
        }

        assertEquals(3, byMessage.size());
        assertEquals(FormatterType.NONE, byMessage.get("plain text").getType());
        assertEquals(FormatterType.BULLET_LIST, byMessage.get("•  milk\n•  eggs").getType());
        // Each note's list mode follows from its text's prefix: a bullet gives BULLET_LIST, a box
        // gives CHECK_LIST and no prefix gives NONE.
        assertEquals(FormatterType.CHECK_LIST, byMessage.get("☐  bread").getType());
        // Every upgraded note gets an id of its own.
        assertEquals(3, byMessage.values().stream().map(DatabaseItem::getId).distinct().count());
    }

    @Test
    public void deleteReportsWhetherANoteWasRemoved() {
        store(note("a", "milk", 10, WHITE));
        NoteDatabase database = new NoteDatabase(app);

        // The first delete finds the row and returns true; the second finds none and returns
        // false.
        assertTrue(database.delete(note("a", "milk", 10, WHITE)).toBlocking().first());
        assertFalse(database.delete(note("a", "milk", 10, WHITE)).toBlocking().first());
        assertTrue(stored().isEmpty());
    }
}
