package se.tornerix.myquicknotes;

import android.app.Application;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

import rx.Scheduler;
import rx.android.plugins.RxAndroidPlugins;
import rx.android.plugins.RxAndroidSchedulersHook;
import rx.android.schedulers.AndroidSchedulers;
import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;
import se.tornerix.myquicknotes.database.NoteDatabase;
import se.tornerix.myquicknotes.database.types.BackgroundImage;
import se.tornerix.myquicknotes.database.types.DatabaseItem;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app's new-thread and main-thread work at once on the test's thread, so that each step a
 * test takes has finished when the next one starts; and reads and writes the notes' database.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Application app;

    @Before
    public void immediateSchedulers() {
        app = RuntimeEnvironment.getApplication();
        RxJavaHooks.setOnNewThreadScheduler(s -> Schedulers.immediate());
        RxAndroidPlugins.getInstance().reset();
        RxAndroidPlugins.getInstance().registerSchedulersHook(new RxAndroidSchedulersHook() {
            @Override
            public Scheduler getMainThreadScheduler() {
                return Schedulers.immediate();
            }
        });
        AndroidSchedulers.reset();
    }

    @After
    public void resetSchedulers() {
        RxJavaHooks.reset();
        RxAndroidPlugins.getInstance().reset();
        AndroidSchedulers.reset();
    }

    protected static DatabaseItem note(String id, String message, int sortOrder, BackgroundImage background) {
        return new DatabaseItem().setId(id).setMessage(message).setSortOrder(sortOrder).setBackground(background);
    }

    protected void store(DatabaseItem... items) {
        new NoteDatabase(app).save(Arrays.asList(items)).toBlocking().first();
    }

    protected List<DatabaseItem> stored() {
        return new NoteDatabase(app).list().toList().toBlocking().first();
    }

    protected DatabaseItem stored(String id) {
        return new NoteDatabase(app).find(id).toBlocking().firstOrDefault(null);
    }

    /** What Android hands an activity that an NFC tag with one record of this MIME type starts. */
    protected static Intent ndefIntent(String mimeType, String payload) {
        NdefRecord record = NdefRecord.createMime(mimeType, payload.getBytes());
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {new NdefMessage(record)});
    }

    /** Presses a button of the dialog shown last and lets its listener run. */
    protected static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** The first text a view or its children show. */
    protected static String textOf(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = textOf(((ViewGroup) view).getChildAt(i));
                if (text != null) {
                    return text;
                }
            }
        }
        return null;
    }
}
