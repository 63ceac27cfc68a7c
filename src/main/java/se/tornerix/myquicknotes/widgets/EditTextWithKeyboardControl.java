/*
 * An EditText whose soft keyboard can be switched off and back on at runtime, with a flag
 * recording the current choice. Turning suppression on stops the keyboard from opening when the
 * field gains focus and hides any keyboard already shown, through the given activity's input
 * method service. Turning it off only restores show-on-focus and does not open the keyboard.
 */
package se.tornerix.myquicknotes.widgets;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class EditTextWithKeyboardControl extends EditText {
    boolean isSuppressedKeyboard = false;
    int oldState = 0;

    public EditTextWithKeyboardControl(Context context) {
        super(context);
    }

    public EditTextWithKeyboardControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextWithKeyboardControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean isSuppressedKeyboard() {
        return isSuppressedKeyboard;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void setSuppressedKeyboard(boolean suppressedKeyboard, Activity invokingActivity) {
        if (suppressedKeyboard) {
            isSuppressedKeyboard = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                this.setShowSoftInputOnFocus(false);
            InputMethodManager imm = (InputMethodManager) invokingActivity.getSystemService(
                    Activity.INPUT_METHOD_SERVICE);
            // The view's window token picks the window whose keyboard is closed, and flags 0
            // applies no extra conditions to the hide.
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        } else {
            // Here the keyboard is not shown now; it can open again on the field's next focus.
            isSuppressedKeyboard = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                this.setShowSoftInputOnFocus(true);
        }
    }
}
