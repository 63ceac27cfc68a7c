/*
 * Holds a full stored note: it adds an id, creation and last-change times and a sort order to the
 * text, background and format of SimpleDatabaseItem. Setters return this so calls can be chained.
 * NoteDatabase writes the whole object as JSON and keys the row by getId.
 */
package se.tornerix.myquicknotes.database.types;

import com.google.gson.annotations.SerializedName;

import java.math.BigInteger;
import java.util.Date;
import java.util.Random;

public class DatabaseItem extends SimpleDatabaseItem {
    @SerializedName("id")
    public String id;
    @SerializedName("lastChange")
    public Date lastChange = new Date();
    @SerializedName("created")
    public Date created = new Date();
    @SerializedName("sortOrder")
    public int sortOrder = Integer.MAX_VALUE;

    public DatabaseItem() {
        super();
    }


    public String getId() {
        return id;
    }

    public Date getLastChange() {
        return lastChange;
    }

    public DatabaseItem setId(String id) {
        this.id = id;
        return this;
    }

    public DatabaseItem setLastChange(Date lastChange) {
        this.lastChange = lastChange;
        return this;
    }

    public DatabaseItem setMessage(String message) {
        this.message = message;
        return this;
    }

    public DatabaseItem setBackground(BackgroundImage background) {
        this.background = background;
        return this;
    }

    @Override
    public FormatterType getType() {
        return type;
    }

    public DatabaseItem setType(FormatterType type) {
        this.type = type;
        return this;
    }

    public Date getCreated() {
        return created;
    }

    public DatabaseItem setCreated(Date created) {
        this.created = created;
        return this;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public DatabaseItem setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
        return this;
    }

    /**
     * Builds 160 random bits and writes them in base 32, giving at most 32 digits, or fewer when
     * the top bits are zero.
     */
    public static String newId() {
        return new BigInteger(160, new Random()).toString(32);
    }

    @Override
    public String toString() {
        // Only the message and sortOrder are printed; id and dates are left out.
        final StringBuilder sb = new StringBuilder("DatabaseItem{");
        sb.append("message='").append(message).append('\'');
        sb.append(", sortOrder=").append(sortOrder);
        sb.append('}');
        return sb.toString();
    }
}
