/*
 * Lists the formats a note can have, written to JSON as the strings "1" to "3".
 */
package se.tornerix.myquicknotes.database.types;

import com.google.gson.annotations.SerializedName;

public enum FormatterType {
    @SerializedName("1")
    NONE, @SerializedName("2")
    BULLET_LIST, @SerializedName("3")
    CHECK_LIST;

    /**
     * Steps through the constants in declaration order and wraps CHECK_LIST back to NONE.
     */
    public FormatterType next() {
        boolean next = false;
        FormatterType[] values = FormatterType.values();
        for (FormatterType value : values) {
            if (next)
                return value;
            if (value == this) {
                next = true;
            }
        }
        return values[0];
    }
}
