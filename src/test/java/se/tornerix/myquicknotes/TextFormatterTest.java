/*
 * Checks how EditTextWithFormatter keeps a prefix on every line for bullet and check lists. Each
 * test sets plain text and then a formatter type, edits the Editable directly and compares the
 * resulting string, so prefixes are expected to be present as soon as the type is set.
 */
package se.tornerix.myquicknotes;

import android.text.Editable;

import org.junit.Test;

import se.tornerix.myquicknotes.database.types.FormatterType;
import se.tornerix.myquicknotes.widgets.EditTextWithFormatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TextFormatterTest extends AppTestBase {

    private EditTextWithFormatter editor(String text, FormatterType type) {
        EditTextWithFormatter editor = new EditTextWithFormatter(app);
        editor.setText(text);
        editor.setFormatterType(type);
        return editor;
    }

    /**
     * Deletes the character before cursor as a backspace would, so cursor must be at least 1.
     */
    private static String backspaceAt(EditTextWithFormatter editor, int cursor) {
        Editable text = editor.getText();
        text.delete(cursor - 1, cursor);
        return text.toString();
    }

    @Test
    public void erasingAPrefixJoinsItsLineToTheOneAboveButTheFirstLineKeepsIts() {
        EditTextWithFormatter bullets = editor("milk\neggs", FormatterType.BULLET_LIST);
        // Cursor 11 deletes index 10, the second prefix's last space; the expected text loses that
        // whole prefix and the newline.
        assertEquals("•  milkeggs", backspaceAt(bullets, "•  milk\n•  ".length()));
        // Index 2 lies in the first line's prefix, and the text is expected to stay unchanged.
        assertEquals("•  milkeggs", backspaceAt(bullets, "•  ".length()));

        EditTextWithFormatter emptyLastLine = editor("milk\n", FormatterType.CHECK_LIST);
        // A trailing newline still yields a boxed empty last line.
        assertEquals("☐  milk\n☐  ", emptyLastLine.getText().toString());
        assertEquals("☐  milk", backspaceAt(emptyLastLine, "☐  milk\n☐  ".length()));
    }

    @Test
    public void textOutsidePrefixesEditsFreelyButTypingInsideOneIsDropped() {
        EditTextWithFormatter bullets = editor("milk", FormatterType.BULLET_LIST);
        assertEquals("•  mil", backspaceAt(bullets, "•  milk".length()));
        bullets.getText().insert(1, "x");
        assertEquals("•  mil", bullets.getText().toString());

        EditTextWithFormatter boxes = editor("milk", FormatterType.CHECK_LIST);
        // Typing at index 0, inside the box, is expected to tick the box instead of inserting.
        boxes.getText().insert(0, "x");
        assertEquals("☑  milk", boxes.getText().toString());
    }

    @Test
    public void pastedLinesEachGetThePrefix() {
        EditTextWithFormatter boxes = editor("milk", FormatterType.CHECK_LIST);
        boxes.getText().append("\neggs\nbread");

        assertEquals("☐  milk\n☐  eggs\n☐  bread", boxes.getText().toString());
    }

    @Test
    public void onlyATickedBoxCountsAsChecked() {
        assertFalse(editor("☐  milk\n☐  eggs", FormatterType.CHECK_LIST).hasCheckedBox());
        assertTrue(editor("☐  milk\n☑  eggs", FormatterType.CHECK_LIST).hasCheckedBox());
    }
}
