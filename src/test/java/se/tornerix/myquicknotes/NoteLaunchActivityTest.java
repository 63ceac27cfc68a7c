/*
 * Checks NoteLaunchActivity, which turns shared text, an NFC note or a plain start into a new note
 * and hands it to NoteActivity. Each test runs the launcher and takes the NoteActivity intent it
 * started, which must carry a note id. It then opens that editor, so the note's text, mode and
 * colour can be read.
 */
package se.tornerix.myquicknotes;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import se.tornerix.myquicknotes.activitys.NoteActivity;
import se.tornerix.myquicknotes.activitys.NoteLaunchActivity;
import se.tornerix.myquicknotes.database.types.FormatterType;
import se.tornerix.myquicknotes.database.types.SimpleDatabaseItem;
import se.tornerix.myquicknotes.widgets.EditTextWithFormatter;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static se.tornerix.myquicknotes.database.types.BackgroundImage.BLUE;

public class NoteLaunchActivityTest extends AppTestBase {

    /**
     * MIME type of an NDEF record carrying one note as JSON.
     */
    private static final String NOTE = "application/vnd.se.tornerix.myquicknotes.note";

    private ActivityController<NoteActivity> editor;

    /** Starts the quick-note entry with the intent and then the editor it opens; returns the editor's text view. */
    private EditTextWithFormatter launch(Intent intent) {
        // setup runs the launcher's lifecycle, during which it starts the editor.
        NoteLaunchActivity launcher = Robolectric.buildActivity(NoteLaunchActivity.class, intent).setup().get();
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(NoteActivity.class.getName(), started.getComponent().getClassName());
        assertNotNull(started.getStringExtra(NoteActivity.NOTE_ID));
        editor = Robolectric.buildActivity(NoteActivity.class, started).setup();
        shadowOf(getMainLooper()).idle();
        return editor.get().findViewById(R.id.notelayoutedittext);
    }

    @Test
    public void sharedTextOpensANewNoteInTheModeItsFirstLineShows() {
        // Shared plain text whose first line starts with a bullet opens in BULLET_LIST mode.
        EditTextWithFormatter text = launch(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "•  milk\n•  eggs"));

        assertEquals("•  milk\n•  eggs", text.getText().toString());
        assertEquals(FormatterType.BULLET_LIST, text.getFormatterType());
    }

    @Test
    public void aNoteReceivedByNfcOpensWithItsTextModeAndColour() {
        EditTextWithFormatter text = launch(ndefIntent(NOTE,
                new SimpleDatabaseItem("☐  milk\n☑  eggs", FormatterType.CHECK_LIST, BLUE).toJson()));

        assertEquals("☐  milk\n☑  eggs", text.getText().toString());
        assertEquals(FormatterType.CHECK_LIST, text.getFormatterType());
        // Pausing the editor stores the note, so the received colour can be read from the
        // database.
        editor.pause();
        assertEquals(BLUE, stored().get(0).getBackground());
    }

    @Test
    public void aPlainStartOpensAnEmptyNote() {
        assertEquals("", launch(new Intent(Intent.ACTION_MAIN)).getText().toString());
    }

    @Test
    public void aRecreatedEntryOpensNoSecondNote() {
        // After the first start, recreating the launcher must not start a second editor.
        ActivityController<NoteLaunchActivity> launcher = Robolectric.buildActivity(NoteLaunchActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        assertNotNull(shadowOf(launcher.get()).getNextStartedActivity());

        launcher.recreate();

        assertNull(shadowOf(launcher.get()).getNextStartedActivity());
    }

    @Test
    public void aMalformedNfcNoteFallsBackToAnEmptyNote() {
        // JSON that fails to parse yields an empty note in plain mode.
        EditTextWithFormatter text = launch(ndefIntent(NOTE, "{not json"));

        assertEquals("", text.getText().toString());
        assertEquals(FormatterType.NONE, text.getFormatterType());
    }
}
