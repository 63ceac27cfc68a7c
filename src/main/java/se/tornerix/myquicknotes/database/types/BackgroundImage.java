/*
 * Lists the note background colours, each tied to a drawable resource and written to JSON under a
 * numeric string name instead of its constant name. Changing these names would stop stored notes
 * from reading back their colour.
 */
package se.tornerix.myquicknotes.database.types;

import com.google.gson.annotations.SerializedName;

import se.tornerix.myquicknotes.R;

public enum BackgroundImage {
    @SerializedName("1")
    WHITE(R.drawable.simplenote_white),
    @SerializedName("2")
    RED(R.drawable.simplenote_red),
    @SerializedName("3")
    YELLOW(R.drawable.simplenote_yellow),
    @SerializedName("5")
    GREEN(R.drawable.simplenote_green),
    @SerializedName("6")
    BLUE(R.drawable.simplenote_blue);

    private final int res;

    BackgroundImage(int res) {
        this.res = res;
    }

    public int getRes() {
        return res;
    }

    public static BackgroundImage DEFAULT = WHITE;

    /**
     * Returns the following constant in declaration order and wraps from BLUE back to WHITE, so
     * repeated calls cycle through all five colours.
     */
    public BackgroundImage next() {
        boolean next = false;
        BackgroundImage[] values = BackgroundImage.values();
        for (BackgroundImage value : values) {
            if (next)
                return value;
            if (value == this) {
                next = true;
            }
        }
        return values[0];
    }
}
