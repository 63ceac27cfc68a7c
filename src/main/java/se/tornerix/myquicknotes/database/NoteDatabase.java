/*
 * Stores notes in one SQLite table keyed by id, where each row's data column holds the whole
 * DatabaseItem as Gson JSON. Reads and writes are exposed as RxJava Observables and do no work
 * until subscribed. list and find open a readable database and pass the cursor to read, which
 * emits each parsed item and then closes both. save stamps lastChange and inserts with a conflict
 * rule, replacing by default, then emits a single Boolean. save and delete run on a new thread and
 * cache their result, so later subscribers replay it without writing again. onUpgrade from version
 * 1 carries old message text into the JSON layout.
 */
package se.tornerix.myquicknotes.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

import se.tornerix.myquicknotes.ListTypes;
import se.tornerix.myquicknotes.database.types.DatabaseItem;

public class NoteDatabase extends SQLiteOpenHelper {
    private static final String DB_NAME = "myquicknotes";
    /**
     * Changing VERSION triggers onUpgrade; only the step from VERSION_BEFORE_201507 to
     * VERSION_201507 keeps existing notes.
     */
    private static final int VERSION = 2;
    private static final int VERSION_BEFORE_201507 = 1;
    private static final int VERSION_201507 = 2;

    private final Context context;

    public NoteDatabase(Context context) {
        super(context, DB_NAME, null, VERSION);
        this.context = context;
    }

    /**
     * Unlike find, no scheduler is set, so the query runs on whatever thread subscribes.
     */
    public Observable<DatabaseItem> list() {
        return Observable.create(new Observable.OnSubscribe<DatabaseItem>() {
            @Override
            public void call(Subscriber<? super DatabaseItem> subscriber) {
                SQLiteDatabase db = getReadableDatabase();
                // The table has the same name as the database file, DB_NAME.
                Cursor c = db.rawQuery("SELECT * FROM " + DB_NAME, null);
                read(c, db).subscribe(subscriber);
            }
        });
    }

    public Observable<DatabaseItem> find(final String id) {
        return Observable.create(new Observable.OnSubscribe<DatabaseItem>() {
            @Override
            public void call(Subscriber<? super DatabaseItem> subscriber) {
                SQLiteDatabase db = getReadableDatabase();
                Cursor c = db.rawQuery("SELECT * FROM " + DB_NAME + " WHERE id=?", new String[]{String.valueOf(id)});
                read(c, db).subscribe(subscriber);
            }
        }).subscribeOn(Schedulers.newThread());
    }

    /**
     * Rows whose JSON parses to null are skipped; a parse or cursor error ends the stream with
     * onError instead of onCompleted.
     */
    private Observable<DatabaseItem> read(final Cursor cur, final SQLiteDatabase db) {
        return Observable.create(new Observable.OnSubscribe<DatabaseItem>() {
            @Override
            public void call(Subscriber<? super DatabaseItem> subscriber) {
                try {
                    // An empty result emits no items and goes straight to onCompleted.
                    if (cur.moveToFirst()) {
                        int colData = cur.getColumnIndex("data");
                        Gson gson = new Gson();
                        do {
                            DatabaseItem item = gson.fromJson(cur.getString(colData), DatabaseItem.class);
                            if (item != null) {
                                subscriber.onNext(item);
                            }
                        } while (cur.moveToNext());
                    }
                } catch (Exception e) {
                    subscriber.onError(e);
                    return;
                } finally {
                    cur.close();
                    db.close();
                }
                subscriber.onCompleted();
            }
        });
    }

    public Observable<DatabaseItem> get(String id) {
        // When no row matches, a fresh DatabaseItem with this id is emitted: empty message,
        // default background and format, and current times.
        return find(id).firstOrDefault(new DatabaseItem().setId(id));
    }

    public Observable<Boolean> save(DatabaseItem item) {
        return save(Arrays.asList(item));
    }

    public Observable<Boolean> save(List<DatabaseItem> items) {
        return save(items, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Emits true only if every item is non-null and every insert returns a row id; an empty list
     * emits true.
     */
    public Observable<Boolean> save(final List<DatabaseItem> items, final int conflictAlgorithm) {
        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                boolean ok = true;
                for (DatabaseItem item : items) {
                    if (item != null) {
                        // lastChange is set on the caller's object before serializing, so the
                        // caller sees the new time as well.
                        item.setLastChange(new Date());
                        SQLiteDatabase db = getWritableDatabase();
                        ContentValues values = new ContentValues();
                        values.put("id", item.getId());
                        values.put("data", new Gson().toJson(item));
                        ok &= db.insertWithOnConflict(DB_NAME, "id", values, conflictAlgorithm) != -1;
                    } else {
                        ok = false;
                    }
                }
                subscriber.onNext(ok);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.newThread()).cache(1);
    }

    public Observable<Boolean> delete(final DatabaseItem item) {
        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                if (item != null) {
                    SQLiteDatabase db = getWritableDatabase();
                    // Rows are matched by id alone; the result is true only if at least one row
                    // was removed.
                    int deleted = db.delete(DB_NAME, "id=?", new String[]{String.valueOf(item.getId())});
                    db.close();
                    subscriber.onNext(deleted > 0);
                } else {
                    subscriber.onNext(false);
                }
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.newThread()).cache(1);
    }

    public void onCreate(SQLiteDatabase db) {
        // Only the id is a real column; every other note field lives inside the JSON in data.
        db.execSQL("CREATE TABLE " + DB_NAME + " (id TEXT PRIMARY KEY NOT NULL, data TEXT)");
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any other version change, including a downgrade, drops the table and loses all notes.
        if (oldVersion == VERSION_BEFORE_201507 && newVersion == VERSION_201507) {
            // Keep old data
            ArrayList<String> list = new ArrayList<>();
            // The version 1 table held the note text in a message column, which is read here
            // before the drop.
            Cursor cursor = db.rawQuery("SELECT message FROM " + DB_NAME, new String[]{});
            if (cursor.moveToFirst()) {
                do {
                    list.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.execSQL("DROP TABLE IF EXISTS " + DB_NAME);
            onCreate(db);
            ListTypes listTypes = new ListTypes(context);
            for (String msg : list) {
                ContentValues values = new ContentValues();
                DatabaseItem item = new DatabaseItem();
                // Each migrated note gets a new random id and an auto-detected format; background,
                // dates and sort order keep the DatabaseItem defaults.
                item.setId(DatabaseItem.newId());
                item.setMessage(msg);
                item.setType(listTypes.autoDetect(msg));
                values.put("id", item.getId());
                values.put("data", new Gson().toJson(item));
                db.insertWithOnConflict(DB_NAME, "id", values, SQLiteDatabase.CONFLICT_REPLACE);
            }
        } else {
            db.execSQL("DROP TABLE IF EXISTS " + DB_NAME);
            onCreate(db);
        }
    }
}
