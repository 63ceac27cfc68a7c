/*
 * An edit text that hands formatting to a TextFormatter bound to itself, starting with no
 * formatting. The formatter type can be changed or read back later, and checkbox detection goes to
 * the same formatter.
 */
package se.tornerix.myquicknotes.widgets;

import android.content.Context;
import android.util.AttributeSet;

import se.tornerix.myquicknotes.TextFormatter;
import se.tornerix.myquicknotes.database.types.FormatterType;

public class EditTextWithFormatter extends EditTextWithKeyboardControl {

    /**
     * Built during field initialization, so it exists whichever constructor runs.
     */
    private final TextFormatter textFormatter = new TextFormatter(this, FormatterType.NONE);

    public EditTextWithFormatter(Context context) {
        super(context);
    }

    public EditTextWithFormatter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextWithFormatter(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setFormatterType(FormatterType formatterType) {
        textFormatter.setFormatter(formatterType);
    }

    public FormatterType getFormatterType() {
        return textFormatter.getFormatter();
    }

    /**
     * @return true if checkbox content detected
     */
    public boolean hasCheckedBox() {
        return textFormatter.hasCheckedBox();
    }

}
