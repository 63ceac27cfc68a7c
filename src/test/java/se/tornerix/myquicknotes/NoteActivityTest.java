/*
 * Drives NoteActivity through Robolectric and checks what ends up in the notes' database. Each
 * editor is opened from NoteActivity.IntentWrapper, either for a new note or for a stored one. The
 * note id is taken from that intent, so tests can read the row back afterwards. Edits reach the
 * database as the activity goes away, so tests call leave, the pause, stop and destroy sequence,
 * before reading storage. Other tests cover the colour and list-mode buttons, check-box ticking,
 * the keyboard lock, sharing, copying, deleting and NFC sending.
 */
package se.tornerix.myquicknotes;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.NdefRecord;
import android.view.inputmethod.InputMethodManager;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import rx.Scheduler;
import rx.android.plugins.RxAndroidPlugins;
import rx.android.plugins.RxAndroidSchedulersHook;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.TestScheduler;

import se.tornerix.myquicknotes.activitys.NoteActivity;
import se.tornerix.myquicknotes.database.types.DatabaseItem;
import se.tornerix.myquicknotes.database.types.FormatterType;
import se.tornerix.myquicknotes.database.types.SimpleDatabaseItem;
import se.tornerix.myquicknotes.widgets.EditTextWithFormatter;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.tornerix.myquicknotes.database.types.BackgroundImage.GREEN;
import static se.tornerix.myquicknotes.database.types.BackgroundImage.WHITE;
import static se.tornerix.myquicknotes.database.types.BackgroundImage.YELLOW;

public class NoteActivityTest extends AppTestBase {

    private ActivityController<NoteActivity> controller;
    private String id;

    /**
     * Records the note id before building, since a new note's id is made by the wrapper and is
     * known only from the intent.
     */
    private NoteActivity open(NoteActivity.IntentWrapper intent) {
        id = intent.getStringExtra(NoteActivity.NOTE_ID);
        controller = Robolectric.buildActivity(NoteActivity.class, intent).setup().visible();
        shadowOf(getMainLooper()).idle();
        return controller.get();
    }

    private NoteActivity openNew() {
        return open(new NoteActivity.IntentWrapper(app).create());
    }

    /**
     * Stores the item first, so the editor opens with its text and settings.
     */
    private NoteActivity openStored(DatabaseItem item) {
        store(item);
        return open(new NoteActivity.IntentWrapper(app).load(item.getId()));
    }

    private EditTextWithFormatter editor() {
        return controller.get().findViewById(R.id.notelayoutedittext);
    }

    /**
     * Inserts at the cursor, so successive calls append like typing and Enter can be typed as
     * "\n".
     */
    private void type(String text) {
        editor().getText().insert(editor().getSelectionEnd(), text);
    }

    private String text() {
        return editor().getText().toString();
    }

    private void click(int id) {
        controller.get().findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Runs the closing lifecycle, after which the tests read what was saved.
     */
    private void leave() {
        controller.pause().stop().destroy();
    }

    @Test
    public void typedLinesAreStoredWhenSaveIsPressed() {
        openNew();
        type("milk\neggs\nbread");

        click(R.id.button_save);
        assertTrue(controller.get().isFinishing());
        leave();

        assertEquals("milk\neggs\nbread", stored(id).getMessage());
    }

    @Test
    public void backStoresTheEditOverTheStoredNote() {
        openStored(note("a", "old", 10, WHITE));
        type(" and new");

        // Back saves over the stored note: there is still one row, its text is extended and its
        // sort key 10 is untouched.
        controller.get().onBackPressed();
        leave();

        assertEquals(1, stored().size());
        assertEquals("old and new", stored("a").getMessage());
        assertEquals(10, stored("a").getSortOrder());
    }

    @Test
    public void leavingBeforeTheStoredNoteIsShownKeepsIt() {
        // Main-thread work goes to a TestScheduler that is never advanced, so the loaded note
        // never reaches the editor, and it still shows "" when leaving.
        final TestScheduler mainThread = new TestScheduler();
        RxAndroidPlugins.getInstance().reset();
        RxAndroidPlugins.getInstance().registerSchedulersHook(new RxAndroidSchedulersHook() {
            @Override
            public Scheduler getMainThreadScheduler() {
                return mainThread;
            }
        });
        AndroidSchedulers.reset();
        store(note("a", "old", 10, GREEN));
        controller = Robolectric.buildActivity(NoteActivity.class, new NoteActivity.IntentWrapper(app).load("a")).setup();
        assertEquals("", text());

        leave();

        // Leaving an editor that never showed the note must not save its empty text or default
        // colour over the stored one.
        assertEquals("old", stored("a").getMessage());
        assertEquals(GREEN, stored("a").getBackground());
    }

    @Test
    public void aNewNoteLeftEmptyStoresNothing() {
        // A new note saved with no text leaves the database empty.
        openNew();

        click(R.id.button_save);
        leave();

        assertTrue(stored().isEmpty());
    }

    @Test
    public void withoutANoteIdTheEditorCloses() {
        // An intent without NOTE_ID makes the editor finish during setup.
        controller = Robolectric.buildActivity(NoteActivity.class, new Intent(app, NoteActivity.class)).setup();

        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void colourButtonStepsTheBackgroundAndItIsStored() {
        openNew();
        type("note");

        // From a new note's starting colour, two presses reach yellow.
        click(R.id.button_next_color);
        click(R.id.button_next_color);
        leave();

        assertEquals(YELLOW, stored(id).getBackground());
    }

    @Test
    public void modeButtonStepsPlainBulletCheckPlainAndEnterCarriesThePrefix() {
        openNew();
        type("milk\neggs");

        // The first press prefixes every line with "•  "; an Enter after that starts the new line
        // with the same prefix.
        click(R.id.button_next_mode);
        assertEquals("•  milk\n•  eggs", text());
        type("\n");
        type("bread");
        assertEquals("•  milk\n•  eggs\n•  bread", text());

        click(R.id.button_next_mode);
        // The second press swaps the bullets for empty boxes, and the third removes the prefixes
        // and sets FormatterType.NONE.
        assertEquals("☐  milk\n☐  eggs\n☐  bread", text());

        click(R.id.button_next_mode);
        assertEquals("milk\neggs\nbread", text());
        assertEquals(FormatterType.NONE, editor().getFormatterType());

        // A fourth press starts the cycle again, and leave stores the bullet text and mode.
        click(R.id.button_next_mode);
        leave();
        assertEquals("•  milk\n•  eggs\n•  bread", stored(id).getMessage());
        assertEquals(FormatterType.BULLET_LIST, stored(id).getType());
    }

    @Test
    public void leavingACheckListWithATickedBoxAsksFirst() {
        openStored(note("a", "☐  milk\n☑  eggs", 10, WHITE).setType(FormatterType.CHECK_LIST));

        // Leaving a check list that has a ticked box asks first; answering no keeps the mode and
        // text as they were.
        click(R.id.button_next_mode);
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(FormatterType.CHECK_LIST, editor().getFormatterType());
        assertEquals("☐  milk\n☑  eggs", text());

        click(R.id.button_next_mode);
        assertEquals(app.getString(R.string.switch_to_next_mode),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Yes moves on to plain mode and strips the boxes, ticked or not.
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(FormatterType.NONE, editor().getFormatterType());
        assertEquals("milk\neggs", text());
    }

    @Test
    public void tappingALinesBoxTicksAndUnticksIt() {
        openStored(note("a", "☐  milk\n☐  eggs\n☐  bread", 10, WHITE).setType(FormatterType.CHECK_LIST));

        // In "☐  milk\n☐  eggs", indexOf("eggs") is 11, so 9 puts the cursor on the space after
        // the second box, and the tap ticks that line.
        editor().setSelection(text().indexOf("eggs") - 2);
        editor().performClick();
        assertEquals("☐  milk\n☑  eggs\n☐  bread", text());
        // Offset 0 is the first line's box, and tapping there ticks that line too.
        editor().setSelection(0);
        editor().performClick();
        assertEquals("☑  milk\n☑  eggs\n☐  bread", text());

        // Offset 8 is the second line's ticked box itself, and tapping it unticks it.
        editor().setSelection(text().indexOf("eggs") - 3);
        editor().performClick();
        assertEquals("☑  milk\n☐  eggs\n☐  bread", text());
    }

    /**
     * The button keeps its icon resource in the private mIcon field, read here by reflection to
     * tell which lock icon is shown.
     */
    private static int icon(FloatingActionButton button) throws Exception {
        Field icon = FloatingActionButton.class.getDeclaredField("mIcon");
        icon.setAccessible(true);
        return icon.getInt(button);
    }

    @Test
    public void lockButtonHidesTheKeyboardAndKeepsItAwayUntilPressedAgain() throws Exception {
        openNew();
        // The keyboard is shown first, so the lock press has something to hide.
        InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editor(), 0);
        FloatingActionButton lock = controller.get().findViewById(R.id.button_lock_mode);

        // Locking hides the keyboard, stops focus from reopening it and shows the closed lock; a
        // second press lets focus open the keyboard again and shows the open lock.
        click(R.id.button_lock_mode);
        assertFalse(shadowOf(imm).isSoftInputVisible());
        assertFalse(editor().getShowSoftInputOnFocus());
        assertEquals(R.drawable.ic_lock_close, icon(lock));

        click(R.id.button_lock_mode);
        assertTrue(editor().getShowSoftInputOnFocus());
        assertEquals(R.drawable.ic_lock_open, icon(lock));
    }

    @Test
    public void shareSendsTheTextThroughTheChooser() {
        openNew();
        type("milk\neggs");

        click(R.id.button_share);

        // Share starts a chooser titled with share_note that wraps a plain-text ACTION_SEND of the
        // editor's text.
        Intent chooser = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(app.getString(R.string.share_note), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("milk\neggs", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void copyPutsTheTextOnTheClipboard() {
        openNew();
        type("milk\neggs");

        click(R.id.button_copy);

        // Copy puts the text on the clipboard and confirms with a toast.
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("milk\neggs", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.text_copy), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteRemovesTheNoteOnlyWhenConfirmed() {
        openStored(note("a", "milk", 10, WHITE));

        // No keeps the editor open and the note stored; yes finishes the editor, and the note is
        // gone once it has closed.
        click(R.id.button_delete);
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(controller.get().isFinishing());
        assertEquals("milk", stored("a").getMessage());

        click(R.id.button_delete);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(controller.get().isFinishing());
        leave();
        assertNull(stored("a"));
    }

    @Test
    public void nfcSendsTheNoteWithItsModeAndColour() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // The typed Enter in check-list mode gives "eggs" a box prefix.
        openStored(note("a", "☐  milk", 10, GREEN).setType(FormatterType.CHECK_LIST));
        type("\neggs");

        // The sent note holds the unsaved line along with the mode and colour, so the message is
        // built from the editor's current state.
        NdefRecord record = shadowOf(NfcAdapter.getDefaultAdapter(app)).getNdefPushMessageCallback()
                .createNdefMessage(null).getRecords()[0];

        assertEquals("application/vnd.se.tornerix.myquicknotes.note", record.toMimeType());
        SimpleDatabaseItem sent = new Gson().fromJson(new String(record.getPayload()), SimpleDatabaseItem.class);
        assertEquals("☐  milk\n☐  eggs", sent.getMessage());
        assertEquals(FormatterType.CHECK_LIST, sent.getType());
        assertEquals(GREEN, sent.getBackground());
    }
}
