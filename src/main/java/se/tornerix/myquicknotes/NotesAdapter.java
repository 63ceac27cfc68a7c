/*
 * Feeds the main grid. Position 0 is always the add tile, and each later position shows the stored
 * item one place earlier in a list kept sorted by DatabaseItemOrder. Recycled views are updated in
 * place rather than rebuilt. Dragging one item tile onto another reorders the items through
 * DatabaseItemOrder, saves the changed ones to NoteDatabase and refreshes on the main thread.
 * delete removes an item from the database first, then from the list.
 */
package se.tornerix.myquicknotes;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

import se.tornerix.myquicknotes.activitys.MainActivity;
import se.tornerix.myquicknotes.database.NoteDatabase;
import se.tornerix.myquicknotes.database.types.DatabaseItem;
import se.tornerix.myquicknotes.util.DatabaseItemOrder;
import se.tornerix.myquicknotes.widgets.DragAndDropGridView;

public class NotesAdapter extends BaseAdapter implements DragAndDropGridView.DragAndDropAdapter, DragAndDropGridView.DragAndDropListener {

    private List<DatabaseItem> items = new ArrayList<DatabaseItem>();
    private MainActivity activity;

    public NotesAdapter(MainActivity activity, List<DatabaseItem> notes) {
        this.activity = activity;

        setItems(notes);
    }

    /**
     * Copies into the adapter's own list before sorting, so the caller's list is not reordered.
     */
    public void setItems(List<DatabaseItem> items) {
        this.items.clear();
        this.items.addAll(items);

        Collections.sort(this.items, new DatabaseItemOrder());
    }

    @Override
    public int getCount() {
        // One extra slot for the add tile at position 0.
        return items.size() + 1;
    }

    @Override
    public Object getItem(int pos) {
        return pos == 0 ? null : items.get(pos - 1);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        if (pos == 0) {
            if (convertView instanceof AddNote) {
                ((AddNote) convertView).setBackgroundImage(activity.getCurrentColor());

                return convertView;
            }

            return new AddNote(activity, pos, activity.getCurrentColor());
        }

        if (convertView instanceof PreviewNote) {
            // Rebinds the recycled tile's index, background and text; the list index is pos - 1.
            return ((PreviewNote) convertView).update(pos, getRealItem(pos));
        }

        return new PreviewNote(activity, pos, getRealItem(pos), this);
    }

    @Override
    public boolean supportDrag(int pos) {
        // The add tile can be neither dragged nor dropped on, which keeps getRealItem from
        // reaching list index -1.
        return pos != 0;
    }

    @Override
    public boolean supportDrop(int pos) {
        return pos != 0;
    }

    @Override
    public void onDragAndDrop(View dragged, final int draggedPos, View dropped, int droppedPos) {
        if (draggedPos == droppedPos) {
            return;
        }

        DatabaseItemOrder ordering = new DatabaseItemOrder(items);
        List<DatabaseItem> changed;

        // Dragging forward places the item after the target, and dragging backward places it
        // before. For example, dragging position 3 onto position 1 calls moveBefore(items[2],
        // items[0]).
        if (draggedPos < droppedPos) {
            changed = ordering.moveAfter(getRealItem(draggedPos), getRealItem(droppedPos));
        } else {
            changed = ordering.moveBefore(getRealItem(draggedPos), getRealItem(droppedPos));
        }

        // Only the items whose order changed are saved; the grid refreshes once the save result
        // reaches the main thread, whatever that result is.
        new NoteDatabase(activity).save(changed).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Boolean>() {
            @Override
            public void call(Boolean status) {
                notifyDataSetChanged();
            }
        });
    }

    private DatabaseItem getRealItem(int pos) {
        return items.get(pos - 1);
    }

    public Observable<Boolean> delete(final DatabaseItem item) {
        return new NoteDatabase(activity).delete(item).observeOn(AndroidSchedulers.mainThread()).map(new Func1<Boolean, Boolean>() {
            @Override
            public Boolean call(Boolean aBoolean) {
                // The item leaves the list only after the database reports success. The emitted
                // value is whether it was found in the list, or false when the delete failed.
                if (aBoolean) {
                    boolean removed = items.remove(item);
                    notifyDataSetChanged();
                    return removed;
                } else {
                    return aBoolean;
                }
            }
        });
    }

}
