package se.tornerix.myquicknotes.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

/**
 * <p>
 * A utility class for {@link android.widget.GridView} to dispatch drawing call, at pre-child-layer, to implementations of {@link DispatchBackgroundSupport}.
 * <p>
 * Mainly to fix/improve view ordering in the drag-and-drop scenario.
 */
public class DispatchBackgroundGridView extends DragAndDropGridView {

    public interface DispatchBackgroundSupport {
        /**
         * Called when the {@link DispatchBackgroundGridView} wants the implementation to draw
         * {@link Canvas} at the {@link View} bounds.
         *
         * @param canvas A {@link Canvas}
         */
        void drawBackground(Canvas canvas);

        /**
         * Called when the {@link DispatchBackgroundGridView} wants to know the background size.
         *
         * @return A {@link Point} containing width (x) and height (y).
         */
        Point getBackgroundSize();
    }

    public DispatchBackgroundGridView(Context context) {
        super(context);
    }

    public DispatchBackgroundGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DispatchBackgroundGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        //Traverse all children
        for (int i = 0, c = getChildCount(); i < c; i++) {
            View view = getChildAt(i);

            //Call background draw on instance's of "DispatchBackgroundSupport"
            if (view instanceof DispatchBackgroundSupport) {
                DispatchBackgroundSupport support = (DispatchBackgroundSupport) view;
                canvas.save();
                //Let the background be drawn from the view position
                canvas.translate(view.getLeft(), view.getTop());
                support.drawBackground(canvas);
                canvas.restore();
            }
        }

        //Standard dispatch
        super.dispatchDraw(canvas);
    }

    @Override
    protected View.DragShadowBuilder getDragShadow(View view) {
        return new View.DragShadowBuilder(view) {
            @Override
            public void onDrawShadow(Canvas canvas) {
                // The shadow canvas is already at the view's origin. The background goes first, so
                // the view is drawn over it.
                final View view = getView();
                if (view instanceof DispatchBackgroundSupport) {
                    //Fix shadow background draw
                    DispatchBackgroundSupport support = (DispatchBackgroundSupport) view;
                    support.drawBackground(canvas);
                }

                //Standard background draw
                super.onDrawShadow(canvas);
            }

            @Override
            public void onProvideShadowMetrics(Point shadowSize, Point shadowTouchPoint) {
                //Fix the shadow touch point to center
                final View view = getView();
                if (view instanceof DispatchBackgroundSupport) {
                    DispatchBackgroundSupport support = (DispatchBackgroundSupport) view;
                    // The shadow takes the background size, which can differ from the view's. The
                    // touch point is its centre, so 200x120 gives 100,60.
                    Point size = support.getBackgroundSize();
                    shadowSize.set(size.x, size.y);
                    shadowTouchPoint.set(shadowSize.x / 2, shadowSize.y / 2);
                } else {
                    //Standard onProvideShadowMetrics
                    super.onProvideShadowMetrics(shadowSize, shadowTouchPoint);
                }
            }
        };
    }
}
