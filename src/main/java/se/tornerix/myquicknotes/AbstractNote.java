/*
 * Base view for a grid tile showing a note: a vertical, centred LinearLayout whose children and
 * background are both tilted by the same small angle, derived from the tile's index. An inner
 * helper renders a nine-patch resource into a bitmap at the view's current size. The helper is
 * created lazily, shares the view's size Point and is dropped when the view leaves the window. The
 * grid reaches the background through drawBackground and getBackgroundSize, while dispatchDraw
 * rotates the child views. Subclasses add content with addTextView and override onClick and
 * onLongClick.
 */
package se.tornerix.myquicknotes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;

import se.tornerix.myquicknotes.database.types.BackgroundImage;
import se.tornerix.myquicknotes.util.AutoResizeTextView;
import se.tornerix.myquicknotes.widgets.DispatchBackgroundGridView;

public abstract class AbstractNote extends LinearLayout implements DispatchBackgroundGridView.DispatchBackgroundSupport {

    private static final LayoutParams MATCH_PARENT = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

    private BackgroundBitmap bgBitmap;
    /**
     * Updated in onSizeChanged; the same Point object is handed to the background helper, so the
     * helper sees each new size without being recreated.
     */
    private Point size = new Point(0, 0);
    private Context context;
    private int index;
    private BackgroundImage image;


    AbstractNote(Context context, int index, BackgroundImage image) {
        super(context);

        if (context == null) {
            throw new IllegalArgumentException("Context is NULL or invalid.");
        }

        this.context = context;
        this.index = index;
        this.image = image;

        setGravity(Gravity.CENTER);
        setOrientation(LinearLayout.VERTICAL);

    }

    AbstractNote(Context context, int index) {
        this(context, index, BackgroundImage.DEFAULT);
    }

    /**
     * The field and the helper are both updated, so a helper recreated after detach still gets the
     * new index; the new tilt shows on the next draw.
     */
    protected void setIndex(int index) {
        this.index = index;

        getBackgroundBitmap().setIndex(index);
    }

    /**
     * The helper also clears its cached bitmap here, so the next background draw decodes the new
     * resource.
     */
    protected void setBackgroundImage(BackgroundImage image) {
        this.image = image;

        getBackgroundBitmap().setImage(image);
    }

    protected AutoResizeTextView addTextView(String text) {
        AutoResizeTextView tv = new AutoResizeTextView(context);
        tv.setText(text);

        // 15 dp converted to pixels for the current screen density.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, context.getResources().getDisplayMetrics());
        tv.setPadding(padding, padding, padding, padding);

        addView(tv, MATCH_PARENT);
        return tv;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec is passed for both dimensions, so the note is measured as a square based
        // on its width.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        size.x = w;
        size.y = h;

        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children turn around the centre by the same angle the background uses, so the text stays
        // aligned with its tilted background.
        canvas.rotate(getBackgroundBitmap().getRotate(), size.x / 2, size.y / 2);
        super.dispatchDraw(canvas);
    }

    @Override
    public void drawBackground(Canvas canvas) {
        getBackgroundBitmap().drawBackground(canvas);
    }

    @Override
    public Point getBackgroundSize() {
        // Returns the bounding box of the view rotated by the note's angle. For example, 100x100
        // at 10 degrees gives 100*0.985 + 100*0.174, about 115 on each side, which tells the grid
        // how much area the tilted background covers.
        double ang = getBackgroundBitmap().getRotate() * Math.PI / 180;

        int width = (int) (size.x * Math.abs(Math.cos(ang)) + size.y * Math.abs(Math.sin(ang)));
        int height = (int) (size.x * Math.abs(Math.sin(ang)) + size.y * Math.abs(Math.cos(ang)));

        return new Point(width, height);
    }

    public void onClick() {
    }

    public boolean onLongClick() {
        return false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Releases the helper and its bitmap reference; getBackgroundBitmap rebuilds it from the
        // stored index, image and size when it is next needed.
        bgBitmap = null;
    }

    @SuppressWarnings("deprecation")
    private synchronized BackgroundBitmap getBackgroundBitmap() {
        if (bgBitmap == null) {
            bgBitmap = new BackgroundBitmap(index, image, size);
        }

        return bgBitmap;
    }


    private class BackgroundBitmap {

        private final Point size;
        private final Point bitmapPoint = new Point();
        private final Paint paint = new Paint();

        private Bitmap bitmap = null;
        private int index;
        private BackgroundImage image;


        public BackgroundBitmap(int index, BackgroundImage image, Point size) {
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(true);

            this.index = index;
            this.image = image;
            this.size = size;
        }

        private float getRotate() {
            // The angle is fixed for each index and lies between -10 and 9 degrees, so a note
            // keeps the same tilt across redraws.
            return simpleRandom(index, -10, 10);
        }

        private float simpleRandom(int seed, int min, int max) {
            // This is one linear congruential step on the scaled seed. The shift and mask keep 15
            // bits (0..32767), and modulo 20 plus -10 maps that to -10..9. For index 0: 2531011 >>
            // 16 = 38, 38 % 20 = 18, and 18 - 10 gives 8 degrees.
            seed = seed * 167;
            seed = (int) ((214013L * seed + 2531011L) >> 16 & 0x7FFFL);
            return seed % (max - min) + min;
        }

        @SuppressWarnings("deprecation")
        private Bitmap getImage() {
            // The cached render is reused only while the view size still equals the size it was
            // drawn at.
            if (bitmap != null && size.equals(bitmapPoint)) {
                return bitmap;
            }

            Bitmap bmp = BitmapFactory.decodeResource(getResources(), image.getRes());

            // The nine-patch chunk lets the drawable stretch only the image's stretchable regions
            // to fill the view's bounds.
            byte[] chunk = bmp.getNinePatchChunk();
            NinePatchDrawable patchy = new NinePatchDrawable(getResources(), bmp, chunk, new Rect(), null);
            patchy.setBounds(0, 0, size.x, size.y);

            Bitmap bitmap = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bitmap);
            patchy.draw(canvas);

            this.bitmap = bitmap;
            bitmapPoint.set(size.x, size.y);

            // The decoded source is only needed for this render; the sized copy stored in bitmap
            // is what gets kept.
            bmp.recycle();

            return bitmap;
        }

        public void drawBackground(Canvas canvas) {
            float rotate = getRotate();
            Bitmap bg = getImage();

            // Rotates the grid's canvas by the same angle dispatchDraw uses, then draws the cached
            // bitmap at the origin.
            canvas.rotate(rotate, size.x / 2, size.y / 2);
            canvas.drawBitmap(bg, 0, 0, paint);
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public void setImage(BackgroundImage image) {
            this.image = image;
            // Clearing bitmap is enough to force a fresh decode, because getImage reuses a render
            // only when bitmap is non-null.
            this.bitmap = null;
        }
    }
}
