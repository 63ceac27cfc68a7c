/*
 * Shows notes in a drag-and-drop grid, filtered by a background color held in currentColor, and
 * lets the shown notes be beamed over NFC or imported from a beam. reload() is the central path:
 * it lists notes from NoteDatabase, keeps those passing filterItem(currentColor) and pushes the
 * list into a NotesAdapter on the main thread. onResume, the color filter button, the reorder
 * button and an NFC import all go through it. The filter color survives recreation through the
 * saved instance state, and the NFC send callback reads the same filter, so the beamed notes match
 * those shown.
 */
package se.tornerix.myquicknotes.activitys;

import android.database.sqlite.SQLiteDatabase;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.alertdialogpro.AlertDialogPro;
import com.google.gson.Gson;

import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.subjects.BehaviorSubject;

import se.tornerix.myquicknotes.AbstractNote;
import se.tornerix.myquicknotes.NotesAdapter;
import se.tornerix.myquicknotes.R;
import se.tornerix.myquicknotes.database.NoteDatabase;
import se.tornerix.myquicknotes.database.types.BackgroundImage;
import se.tornerix.myquicknotes.database.types.DatabaseItem;
import se.tornerix.myquicknotes.database.types.ListOfDatabaseItem;
import se.tornerix.myquicknotes.widgets.DragAndDropGridView;
import se.tornerix.myquicknotes.widgets.ObservableImageButton;

public class MainActivity extends BaseActivity {

	/**
	 * Color the grid is filtered on; DEFAULT means every note is shown.
	 */
	private BackgroundImage currentColor = BackgroundImage.DEFAULT;

	/**
	 * Bundle key under which the filter color's enum name is saved.
	 */
	private static final String CURRENT_COLOR = "current_color";

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.mainlayout);		
		
		// Restores the filter from the enum name written by onSaveInstanceState, so the first
		// reload in onResume already uses it.
		if (savedInstance != null) {
			currentColor = BackgroundImage.valueOf(savedInstance.getString(CURRENT_COLOR));
		}
		
		// Imports beamed notes when the activity was started by an NDEF discovery.
		importFromIntent();
		((ObservableImageButton)findViewById(R.id.button_info)).asObservable().observeOn(AndroidSchedulers.mainThread()).subscribe(actionInfo());
		((ObservableImageButton)findViewById(R.id.button_add)).asObservable().observeOn(AndroidSchedulers.mainThread()).subscribe(actionAddNew());
		((ObservableImageButton)findViewById(R.id.button_next_color)).asObservable().observeOn(AndroidSchedulers.mainThread()).subscribe(actionFilterOnColor());
		((ObservableImageButton)findViewById(R.id.button_reorder)).asObservable().observeOn(AndroidSchedulers.mainThread()).subscribe(actionReorder());

		((GridView)findViewById(R.id.mainlayoutgridbox)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				// Only note views react to clicks; other grid children are ignored.
				if (view instanceof AbstractNote) {
					((AbstractNote)view).onClick();
				}
			}
		});
		
		((GridView)findViewById(R.id.mainlayoutgridbox)).setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
				if (view instanceof AbstractNote) {
					// The note's result tells the grid whether the long press was consumed;
					// non-note views leave it unconsumed.
					return ((AbstractNote)view).onLongClick();
				}
				return false;
			}
		});

		enableNfc();

	}

	private Action1<Void> actionReorder() {
		return new Action1<Void>() {
			@Override
			public void call(Void aVoid) {
				// Reordering works on the full list, so the filter is cleared first, and drag mode
				// is toggled only once that unfiltered list has been delivered.
				currentColor = BackgroundImage.DEFAULT;
				// reload() returns a BehaviorSubject, which replays its latest list, so this
				// subscriber still fires if the list arrived before it subscribed.
				reload().subscribe(new Action1<List<DatabaseItem>>() {

					@Override
					public void call(List<DatabaseItem> databaseItems) {
						DragAndDropGridView dndGridView = ((DragAndDropGridView) findViewById(R.id.mainlayoutgridbox));
						// A second press of the reorder button leaves drag mode again.
						dndGridView.setIsDragAndDropEnable(!dndGridView.isDragAndDropEnable());
					}
				});
			}
		};
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString(CURRENT_COLOR, currentColor.name());
		super.onSaveInstanceState(outState);
	}

	private Action1<Void> actionFilterOnColor() {
		return new Action1<Void>() {
			@Override
			public void call(Void aVoid) {
				((DragAndDropGridView) findViewById(R.id.mainlayoutgridbox)).setIsDragAndDropEnable(false);
				
				// All notes are read unfiltered so the loop can tell which colors are in use.
				new NoteDatabase(MainActivity.this).list().toList().subscribe(new Action1<List<DatabaseItem>>() {
					@Override
					public void call(List<DatabaseItem> allItems) {
						boolean breakOnDefault = false;
						// Advances currentColor until it reaches DEFAULT or a color at least one
						// note has, skipping unused colors. Example: with notes only in color X
						// and the filter on DEFAULT, one press stops on X; the next press steps on
						// from X until DEFAULT, which shows all notes again.
						while (!breakOnDefault) {
							currentColor = currentColor.next();

							if (currentColor == BackgroundImage.DEFAULT) {
								breakOnDefault = true;
							}
							for (DatabaseItem item : allItems) {
								// Once true the flag stays true; otherwise it turns true when any
								// note has the new color.
								breakOnDefault = breakOnDefault || item.getBackground() == currentColor;
							}
						}
						// Shows the newly chosen color; the returned observable is not needed
						// here.
						reload();
					}
				});
			}
		};
	}

	private Action1<Void> actionInfo() {
		return new Action1<Void>() {
			@Override
			public void call(Void aVoid) {
				new AlertDialogPro.Builder(MainActivity.this).setTitle(R.string.text_about)
						.setMessage(R.string.text_about_message)
						.setPositiveButton(android.R.string.ok, null).show();
			}
		};
	}

	private Action1<Void> actionAddNew() {
		return new Action1<Void>() {
			@Override
			public void call(Void aVoid) {
				// create() puts a fresh note id in the intent, so NoteActivity opens a new note.
				new NoteActivity.IntentWrapper(MainActivity.this).create().start(MainActivity.this);
			}
		};
	}

	@Override
	public void onResume() {
		// Runs every time the activity returns, so notes edited, added or deleted in NoteActivity
		// show up.
		reload();

		super.onResume();
	}
	
	@Override
	protected void onPause() {
		((DragAndDropGridView) findViewById(R.id.mainlayoutgridbox)).setIsDragAndDropEnable(false);
		super.onPause();
	}

	private Func1<DatabaseItem,Boolean> filterItem(final BackgroundImage filterOn) {
		return new Func1<DatabaseItem, Boolean>() {
			@Override
			public Boolean call(DatabaseItem item) {
				// DEFAULT disables filtering; any other color keeps only notes with exactly that
				// background.
				if (filterOn == BackgroundImage.DEFAULT) {
					return true;
				} else if (item.getBackground() != filterOn ) {
					return false;
				}
				return true;
			}
		};
	}
	
	/**
	 * The list is also emitted on the returned subject for callers that must act after the grid is
	 * updated, such as the reorder button.
	 */
	public Observable<List<DatabaseItem>> reload() {
		final BehaviorSubject<List<DatabaseItem>> bs = BehaviorSubject.create();
		new NoteDatabase(MainActivity.this).list().filter(filterItem(currentColor))
				.toList().observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Subscriber<List<DatabaseItem>>() {
					@Override
					public void onCompleted() {
					}

					@Override
					public void onError(Throwable e) {
					}

					@Override
					public void onNext(List<DatabaseItem> databaseItems) {
						DragAndDropGridView gv = ((DragAndDropGridView) findViewById(R.id.mainlayoutgridbox));
						// The first load creates the adapter and registers it as drag-and-drop
						// listener; later loads only swap its items and keep that registration.
						if (gv.getRealAdapter() instanceof NotesAdapter) {
							((NotesAdapter) gv.getRealAdapter()).setItems(databaseItems);
							((NotesAdapter) gv.getRealAdapter()).notifyDataSetChanged();
						} else {
							NotesAdapter notesAdapter = new NotesAdapter(MainActivity.this, databaseItems);
							gv.setAdapter(notesAdapter);
							gv.setOnDragAndDropListener(notesAdapter);
						}
                        // Emitted after the adapter is updated, so subscribers see the grid
                        // already showing these items.
                        bs.onNext(databaseItems);
					}
				});
        return bs;
	}

	private void enableNfc() {
		NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		if (nfcAdapter != null) {

			NfcAdapter.CreateNdefMessageCallback callback = new NfcAdapter.CreateNdefMessageCallback() {
				@Override
				public NdefMessage createNdefMessage(NfcEvent event) {
					// Built when a beam starts, reading the database synchronously so the message
					// holds the notes matching the filter at that moment.
					ListOfDatabaseItem listOfDatabaseItem = new ListOfDatabaseItem(new NoteDatabase(MainActivity.this)
							.list().filter(filterItem(currentColor)).toList().toBlocking().first());
					// One MIME record of type application/vnd.<package>.notes with the notes as
					// JSON, the layout importFromIntent reads back.
					return new NdefMessage(new NdefRecord[] {
							new NdefRecord(NdefRecord.TNF_MIME_MEDIA,
									("application/vnd." + getApplication().getPackageName() + ".notes").getBytes(), null, new Gson().toJson(listOfDatabaseItem).getBytes())
					});
				}
			};
			nfcAdapter.setNdefPushMessageCallback(callback, this);
		}
	}

	private void importFromIntent() {
		try {
			// Any launch other than an NDEF discovery skips the import.
			if (getIntent() != null && NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction())) {

					Parcelable[] rawMsgs = getIntent().getParcelableArrayExtra(
							NfcAdapter.EXTRA_NDEF_MESSAGES);

					// Only the first record of the first message is read, matching the
					// single-record message built in enableNfc.
					NdefMessage msg = (NdefMessage) rawMsgs[0];
					byte[] payload = msg.getRecords()[0].getPayload();
					ListOfDatabaseItem items = new Gson().fromJson(new String(payload), ListOfDatabaseItem.class);
					// CONFLICT_IGNORE makes SQLite skip an imported note that conflicts with a
					// stored row instead of replacing it; the grid reloads once the save reports
					// back.
					new NoteDatabase(MainActivity.this)
							.save(items, SQLiteDatabase.CONFLICT_IGNORE)
							.subscribe(new Action1<Boolean>() {
						@Override
						public void call(Boolean aBoolean) {
							reload();
						}
					});
					// Shown as soon as the save starts, not when it completes. An exception above,
					// such as no NDEF messages or a payload that isn't valid JSON, is caught and
					// ends the import without this toast.
					Toast.makeText(this, R.string.success_to_import_notes, Toast.LENGTH_LONG)
							.show();
			}
		} catch (Exception e) {
		}
	}

	public BackgroundImage getCurrentColor() {
		return currentColor;
	}
}
