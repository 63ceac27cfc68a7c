/*
 * Holds a note's content: its text, background and list format, each with a non-null default.
 * toJson writes it with Gson. NoteLaunchActivity builds one from shared text or parses one from an
 * NFC tag.
 */
package se.tornerix.myquicknotes.database.types;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class SimpleDatabaseItem  {
    @SerializedName("message")
    public String message = "";
    @SerializedName("background")
    public BackgroundImage background = BackgroundImage.DEFAULT;
    @SerializedName("type")
    public FormatterType type = FormatterType.NONE;

    public SimpleDatabaseItem() {
    }

    /**
     * Arguments are stored as given, so a null here replaces the default.
     */
    public SimpleDatabaseItem(String message, FormatterType type, BackgroundImage background) {
        this.message = message;
        this.background = background;
        this.type = type;
    }

    public String getMessage() {
        return message;
    }

    public BackgroundImage getBackground() {
        return background;
    }

    public FormatterType getType() {
        return type;
    }

    /**
     * Gson uses the runtime class, so calling this on a DatabaseItem also writes its id, dates and
     * sort order.
     */
    public String toJson() {
        return new Gson().toJson(this);
    }
}
