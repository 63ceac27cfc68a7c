/*
 * Edits one note identified by the NOTE_ID intent extra and saves it back when the screen is
 * paused. getDocument() fetches the stored note by that id and is re-run on load, on delete and on
 * pause, while the editor, its format mode and currentBackground hold the unsaved changes. The
 * loaded flag links loading to saving: onPause writes nothing until onCreate has put the note into
 * the editor. Other activities start this screen through IntentWrapper, which sets the id and an
 * optional prefill message.
 */
package se.tornerix.myquicknotes.activitys;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import com.alertdialogpro.AlertDialogPro;
import com.google.gson.Gson;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

import se.tornerix.myquicknotes.R;
import se.tornerix.myquicknotes.database.NoteDatabase;
import se.tornerix.myquicknotes.database.types.BackgroundImage;
import se.tornerix.myquicknotes.database.types.DatabaseItem;
import se.tornerix.myquicknotes.database.types.FormatterType;
import se.tornerix.myquicknotes.database.types.SimpleDatabaseItem;
import se.tornerix.myquicknotes.widgets.EditTextWithFormatter;
import se.tornerix.myquicknotes.widgets.EditTextWithKeyboardControl;
import se.tornerix.myquicknotes.widgets.ObservableImageButton;

public class NoteActivity extends BaseActivity {

	/**
	 * Intent extra keys: NOTE_ID names the note to open, NOTE_MESSAGE holds a JSON
	 * SimpleDatabaseItem used to prefill an empty note.
	 */
	public static final String NOTE_ID = "note_id";
	public static final String NOTE_MESSAGE = "note_message";

    /**
     * Background picked for this note; read by the NFC callback and written to the database in
     * onPause.
     */
    private BackgroundImage currentBackground = BackgroundImage.DEFAULT;
    /**
     * Becomes true only at the end of the load in onCreate's onNext.
     */
    private boolean loaded = false;

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.notelayout);
		
		// Loads the note and fills the editor on the main thread; an intent without a note id
		// makes getDocument fail, and the error path closes the screen.
		getDocument().observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<DatabaseItem>() {
			@Override
			public void onCompleted() {
			}

			@Override
			public void onError(Throwable e) {
				finish();
			}

			@Override
			public void onNext(DatabaseItem databaseItem) {
				EditTextWithFormatter etwf = ((EditTextWithFormatter)findViewById(R.id.notelayoutedittext));
				etwf.setText(databaseItem.getMessage());
				// A note with no stored text takes text, mode and background from the NOTE_MESSAGE
				// extra when present; they are set on databaseItem so the lines below apply them.
				if (databaseItem.getMessage().isEmpty()) {
					SimpleDatabaseItem newDBI = getIntentData();
					if (newDBI != null) {
						etwf.setText(newDBI.getMessage());
						databaseItem.setType(newDBI.getType());
						databaseItem.setBackground(newDBI.getBackground());
					}
				}
				etwf.setFormatterType(databaseItem.getType());
                currentBackground = databaseItem.getBackground();
				findViewById(R.id.notelayout).setBackgroundResource(databaseItem.getBackground().getRes());

				// NFC beaming is enabled only once a note is shown, so the callback never sends an
				// unloaded editor.
				enableNfc();
				loaded = true;
			}
		});

		((ObservableImageButton)findViewById(R.id.button_save)).asObservable().observeOn(AndroidSchedulers.mainThread()).subscribe(actionFinish());
		((ObservableImageButton) findViewById(R.id.button_next_color)).asObservable().observeOn(AndroidSchedulers.mainThread()).subscribe(actionNextColor());
		((ObservableImageButton) findViewById(R.id.button_delete)).asObservable().observeOn(AndroidSchedulers.mainThread()).subscribe(actionDelete());
		((ObservableImageButton) findViewById(R.id.button_next_mode)).asObservable().observeOn(AndroidSchedulers.mainThread()).subscribe(actionNextMode());
		((ObservableImageButton) findViewById(R.id.button_lock_mode)).asObservable().observeOn(AndroidSchedulers.mainThread()).subscribe(actionLockMode());
		((ObservableImageButton) findViewById(R.id.button_share)).asObservable().observeOn(AndroidSchedulers.mainThread()).subscribe(actionSharing());
		((ObservableImageButton) findViewById(R.id.button_copy)).asObservable().observeOn(AndroidSchedulers.mainThread()).subscribe(actionCopy());

	}

	private void enableNfc() {
		NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		if (nfcAdapter != null) {

			NfcAdapter.CreateNdefMessageCallback callback = new NfcAdapter.CreateNdefMessageCallback() {
				@Override
				public NdefMessage createNdefMessage(NfcEvent event) {

                    // Read when the beam starts, so the message carries the current unsaved text,
                    // mode and background rather than the stored copy.
                    EditTextWithFormatter etwf = ((EditTextWithFormatter)findViewById(R.id.notelayoutedittext));
					// One MIME record of type application/vnd.<package>.note, unlike the list type
					// MainActivity sends, with the note as SimpleDatabaseItem JSON.
					return new NdefMessage(new NdefRecord[] {
							new NdefRecord(NdefRecord.TNF_MIME_MEDIA,
                                    ("application/vnd." + getApplication().getPackageName() + ".note").getBytes(), null, new SimpleDatabaseItem(etwf.getText().toString(), etwf.getFormatterType(), currentBackground).toJson().getBytes())
					});
				}
			};
			nfcAdapter.setNdefPushMessageCallback(callback, this);
		}
	}

	
	/**
	 * Returns null when there are no extras, no NOTE_MESSAGE extra or JSON that can't be parsed;
	 * Gson yields null for a null string.
	 */
	private SimpleDatabaseItem getIntentData() {
		try {
			String message = null;
			if (getIntent().getExtras() != null) {
				message = getIntent().getExtras().getString(NOTE_MESSAGE);
			}
			return new Gson().fromJson(message, SimpleDatabaseItem.class);
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Each subscription reads NOTE_ID from the intent again and fetches that note from
	 * NoteDatabase, so every call sees the latest stored version; with no id it fails instead of
	 * emitting.
	 */
	private Observable<DatabaseItem> getDocument() {
		return Observable.create(new Observable.OnSubscribe<String>() {
			@Override
			public void call(Subscriber<? super String> subscriber) {
				String noteId = null;
				if (getIntent().getExtras() != null) {
					noteId = getIntent().getExtras().getString(NOTE_ID);
				}
				if (noteId != null) {
					subscriber.onNext(noteId);
					subscriber.onCompleted();	
				} else {
					subscriber.onError(new Exception("No document Id was define in Intent."));
				}
				
			}
		}).flatMap(new Func1<String, Observable<DatabaseItem>>() {
			@Override
			public Observable<DatabaseItem> call(String s) {
				return new NoteDatabase(NoteActivity.this).get(s);
			}
		});
	}

	private Action1<Void> actionLockMode() {
		return new Action1<Void>() {
			@Override
			public void call(Void aVoid) {
				EditTextWithKeyboardControl editText = (EditTextWithKeyboardControl)findViewById(R.id.notelayoutedittext);
				// Toggles keyboard suppression, then reads the new state back to pick the matching
				// lock icon.
				editText.setSuppressedKeyboard(!editText.isSuppressedKeyboard(), NoteActivity.this);
				if (editText.isSuppressedKeyboard()) {
					((ObservableImageButton) findViewById(R.id.button_lock_mode)).setIcon(R.drawable.ic_lock_close);
				} else {
					((ObservableImageButton) findViewById(R.id.button_lock_mode)).setIcon(R.drawable.ic_lock_open);
				}
			}
		};
	}

	private Action1<Void> actionSharing() {
		return new Action1<Void>() {
			@Override
			public void call(Void aVoid) {
				// Only the plain text is shared; format mode and background are not sent.
				String text = ((EditText)findViewById(R.id.notelayoutedittext)).getText().toString();
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(Intent.createChooser(sharingIntent,getResources().getString(R.string.share_note)));
			}
		};
	}

	private Action1<Void> actionNextColor() {
		return new Action1<Void>() {
			@Override
			public void call(Void aVoid) {
                // Applied to the screen at once but stored only in onPause.
                currentBackground = currentBackground.next();
				findViewById(R.id.notelayout).setBackgroundResource(currentBackground.getRes());
			}
		};
	}
	
	private Action1<Void> actionCopy() {
		return new Action1<Void>() {
			@Override
			public void call(Void aVoid) {

				String text = ((EditText)findViewById(R.id.notelayoutedittext)).getText().toString();
				// Copies the plain text with the app's notes string as clip label and confirms
				// with a toast.
				ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText(getString(R.string.notes), text);
				clipboard.setPrimaryClip(clip);
				Toast.makeText(NoteActivity.this, R.string.text_copy, Toast.LENGTH_SHORT).show();
			}
		};
	}
	
	private Action1<Void> actionFinish() {
		return new Action1<Void>() {
			@Override
			public void call(Void aVoid) {
				// No explicit save: finishing pauses the activity, and onPause writes the note.
				finish();

			}
		};
	}
	
	private Action1<Void> actionDelete() {
		return new Action1<Void>() {
			@Override
			public void call(Void aVoid) {
                new AlertDialogPro.Builder(NoteActivity.this)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(final DialogInterface dialog, int i) {
								((EditText)findViewById(R.id.notelayoutedittext)).setText("");
								// The editor is emptied first, so the save onPause runs after
								// finish() sees no on-screen text. The stored note is fetched
								// again and deleted, and only once the delete reports back are the
								// dialog closed and the screen finished.
								getDocument().flatMap(new Func1<DatabaseItem, Observable<Boolean>>() {
									@Override
									public Observable<Boolean> call(DatabaseItem databaseItem) {
										return new NoteDatabase(NoteActivity.this).delete(databaseItem);
									}

								}).subscribe(new Action1<Boolean>() {
									@Override
									public void call(Boolean aBoolean) {
										dialog.dismiss();
										finish();
									}
								});
							}
						})
						.setNegativeButton(android.R.string.cancel, null)
						.setMessage(R.string.delete_item).show();
				
				
			}
		};
	}
	
	private Action1<Void> actionNextMode() {
		return new Action1<Void>() {
			@Override
			public void call(Void aVoid) {
				final EditTextWithFormatter etwf = ((EditTextWithFormatter)findViewById(R.id.notelayoutedittext));
				final FormatterType currentFormatter = etwf.getFormatterType();
				// Leaving checklist mode with any box checked needs confirmation, as the dialog
				// warns checklist state is lost; in every other case the mode advances at once.
				if (currentFormatter == FormatterType.CHECK_LIST) {
                    if (etwf.hasCheckedBox()) {
                        new AlertDialogPro.Builder(NoteActivity.this)
								.setTitle(R.string.switch_to_next_mode)
								.setMessage(R.string.your_will_lost_all_current_state_of_checklist_if_your_change_mode)
								.setNegativeButton(android.R.string.cancel, null)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int i) {
										// currentFormatter was captured when the button was
										// pressed, so the switch goes to the mode after that one.
										etwf.setFormatterType(currentFormatter.next());
										dialog.dismiss();
									}
								})
								.show();
                    } else {
                        etwf.setFormatterType(currentFormatter.next());
                    }
				} else {
					etwf.setFormatterType(currentFormatter.next());
				}
			}
		};
	}

	@Override
	public void onPause() {
		// Re-reads the stored note and blocks until the save result arrives, so the write is
		// finished before super.onPause returns and before the next screen's onResume reloads its
		// list.
		getDocument().flatMap(new Func1<DatabaseItem, Observable<Boolean>>() {
			@Override
			public Observable<Boolean> call(DatabaseItem databaseItem) {
				EditTextWithFormatter etwf = ((EditTextWithFormatter) findViewById(R.id.notelayoutedittext));
				// A note not yet put in the editor, or empty both stored and on screen, is not saved,
				// so the stored text is kept and an abandoned new note leaves no entry.
				if (!loaded || (databaseItem.getMessage().isEmpty() && etwf.getText().toString().isEmpty())) {
					return Observable.just(false);
				}
				// The editor's mode and text and currentBackground replace the stored values
				// before saving.
				databaseItem.setType(etwf.getFormatterType());
				databaseItem.setMessage(etwf.getText().toString());
				databaseItem.setBackground(currentBackground);
				return new NoteDatabase(NoteActivity.this).save(databaseItem);
			}
		}).first().toBlocking().first();
		super.onPause();
	}

	
/**
 * Intent aimed at NoteActivity with chainable setters for its extras: a caller sets an id with
 * create() or load(), may add message(), then calls start().
 */
public static class IntentWrapper extends Intent {
		
		public IntentWrapper(Context context) {
			super(context, NoteActivity.class);
		}
		
		public IntentWrapper create() {
			// Sets a fresh id from DatabaseItem.newId() as NOTE_ID, for a new note.
			this.putExtra(NOTE_ID, DatabaseItem.newId());
			return this;
		}
		
		public IntentWrapper load(String id) {
			this.putExtra(NOTE_ID, id);
			return this;
		}

		public IntentWrapper message(SimpleDatabaseItem dbi) {
			// Stored as JSON, the form getIntentData parses; it is used only when the opened note
			// has no stored text.
			this.putExtra(NOTE_MESSAGE, dbi.toJson());
			return this;
		}
		
		public void start(Context context) {
			context.startActivity(this);
		}
	}
}
