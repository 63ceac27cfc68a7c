/*
 * Drives MainActivity's note grid through Robolectric, with notes put straight into the database
 * beforehand and checked there afterwards. Each test starts the activity and then acts through
 * clicks, long presses, dialog answers or drag events. After each step the main looper is idled,
 * so the grid has redrawn before its tiles are read. Grid position 0 is the add tile and the notes
 * follow from position 1 in sort-key order, which the helpers and assertions rely on. Colour
 * filtering, reordering and NFC sending and receiving are checked against both the shown tiles and
 * the stored rows.
 */
package se.tornerix.myquicknotes;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.tornerix.myquicknotes.activitys.MainActivity;
import se.tornerix.myquicknotes.activitys.NoteActivity;
import se.tornerix.myquicknotes.database.types.DatabaseItem;
import se.tornerix.myquicknotes.database.types.ListOfDatabaseItem;
import se.tornerix.myquicknotes.widgets.DragAndDropGridView;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.tornerix.myquicknotes.database.types.BackgroundImage.BLUE;
import static se.tornerix.myquicknotes.database.types.BackgroundImage.RED;
import static se.tornerix.myquicknotes.database.types.BackgroundImage.WHITE;

public class MainActivityTest extends AppTestBase {

    /**
     * MIME type of the NDEF record carrying a whole list of notes as JSON, used by both the
     * sending and the receiving tests.
     */
    private static final String NOTES = "application/vnd.se.tornerix.myquicknotes.notes";

    private ActivityController<MainActivity> controller;

    /**
     * Keeps the controller in the field, so later helpers and recreate or destroy calls act on the
     * activity started here.
     */
    private MainActivity start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup().visible();
        shadowOf(getMainLooper()).idle();
        return controller.get();
    }

    private MainActivity start() {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    private DragAndDropGridView grid() {
        return controller.get().findViewById(R.id.mainlayoutgridbox);
    }

    /**
     * The grid holds child views only for visible rows, so an adapter position becomes a child
     * index by subtracting the first visible position; a position scrolled away gives null.
     */
    private View tile(int position) {
        shadowOf(getMainLooper()).idle();
        return grid().getChildAt(position - grid().getFirstVisiblePosition());
    }

    /**
     * Reads only the tiles currently laid out, which for three notes are the add tile and all of
     * them.
     */
    private List<String> tileTexts() {
        shadowOf(getMainLooper()).idle();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < grid().getChildCount(); i++) {
            texts.add(textOf(grid().getChildAt(i)));
        }
        return texts;
    }

    private void click(int id) {
        controller.get().findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Takes the next started intent off the shadow's queue, so each call sees a new one, and
     * checks that it opens the note editor.
     */
    private String startedNoteId() {
        Intent started = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(NoteActivity.class.getName(), started.getComponent().getClassName());
        return started.getStringExtra(NoteActivity.NOTE_ID);
    }

    private void storeThreeNotes() {
        // The notes are stored out of sort-key order and in three different colours, so the grid's
        // sorting and its colour filter both have something to show.
        store(note("c", "third", 30, BLUE), note("a", "first", 10, RED), note("b", "second", 20, WHITE));
    }

    @Test
    public void gridShowsAddTileThenNotesInSavedOrder() {
        storeThreeNotes();
        start();

        assertTrue(tile(0) instanceof AddNote);
        assertEquals(Arrays.asList(app.getString(R.string.add_item), "first", "second", "third"), tileTexts());
        assertTrue(tile(1) instanceof PreviewNote);
    }

    /**
     * Native graphics mode lets text really be measured at this screen size, which the fitting
     * checks below need.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void noteTextIsSizedToFitInsideTheTilePadding() {
        store(note("a", "short", 10, WHITE), note("b", "\u2022  bread\n\u2022  cheese", 20, WHITE),
                note("c", "\u2610  call Bo\n\u2611  pay rent", 30, WHITE));
        start();

        // The one-word note must be drawn larger than the two-line check list in tile 3.
        float shortSize = textView(tile(1)).getTextSize();
        float longSize = textView(tile(3)).getTextSize();
        assertTrue(shortSize + " > " + longSize, shortSize > longSize);
        for (int position = 1; position <= 3; position++) {
            TextView shown = textView(tile(position));
            // For each note, the laid-out text must be no taller than its view.
            assertTrue(shown.getLayout().getHeight() + " > " + shown.getHeight(), shown.getLayout().getHeight() <= shown.getHeight());
        }
    }

    /** The shown text view of a note tile's AutoResizeTextView. */
    private static TextView textView(View tile) {
        // Reaches the text through the tile's first child and then that child's first child.
        return (TextView) ((ViewGroup) ((ViewGroup) tile).getChildAt(0)).getChildAt(0);
    }

    @Test
    public void addTileAndAddButtonOpenTheEditorOnFreshIds() {
        storeThreeNotes();
        start();

        // Both the add tile and the add button open the editor.
        grid().performItemClick(tile(0), 0, 0);
        String fromTile = startedNoteId();
        click(R.id.button_add);
        String fromButton = startedNoteId();

        // Each opening gets its own id, and nothing is stored under that id until the editor
        // saves.
        assertTrue(fromTile != null && fromButton != null && !fromTile.equals(fromButton));
        assertNull(stored(fromTile));
    }

    @Test
    public void tappingANoteOpensItInTheEditor() {
        storeThreeNotes();
        start();

        grid().performItemClick(tile(2), 2, 2);

        assertEquals("b", startedNoteId());
    }

    @Test
    public void longPressOnANoteDeletesItOnlyWhenConfirmed() {
        storeThreeNotes();
        start();

        // A long press on a note is handled, returning true, and asks before deleting.
        assertTrue(grid().onItemLongClick(grid(), tile(1), 1, 1));
        answer(AlertDialog.BUTTON_NEGATIVE);
        // Answering no leaves all three notes stored.
        assertEquals(3, stored().size());

        grid().onItemLongClick(grid(), tile(1), 1, 1);
        answer(AlertDialog.BUTTON_POSITIVE);

        // After yes, note a is gone from both the grid and the database.
        assertEquals(Arrays.asList(app.getString(R.string.add_item), "second", "third"), tileTexts());
        assertNull(stored("a"));
        assertEquals(2, stored().size());
    }

    @Test
    public void colourButtonStepsThroughUsedColoursAndTheFilterOutlivesRecreation() {
        storeThreeNotes();
        start();

        // The colour button steps through the colours the stored notes use; the first press shows
        // only the red note.
        click(R.id.button_next_color);
        assertEquals(RED, controller.get().getCurrentColor());
        assertEquals(Arrays.asList(app.getString(R.string.add_item), "first"), tileTexts());

        click(R.id.button_next_color);
        assertEquals(BLUE, controller.get().getCurrentColor());
        // Recreating the activity keeps the blue filter that was set before.
        controller.recreate();
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList(app.getString(R.string.add_item), "third"), tileTexts());

        // The third press reaches white, and the grid shows all three notes again: four tiles
        // counting the add tile.
        click(R.id.button_next_color);
        assertEquals(WHITE, controller.get().getCurrentColor());
        assertEquals(4, tileTexts().size());
    }

    @Test
    public void reorderWobblesTheNotesAndADropMovesANoteForGood() {
        storeThreeNotes();
        start();

        // Reorder mode tags each note tile with true under ID_ANIMATION, but not the add tile.
        click(R.id.button_reorder);
        assertTrue(grid().isDragAndDropEnable());
        assertEquals(true, tile(1).getTag(DragAndDropGridView.ID_ANIMATION));
        assertFalse(Boolean.TRUE.equals(tile(0).getTag(DragAndDropGridView.ID_ANIMATION)));

        // Dropping "third" on "first" puts it at the first note's place. The second drop moves
        // "third" onto "first" at position 2, giving first, third, second.
        drop(tile(3), tile(1));
        assertEquals(Arrays.asList(app.getString(R.string.add_item), "third", "first", "second"), tileTexts());
        drop(tile(1), tile(2));
        assertEquals(Arrays.asList(app.getString(R.string.add_item), "first", "third", "second"), tileTexts());

        click(R.id.button_reorder);
        assertFalse(grid().isDragAndDropEnable());
        // Starting a fresh activity after destroying this one shows that the dropped order was
        // stored.
        controller.pause().stop().destroy();
        start();
        assertEquals(Arrays.asList(app.getString(R.string.add_item), "first", "third", "second"), tileTexts());
    }

    @Test
    public void inReorderModeALongPressDragsNotesButNotTheAddTile() {
        storeThreeNotes();
        start();
        click(R.id.button_reorder);

        // In reorder mode the add tile refuses a long press, while a note accepts one for
        // dragging, and no delete dialog appears.
        assertFalse(grid().onItemLongClick(grid(), tile(0), 0, 0));
        assertTrue(grid().onItemLongClick(grid(), tile(1), 1, 1));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void tilesScrolledAwayWhileWobblingStandStraightWhenReorderEnds() {
        // Thirty notes, so the grid has rows scrolled off screen.
        for (int i = 0; i < 30; i++) {
            store(note("n" + i, "note " + i, i, WHITE));
        }
        start();
        click(R.id.button_reorder);
        // Lets the wobble run for a while before scrolling to the end, so the first tiles leave
        // the screen while rotated.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        grid().setSelection(30);
        shadowOf(getMainLooper()).idle();

        // Reorder ends while those tiles are scrolled away; after scrolling back, every child must
        // show zero rotation.
        click(R.id.button_reorder);
        grid().setSelection(0);
        shadowOf(getMainLooper()).idle();

        for (int i = 0; i < grid().getChildCount(); i++) {
            assertEquals(0f, grid().getChildAt(i).getRotation(), 0f);
        }
    }

    /**
     * Hands the grid an ACTION_DROP event aimed at target that carries dragged, then idles so the
     * grid redraws.
     */
    private void drop(View dragged, View target) {
        // The grid is each tile's drag listener; Robolectric delivers no drop by itself.
        grid().onDrag(target, DragEvent.obtain(DragEvent.ACTION_DROP, 0, 0, 0, 0, 0, dragged, null, null, null, null, false));
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void infoButtonShowsTheAboutDialog() {
        start();

        click(R.id.button_info);

        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(app.getString(R.string.text_about), dialog.getTitle().toString());
        assertEquals(app.getString(R.string.text_about_message), dialog.getMessage().toString());
    }

    @Test
    public void nfcSendsTheNotesTheGridShows() {
        // With the NFC feature on, the activity registers a push callback, which the test then
        // calls directly.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        storeThreeNotes();
        start();
        // One press filters to the red note, so only "first" is sent.
        click(R.id.button_next_color);

        NdefRecord record = shadowOf(NfcAdapter.getDefaultAdapter(app)).getNdefPushMessageCallback()
                .createNdefMessage(null).getRecords()[0];

        assertEquals(NOTES, record.toMimeType());
        ListOfDatabaseItem sent = new Gson().fromJson(new String(record.getPayload()), ListOfDatabaseItem.class);
        assertEquals(1, sent.size());
        assertEquals("first", sent.get(0).getMessage());
    }

    @Test
    public void nfcReceivedNotesAreSavedBesideTheStoredOnes() {
        store(note("a", "mine", 10, WHITE));
        // A received note whose id is already stored does not replace the stored one; a note with
        // a new id is saved and shown.
        DatabaseItem sameId = note("a", "theirs", 10, RED);
        DatabaseItem other = note("x", "new one", 20, BLUE);

        start(ndefIntent(NOTES, new Gson().toJson(new ListOfDatabaseItem(Arrays.asList(sameId, other)))));

        assertEquals(app.getString(R.string.success_to_import_notes), ShadowToast.getTextOfLatestToast());
        assertEquals("mine", stored("a").getMessage());
        assertEquals("new one", stored("x").getMessage());
        assertEquals(Arrays.asList(app.getString(R.string.add_item), "mine", "new one"), tileTexts());
    }

    @Test
    public void nfcMalformedNotesAreIgnored() {
        // A payload that is not JSON gives no toast, stores nothing and leaves only the add tile.
        start(ndefIntent(NOTES, "not json"));

        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(stored().isEmpty());
        assertEquals(1, tileTexts().size());
    }
}
