/*
 * Picks the largest text size that fits the view's height and shows the text at that size. Two
 * text views share the same attributes and text. During each measure pass the hidden one is
 * re-measured at trial sizes in a binary search, and the result is applied to the visible one
 * before the frame measures both. Size limits default to 10 and 90, and each setter checks the new
 * limit against the other.
 */
package se.tornerix.myquicknotes.util;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A {@link FrameLayout} holding a {@link android.widget.TextView} whose text size is
 * picked to fit the available height, using a hidden second text view for measuring.
 */
public class AutoResizeTextView extends FrameLayout {
    private TextView viewText;
    /**
     * Kept GONE and only measured at trial sizes, so the visible view's size is set just once per
     * measure pass.
     */
    private TextView measureText;
    private String text;

    private int widthMeasureSpec;
    private int heightMeasureSpec;

    /**
     * Search bounds for onMeasure; the setters keep min strictly below max.
     */
    private float minTextSize = 10f;
    private float maxTextSize = 90f;


    public AutoResizeTextView(Context context) {
        super(context);
        init(null);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        //Create views
        viewText = createTextView(attrs, true);
        measureText = createTextView(attrs, false);
        measureText.setVisibility(View.GONE);
        //Add them
        addView(viewText);
        addView(measureText);
    }

    /**
     * Both views get the same attributes and fill the frame; the text color is forced to black
     * after the attributes are applied.
     */
    private TextView createTextView(AttributeSet attrs, boolean showText) {
        TextView inner = (attrs != null)
                ? new TextView(getContext(), attrs)
                : new TextView(getContext());
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        inner.setLayoutParams(layout);
        inner.setTextColor(Color.BLACK);
        return inner;
    }

    /**
     * Both views must hold the same text, or the size found on the hidden one would not match what
     * is shown.
     */
    public void setText(String text) {
        measureText.setText(text);
        viewText.setText(text);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float high = maxTextSize;
        float low = minTextSize;

        // Reset force size to fit for mesurament
        ViewGroup.LayoutParams params = measureText.getLayoutParams();
        // The hidden view's height wraps its content instead of filling the frame.
        params.height = LayoutParams.WRAP_CONTENT;
        measureText.setLayoutParams(params);
        // The text wraps within the frame's width less its horizontal padding, keeping the
        // parent's mode.
        int innerWidthMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight(), MeasureSpec.getMode(widthMeasureSpec));

        // With the defaults the range of 80 halves eight times, first trying 50, before it drops
        // under 0.5; if no trial fits, low stays at the minimum.
        while((high - low) > 0.5) {
            float size = (high + low)/2;
            measureText.setTextSize(size);
            // Call measure to resize the text view
            measureText.measure(innerWidthMeasureSpec, heightMeasureSpec);
            // Call layout to resize the text view
            measureText.layout(0, 0, 0, 0);
            // Check to see if the current size is valid
            int maxlines = measureText.getLineCount() + 1;
            // A size fits when its lines plus one spare line fit in the height less vertical
            // padding; for example, 3 lines at line height 20 need 80 pixels.
            if((measureText.getLineHeight() * maxlines) > MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom()) {
                high = size; // Size is invalid... it is TOO BIG
            } else {
                low = size; // Size is valid... go bigger
            }
        }
        // low is the largest size tried that fit, or the minimum.
        viewText.setTextSize(low);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public float getMinTextSize() {
        return minTextSize;
    }

    public void setMinTextSize(int minTextSize) {
        if (minTextSize >= maxTextSize)
            throw new IllegalArgumentException("Min Text Size must be less then Max Text Size.");
        this.minTextSize = minTextSize;
    }

    public float getMaxTextSize() {
        return maxTextSize;
    }

    public void setMaxTextSize(int maxTextSize) {
        if (maxTextSize <= minTextSize)
            throw new IllegalArgumentException("Max Text Size must be more then Min Text Size.");
        this.maxTextSize = maxTextSize;
    }

}
