package se.tornerix.myquicknotes.widgets;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.ClipData;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

import se.tornerix.myquicknotes.R;

/**
 * A GridView that lets its item views be dragged and dropped onto each other,
 * and adds a "wobble" animation while drag-and-drop mode is enabled.
 */
public class DragAndDropGridView extends GridView implements View.OnTouchListener, View.OnLongClickListener, View.OnDragListener, AdapterView.OnItemLongClickListener {

    /**
     * Existing resource ids are used only as tag keys. setTag(int, Object) needs a resource id as
     * the key.
     */
    public static final int ID_ANIMATION = R.id.mainlayoutgridbox;
    public static final int ID_POSITION = R.id.layout_root;

    public interface DragAndDropListener {
        /**
         * Called when a view is dropped on another view.
         *
         * @param draggedView        The view's that have started the drag event
         * @param draggedAdapterId   The dragged view's adapter position
         * @param dropOnView         The targeted view
         * @param dropOnViewAdapterId The targeted view's adapter position
         */
        void onDragAndDrop(View draggedView, int draggedAdapterId, View dropOnView, int dropOnViewAdapterId);
    }

    public interface DragAndDropAdapter {
        /**
         * Supports dragging of the specific position.
         *
         * @param position The dragging position.
         * @return whether is supported or not
         */
        boolean supportDrag(int position);

        /**
         * Supports dropping to the specific position.
         *
         * @param position The targeted drop position.
         * @return whether is supported or not
         */
        boolean supportDrop(int position);
    }

    public static enum DragType {
        CLICK,
        LONG_CLICK
    }

    private ListAdapter realAdapter;
    private boolean isDragAndDropEnable = false;
    private DragType listenOn = DragType.LONG_CLICK;

    private List<Animator> wobbleAnimators = new ArrayList<>();
    private DragAndDropAdapter dragAndDropAdapter;
    /**
     * Never null, since setOnDragAndDropListener swaps null for a no-op, so onDrag can call it
     * without checking.
     */
    private DragAndDropListener onDragAndDropListener = new DragAndDropListener() {
        @Override
        public void onDragAndDrop(View draggedView, int draggedAdapterId, View dropOnView, int dropOnViewAdapterId) {
        }
    };
    private OnItemLongClickListener onItemLongClickListener;

    public DragAndDropGridView(Context context) {
        super(context);
        //Item long clicks go through this view; an outside listener is kept separately
        super.setOnItemLongClickListener(this);
    }

    public DragAndDropGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        //Item long clicks go through this view; an outside listener is kept separately
        super.setOnItemLongClickListener(this);
    }

    public DragAndDropGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        //Item long clicks go through this view; an outside listener is kept separately
        super.setOnItemLongClickListener(this);
    }

    @Override
    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        //Override to do capture the setOnItemLongClickListener
        onItemLongClickListener = listener;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // In CLICK mode the drag starts on finger down, and the touch is consumed. The view itself
        // is the local state that onDrag reads back.
        if (isDragAndDropEnable && event.getAction() == MotionEvent.ACTION_DOWN && listenOn == DragType.CLICK) {
            view.startDrag(ClipData.newPlainText("", ""), getDragShadow(view), view, 0);
            return true;
        }
        return false;
    }

    protected View.DragShadowBuilder getDragShadow(View view) {
        // Create a DragShadowBuilder
        return new View.DragShadowBuilder(view);
    }

    @Override
    public boolean onDrag(View v, DragEvent event) {
        // Returning true to every event while enabled keeps this view receiving the events that
        // follow drag start.
        if (isDragAndDropEnable) {
            switch (event.getAction()) {
                case DragEvent.ACTION_DROP:
                    //This event only happens if dropped at dest-view
                    View currentDrag = (View) event.getLocalState();
                    try {
                        // Positions come from the tag set in getView. A missing tag becomes
                        // "null", fails to parse, and the drop is ignored.
                        int draggedAdapterId = Integer.parseInt("" + currentDrag.getTag(ID_POSITION));
                        int dropOnAdapterId = Integer.parseInt("" + v.getTag(ID_POSITION));
                        onDragAndDropListener.onDragAndDrop(currentDrag, draggedAdapterId, v, dropOnAdapterId);
                    } catch (NumberFormatException e) {
                        break;
                    }
                    break;
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onLongClick(View view) {
        if (isDragAndDropEnable && listenOn == DragType.LONG_CLICK && dragAndDropAdapter.supportDrag(getPosition(view))) {
            view.startDrag(ClipData.newPlainText("", ""), getDragShadow(view), view, 0);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // A started drag takes precedence. The outside listener is asked only otherwise, and with
        // none set the long click is left unconsumed.
        if (!onLongClick(view)) {
            return onItemLongClickListener != null
                    ? onItemLongClickListener.onItemLongClick(parent, view, position, id)
                    : false;
        } else {
            return true;
        }
    }

    public ListAdapter getRealAdapter() {
        return realAdapter;
    }

    @Override
    public void setAdapter(final ListAdapter adapter) {
        // Stores the caller's adapter, while the grid itself sees the wrapper below. An adapter
        // that is not a DragAndDropAdapter allows drag and drop at every position.
        realAdapter = adapter;

        //Try to use real implementation, else use a "empty" wrapper...
        dragAndDropAdapter = (adapter instanceof DragAndDropAdapter)
                ? (DragAndDropAdapter) adapter
                : new DragAndDropAdapter() {
            @Override
            public boolean supportDrag(int position) {
                return true;
            }

            @Override
            public boolean supportDrop(int position) {
                return true;
            }
        };

        super.setAdapter(new ListAdapter() {
            @Override
            public void registerDataSetObserver(DataSetObserver observer) {
                adapter.registerDataSetObserver(observer);
            }

            @Override
            public void unregisterDataSetObserver(DataSetObserver observer) {
                adapter.unregisterDataSetObserver(observer);
            }

            @Override
            public int getCount() {
                return adapter.getCount();
            }

            @Override
            public Object getItem(int position) {
                return adapter.getItem(position);
            }

            @Override
            public long getItemId(int position) {
                return adapter.getItemId(position);
            }

            @Override
            public boolean hasStableIds() {
                return adapter.hasStableIds();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Views may be recycled from another position, so listeners and the position tag
                // are set on every bind. A reused view still marked as animating keeps its running
                // wobble.
                View view = adapter.getView(position, convertView, parent);
                //Add listener if the drag-and-drop-adapter said true, else clear a recycled one
                view.setOnTouchListener(dragAndDropAdapter.supportDrag(position) ? DragAndDropGridView.this : null);
                view.setOnDragListener(dragAndDropAdapter.supportDrop(position) ? DragAndDropGridView.this : null);
                //Set the position, use own used id
                view.setTag(ID_POSITION, position);
                if (isDragAndDropEnable())
                    animateWobble(view);
                return view;
            }

            @Override
            public int getItemViewType(int position) {
                return adapter.getItemViewType(position);
            }

            @Override
            public int getViewTypeCount() {
                return adapter.getViewTypeCount();
            }

            @Override
            public boolean isEmpty() {
                return adapter.isEmpty();
            }

            @Override
            public boolean areAllItemsEnabled() {
                return adapter.areAllItemsEnabled();
            }

            @Override
            public boolean isEnabled(int position) {
                return adapter.isEnabled(position);
            }
        });
    }

    public DragAndDropListener getOnDragAndDropListener() {
        return onDragAndDropListener;
    }

    public void setOnDragAndDropListener(DragAndDropListener onDragAndDropListener) {
        // null becomes a no-op, keeping onDragAndDropListener non-null.
        if (onDragAndDropListener == null) {
            onDragAndDropListener = new DragAndDropListener() {
                @Override
                public void onDragAndDrop(View draggedView, int draggedAdapterId, View dropOnView, int dropOnViewAdapterId) {
                }
            };
        }
        this.onDragAndDropListener = onDragAndDropListener;
    }

    public boolean isDragAndDropEnable() {
        return isDragAndDropEnable;
    }

    public void setIsDragAndDropEnable(boolean isDragAndDropEnable) {
        // Animation changes only on a real state change. Turning off cancels the wobbles and
        // resets rotation to 0.
        if (isDragAndDropEnable != this.isDragAndDropEnable) {
            if (isDragAndDropEnable) {
                //Start begin animation
                startWobbleAnimation();
            } else {
                //Stop end animation
                stopWobble(true);
            }
        }
        this.isDragAndDropEnable = isDragAndDropEnable;
    }

    public DragType getListenOn() {
        return listenOn;
    }

    public DragAndDropGridView setListenOn(DragType listenOn) {
        this.listenOn = listenOn;
        // Returns this so calls can be chained.
        return this;
    }

    ///////////////////////////////////////////////
    // Start code for Wobble animation below here

    private void startWobbleAnimation() {
        //Start wobble's for all new items
        for (int i = 0, c = getChildCount(); i < c; i++)
            animateWobble(getChildAt(i));
    }

    private void stopWobble(boolean resetRotation) {
        //Stop and reset the rotation of every wobbling view, shown or detached in the recycler
        for (Animator animator : wobbleAnimators) {
            animator.cancel();
            // The animator holds its view weakly, so a view already dropped is skipped.
            View view = (View) ((ObjectAnimator) animator).getTarget();
            if (view != null) {
                view.setTag(ID_ANIMATION, false);
                if (resetRotation) {
                    view.setRotation(0f);
                }
            }
        }
        wobbleAnimators.clear();
    }

    private void restartWobble() {
        stopWobble(false);
        startWobbleAnimation();
    }

    /**
     * Only create the animation ONCE per item.
     *
     * @param view Child view to wobble
     */
    private void animateWobble(View view) {
        // A view already marked true already has a running animator, so no second one is stacked
        // on it.
        if (view.getTag(DragAndDropGridView.ID_ANIMATION) instanceof Boolean && (Boolean) view.getTag(DragAndDropGridView.ID_ANIMATION))
            return;

        //Only supported draggable-items, gets animations
        int position = getPosition(view);
        if (!dragAndDropAdapter.supportDrag(position))
            return;

        //Mark the view as animating
        view.setTag(DragAndDropGridView.ID_ANIMATION, true);

        // In Java -1 % 2 is -1, so an untagged view takes the 2 to -2 branch.
        ObjectAnimator anim = createBaseWobble(view);

        //Alternate the direction so neighbouring items don't wobble in sync
        if (position % 2 == 0) {
            anim.setFloatValues(-2.0f, 2.0f);
        } else {
            anim.setFloatValues(2.0f, -2.0f);
        }

        anim.start();
        wobbleAnimators.add(anim);
    }

    private int getPosition(View view) {
        return view.getTag(DragAndDropGridView.ID_POSITION) instanceof Integer
                ? (Integer) view.getTag(DragAndDropGridView.ID_POSITION)
                : -1;
    }

    /**
     * Each swing between the two angles in degrees takes 180 ms. It then reverses, so one full
     * back-and-forth takes 360 ms and repeats until cancelled.
     */
    private ObjectAnimator createBaseWobble(View view) {
        ObjectAnimator anim = new ObjectAnimator();
        anim.setDuration(180);
        anim.setRepeatMode(ValueAnimator.REVERSE);
        anim.setRepeatCount(ValueAnimator.INFINITE);
        anim.setPropertyName("rotation");

        anim.setTarget(view);
        return anim;
    }

}
