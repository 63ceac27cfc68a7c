package se.tornerix.myquicknotes.util;

import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Hooks an input filter and a text watcher into a TextView and routes each edit
 * to {@link #insertStr}, {@link #removeStr} or {@link #updateStr}.
 */
public abstract class TextInputListener {

    /**
     * Delegates to filter(), so subclasses can rewrite each edit before the view applies it.
     */
    private final InputFilter myInputFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            return TextInputListener.this.filter(source, start, end, dest, dstart, dend);
        }
    };

    private final TextWatcher myTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            TextInputListener.this.afterTextChanged(s);
        }
    };

    /**
     * Outstanding pause tokens. Events count as paused while any token remains.
     */
    private final List<Object> tickets = new ArrayList<>();

    /**
     * Marks events as paused, need to call {@link #resumeEvents(Object)} to resume.
     *
     * Returns the ticket to be used to resume events.
     * This method support "nested calling", where other parts of the application are able to pause/resume events,
     * and {@link #isPauseEvents()} stays true until all parts have called {@link #resumeEvents(Object)}!
     *
     * @return A ticket to be used to resume events.
     */
    public Object pauseEvents() {
        // A new Object each time makes every token distinct, so resuming twice with one token
        // removes it only once.
        Object ticket = new Object();
        synchronized (this.tickets) {
            this.tickets.add(ticket);
        }
        return ticket;
    }

    /**
     * Resumes events and is called with the ticket returned from {@link #pauseEvents()}.
     * Events are first resumed when all parts have called this method.
     *
     * @param ticket the same ticket as {@link #pauseEvents()} returned, can be {@code null} (for "dummy" support)
     * @return current state, true if events is "paused"
     * @see #pauseEvents()
     */
    public boolean resumeEvents(Object ticket) {
        synchronized (this.tickets) {
            // A null token changes nothing and only reports the current state.
            if (ticket != null) {
                this.tickets.remove(ticket);
            }
        }
        return !this.tickets.isEmpty();
    }

    /**
     * @return current state, true if events is "paused"
     */
    public boolean isPauseEvents() {
        return !tickets.isEmpty();
    }

    /**
     * Attach a listener on the TextView to manipulate it's input (if null then no action).
     * @param textView the TextView to attach listener
     */
    public void attachListener(TextView textView) {
        if (textView != null) {
            textView.addTextChangedListener(myTextWatcher);

            // Appends instead of replacing, so filters already on the view keep running first, in
            // array order. Each call appends another copy, so attach once per view.
            InputFilter[] oldFilter = textView.getFilters();
            InputFilter[] newFilter = new InputFilter[oldFilter.length + 1];
            System.arraycopy(oldFilter, 0, newFilter, 0, oldFilter.length);
            newFilter[oldFilter.length] = myInputFilter;
            textView.setFilters(newFilter);
        }
    }

    public void disattachListener(TextView textView) {
        if (textView != null) {
            textView.removeTextChangedListener(myTextWatcher);

            InputFilter[] oldFilter = textView.getFilters();
            // No filters means there is nothing to remove. The text watcher is already detached.
            if (oldFilter.length == 0)
                return;
            List<InputFilter> newFilter = new ArrayList<>(oldFilter.length);
            for (InputFilter filter : oldFilter) {
                // Identity comparison drops only this listener's filter, including any duplicate
                // copies.
                if (filter != myInputFilter) {
                    newFilter.add(filter);
                }
            }
            textView.setFilters(newFilter.toArray(new InputFilter[0]));
        }
    }

    /**
     * Sorts each edit into a deletion, an insertion or a replacement. The returned text replaces
     * the source range, and returning source accepts the edit unchanged.
     */
    private CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        CharSequence oldText = dest.subSequence(dstart, dend);
        String oldTextStr = oldText.toString();
        String newTextStr = source.toString();
        CharSequence retText;

        int insertLength = end - start;
        int removeLength = dend - dstart;

        // A backspace on "abc" at 2 gives an empty source and dest range 2..3, so removeStr("c",
        // 2) is called. Its result fills the removed range, so "" lets the deletion through.
        if (removeLength > 0 && insertLength == 0) {
            //Removing text
            retText = removeStr(dest.subSequence(dstart, dend), dstart);
        } else if (insertLength > 0 && removeLength == 0) {
            //Adding text
            retText = insertStr(source.subSequence(start, end), dstart);
        } else if (oldTextStr.length() > newTextStr.length()) {
            //Replacing with shorter text
            retText = updateStr(oldTextStr, dstart, newTextStr);
        } else if (oldTextStr.length() < newTextStr.length()) {
            //Adding text at the end
            if (newTextStr.startsWith(oldTextStr)) {
                // Replacing "ca" with "cat" passes only "t" to insertStr, at dstart + 2, and keeps
                // the "ca" prefix as it is.
                CharSequence addedStr = newTextStr.subSequence(oldTextStr.length(), newTextStr.length());
                addedStr = insertStr(addedStr, oldTextStr.length() + dstart);
                retText = TextUtils.concat(oldTextStr, addedStr);
            } else {
                //Adding text not at the end
                retText = updateStr(oldTextStr, dstart, newTextStr);
            }
        } else {
            // Text unchanged
            retText = source;
        }

        // Returning source when the content is equal tells the view nothing was changed.
        if (!TextUtils.equals(source, retText)) {
            return retText;
        } else {
            return source;
        }
    }

    /**
     * insert string
     *
     * @param insert
     * @return new str
     */
    public abstract CharSequence insertStr(CharSequence insert, int position);

    /**
     * remove string
     *
     * @param remove
     * @return new str
     */
    public abstract CharSequence removeStr(CharSequence remove, int position);

    /**
     * Replace target string with a new string
     *
     * @param old
     * @param newStr
     * @return new str
     */
    public abstract CharSequence updateStr(CharSequence old, int position, CharSequence newStr);

    /**
     * After text changed
     *
     * @param editable
     */
    public abstract void afterTextChanged(Editable editable);

}
