/*
 * Opens a note editor on top of the main screen when the app is launched. Text shared with
 * ACTION_SEND becomes a new note with an auto-detected list format. An NFC NDEF intent has its
 * first record parsed as a JSON note. Any other launch, or any exception while reading the intent,
 * opens an empty note. A boolean written in onSaveInstanceState stops a recreated activity from
 * opening a second editor.
 */
package se.tornerix.myquicknotes.activitys;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Bundle;

import com.google.gson.Gson;

import se.tornerix.myquicknotes.ListTypes;
import se.tornerix.myquicknotes.database.types.BackgroundImage;
import se.tornerix.myquicknotes.database.types.SimpleDatabaseItem;

public class NoteLaunchActivity extends MainActivity {
    private static final String HAS_LAUNCH = "has_launch_note";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // State saved by this class always carries the flag set in onSaveInstanceState, so a
        // recreated instance shows the grid and starts no second note.
        if (savedInstanceState == null || !savedInstanceState.getBoolean(HAS_LAUNCH, false)) {
            if (savedInstanceState != null) {
                savedInstanceState.putBoolean(HAS_LAUNCH, true);
            }
            try {
                if (getIntent() != null) {
                    // Both the action and a non-null text extra are required; a send without text
                    // falls through to the empty-note launch below.
                    if (Intent.ACTION_SEND.equals(getIntent().getAction()) && getIntent().getStringExtra(Intent.EXTRA_TEXT) != null) {
                        String msg = getIntent().getStringExtra(Intent.EXTRA_TEXT);
                        new NoteActivity.IntentWrapper(this).create()
                                .message(new SimpleDatabaseItem(msg, new ListTypes(this).autoDetect(msg), BackgroundImage.DEFAULT)).start(this);
                        return;
                    } else if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction())) {
                        // Only the first NDEF message and its first record are read; a missing
                        // array or a wrong element type throws and lands in the catch.
                        NdefMessage ndef = (NdefMessage) getIntent().getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)[0];
                        // The payload bytes are decoded with the platform default charset and must
                        // hold the JSON form that SimpleDatabaseItem.toJson produces.
                        SimpleDatabaseItem msg = new Gson().fromJson(new String(ndef.getRecords()[0].getPayload()), SimpleDatabaseItem.class);
                        new NoteActivity.IntentWrapper(this).create().message(msg).start(this);
                        return;
                    }
                }
                new NoteActivity.IntentWrapper(this).create().start(this);
            } catch (Exception ignored) {
                new NoteActivity.IntentWrapper(this).create().start(this);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Setting the flag before calling super means every saved state carries it, which onCreate
        // checks on recreation.
        if (outState != null) {
            outState.putBoolean(HAS_LAUNCH, true);
        }
        super.onSaveInstanceState(outState);
    }
}
