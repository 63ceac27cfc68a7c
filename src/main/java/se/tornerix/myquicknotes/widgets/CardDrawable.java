package se.tornerix.myquicknotes.widgets;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

/**
 * A white rounded-rectangle drawable used as a "card" background.
 */
public class CardDrawable extends ShapeDrawable {

    public CardDrawable() {
        super();

        // RoundRectShape takes an x/y radius pair for each of the four corners, eight values in
        // all. A null inner rect gives a filled shape.
        setShape(new RoundRectShape(makeRadius(40f), null, null));
        getPaint().setColor(Color.WHITE);
        //We don't want any sharp corners
        getPaint().setAntiAlias(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // Save and restore keep any canvas state changed by super.draw from reaching later
        // drawing.
        int restore = canvas.save();

        //Standard draw call
        super.draw(canvas);

        canvas.restoreToCount(restore);
    }

    private static float[] makeRadius(float radius) {
        return new float[]{radius, radius, radius, radius, radius, radius, radius, radius};
    }
}
