/*
 * Keeps a fixed prefix at the start of every line of an EditText, for a bullet list or a check
 * list, and keeps that prefix in place while the user types. setFormatter is the entry point: it
 * strips the old type's prefixes, prefixes every line for the new type, attaches a
 * TextInputListener that filters inserts, removals and replacements against the prefixes, and
 * installs a click listener. The listener's afterTextChanged adds prefixes back to any line that
 * lost one. For check lists, clicking inside a prefix cycles it through CHECKLIST_TYPES. Each scan
 * walks the text line by line, from offset 0 and each LINE_SEP.
 */
package se.tornerix.myquicknotes;

import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import java.util.Map;

import se.tornerix.myquicknotes.database.types.FormatterType;
import se.tornerix.myquicknotes.util.TextInputListener;

public class TextFormatter {
    /**
     * Every line scan here splits lines on this platform separator, so offsets advance by
     * LINE_SEP_LENGTH past each separator.
     */
    public final String LINE_SEP = System.getProperty("line.separator");
    public final int LINE_SEP_LENGTH = LINE_SEP.length();

    /**
     * Starts as NONE before the constructor runs, so constructing with NONE returns early in
     * setFormatter and changes nothing.
     */
    private FormatterType type = FormatterType.NONE;
    private final ListTypes types;

    /**
     * Holds the listener attached for the current list type, so the next setFormatter can detach
     * it before rewriting the text.
     */
    private TextInputListener textInputListener = null;
    private EditText target;

    /**
     * types must be built before setFormatter runs, because the list cases read their prefix
     * arrays from it.
     */
    public TextFormatter(EditText target, FormatterType type) {
        this.types = new ListTypes(target.getContext());
        this.target = target;
        setFormatter(type);
    }

    /**
     * Builds the edit filter for one list type: insert is the prefix added to lines that lack one,
     * and startWiths holds every prefix that counts as present. All closures share et and the
     * pending runOnNextTextChanged action.
     */
    private TextInputListener createTextInputListener(
            final Editable et, final String insert, final String[] startWiths) {
        return new TextInputListener() {
            // A deletion deferred by removeStr, run once at the start of the next
            // afterTextChanged.
            Runnable runOnNextTextChanged = null;

            /**
             * Filters a removal of text starting at start; outside of a line prefix
             * nothing is let through.
             */
            @Override
            public CharSequence removeStr(CharSequence sequence, int start) {
                if (sequence.length() == 0) return sequence;

                // Finds the first line whose prefix overlaps the removed range; if none overlaps,
                // the method returns an empty sequence.
                Map.Entry<Integer, String> meta = getNewlineMeta(
                    start, start + sequence.length(), false);
                if (meta != null) {

                    for (String startWith : startWiths) {
                        if (TextUtils.equals(
                                sequence,
                                TextUtils.concat(LINE_SEP, startWith))) {

                            // We are removing the same as "insert" will insert...
                            return "";
                        }
                    }

                    // A single removed character that is the last character of a prefix on a line
                    // after the first. With LINE_SEP "\n", text "abcd\n• " and prefix "• " at 5,
                    // removing at start 6 gives 5 + 2 == 7, and the deferred delete clears 6 - 2 -
                    // 1 + 1 = 4 up to 6, the separator and the bullet, which joins the line onto
                    // the previous one.
                    if (sequence.length() == 1) {
                        final CharSequence inner = meta.getValue();
                        if (inner == null) return sequence;
                        // A prefix on the first line has no separator before it, so the deferred
                        // range would start below zero; the removal is returned unchanged instead.
                        if ((start - inner.length() - LINE_SEP_LENGTH) < 0) return sequence;
                        if ((meta.getKey() + meta.getValue().length()) != (start + 1)) return sequence;

                        // Is <newline><inner>*: delete last proposed char at after text change...
                        runOnNextTextChanged = new Runnable() {

                            @Override
                            public void run() {
                                et.delete(
                                    start - inner.length() - LINE_SEP_LENGTH + 1, start);
                            }
                        };
                        return "";
                    }
                    return sequence;
                }

                return "";
            }

            /**
             * Inserting at the start of a prefixed line replaces the prefix with
             * the next one in startWiths (wrapping to the first).
             */
            @Override
            public CharSequence insertStr(CharSequence sequence, int start) {
                if (sequence.length() == 0) return sequence;

                // An empty range, so this matches only when the cursor lies inside a prefix, from
                // its first character up to just before its end.
                Map.Entry<Integer, String> meta = getNewlineMeta(start, start, false);
                if (meta != null) {

                    for (String startWith : startWiths) {
                        if (startWith.contentEquals(TextUtils.concat(LINE_SEP, sequence))) {
                            // ... new line at end (we have a newline char before cursor).
                            return sequence;
                        }
                    }

                    // Typing at the very start of a prefixed line does not insert text; it swaps
                    // the prefix for the next one in startWiths.
                    if (meta.getKey() == start) {
                        // Cursor begin of line.
                        if (startWiths.length >= 2) {
                            // Iterate array until match, then return next one.
                            String nextMatch = startWiths[0];
                            boolean returnNext = false;

                            // Walks until the current prefix matches, then takes the following
                            // one. If the current prefix is last or is not found, nextMatch keeps
                            // startWiths[0]. With two check types, the first becomes the second
                            // and the second becomes the first.
                            for (String startWith: startWiths) {
                                if (!returnNext) {
                                    returnNext = startWith.equals(meta.getValue());
                                } else {
                                    nextMatch = startWith;
                                    break;
                                }
                            }
                            et.replace(start, start + meta.getValue().length(), nextMatch);
                            return "";
                        } else {
                            return "";
                        }
                    }
                    return "";
                }
                return sequence;
            }

            /**
             * Makes sure we keep start string when pressing enter.
             */
            @Override
            public CharSequence updateStr(CharSequence aDeleted, int start, CharSequence aInserted) {
                if (aInserted.length() == 0) return aInserted;

                // Detects a swap of one prefix for another, such as the replace done by insertStr
                // or the click listener; such swaps pass through unchanged.
                boolean deletedMatch = false;
                boolean insertedMatch = false;
                for (String startWith: startWiths) {
                    if (!deletedMatch) {
                        deletedMatch = startWith.contentEquals(aDeleted);
                    }
                    if (!insertedMatch) {
                        insertedMatch = startWith.contentEquals(aInserted);
                    }
                }

                if (deletedMatch && insertedMatch) {
                    return aInserted;
                }
                // Any other replacement that touches a prefix returns the deleted text, and one
                // outside every prefix returns the inserted text.
                Map.Entry<Integer, String> meta = getNewlineMeta(
                        start, start + aDeleted.length(), false);
                if (meta == null)
                    return aInserted;
                return aDeleted;
            }

            /**
             * Returns a pair with line start position and the matching pattern of startWiths
             * if a line prefix overlaps the range from..to.
             */
            private Map.Entry<Integer, String> getNewlineMeta(int from, int to, boolean bSearchForward) {
                // Tests each line start against every prefix in order and returns on the first
                // overlap, so an earlier line wins and, on one line, an earlier prefix in
                // startWiths wins.
                int iLine = 0;

                while (true) {

                    for (String startWith : startWiths) {
                        // Checked before regionMatches so a prefix longer than the remaining text
                        // is never compared past the end.
                        if (et.length() >= iLine + startWith.length()) {
                            if (TextUtils.regionMatches(et, iLine, startWith, 0, startWith.length())) {

                                int iEndLine = iLine + startWith.length();
                                int iStartLine = iLine;
                                if (bSearchForward) {
                                    // Every call here passes false, so the span is always exactly
                                    // the prefix, [iLine, iLine + length).
                                    iStartLine -= LINE_SEP_LENGTH;
                                }

                                // There are three overlap cases: from lies inside the span, to
                                // lies inside the span, or the range starts at or before the span
                                // and ends past its end.
                                if (from >= iStartLine && from < iEndLine || to >= iStartLine && to < iEndLine || from <= iStartLine && to > iEndLine) {
                                    // Return at first match.
                                    return new SimpleEntry<Integer, String>(iLine, startWith);
                                }
                            }
                        }
                    }

                    // Searching from the line's own start finds that line's terminating separator;
                    // a return of -1 means the last line has been checked.
                    int iNextLine = et.toString().indexOf(LINE_SEP, iLine);
                    if (iNextLine == -1)
                        break;
                    iLine = iNextLine + LINE_SEP_LENGTH;
                }

                return null;
            }

            @Override
            public void afterTextChanged(final Editable et) {
                if (!isPauseEvents()) {
                    // Cleared before it runs, so a callback triggered by the deferred deletion
                    // finds no pending action and cannot run it twice.
                    Runnable r = runOnNextTextChanged;
                    runOnNextTextChanged = null;
                    if (r != null) {
                        r.run();
                    }

                    // Events stay paused while prefixes are re-inserted, so these inserts are not
                    // filtered again and do not re-enter this method.
                    Object tmp = pauseEvents();
                    lineStartWith(et, insert, startWiths);
                    resumeEvents(tmp);
                }
            }

            // A minimal Map.Entry that carries the line start offset and the matched prefix from
            // getNewlineMeta; equals and hashCode are not overridden.
            class SimpleEntry<K, V> implements Map.Entry<K, V> {
                private K key;
                private V value;

                public SimpleEntry(K theKey, V theValue) {
                    this.key = theKey;
                    this.value = theValue;
                }

                public K getKey() {
                    return key;
                }

                public V getValue() {
                    return value;
                }

                public V setValue(V newValue) {
                    V oldValue = value;
                    value = newValue;
                    return oldValue;
                }
            }
        };
    }

    /**
     * Ensures each line starts with one of startWiths, inserting insert where none matches and
     * skipping past what was inserted. For example, "a\nb" with insert "• " becomes "• a\n• b",
     * and empty text becomes just the prefix.
     */
    private static void lineStartWith(Editable et, String insert, String[] startWiths) {
        String lineSep = System.getProperty("line.separator");
        int iRow = 0;
        final int INSERT_LEN = insert.length();
        final int LINE_SEP_LENGTH = lineSep.length();

        while(true) {
            String input = et.subSequence(iRow, et.length()).toString();

            boolean found = false;
            for (String startWith: startWiths) {
                if(input.startsWith(startWith)) {
                    found = true;
                }
            }
            if(!found) {
                et.insert(iRow, insert);
            }
            if(!found) {
                iRow += INSERT_LEN;
            }

            // Searching from iRow, which is already past any inserted prefix, keeps the inserted
            // text from being scanned again.
            int iNextRow = et.toString().indexOf(lineSep, iRow);
            if(iNextRow == -1)
                break;
            iRow = iNextRow + LINE_SEP_LENGTH;
        }

    }

    /**
     * Strips prefixes line by line. The line text is read once before the inner loop, so each
     * prefix in startWiths that the original line starts with leads to a delete at the line start.
     */
    private static void removeLineStartWith(Editable et, String[] startWiths) {
        String lineSep = System.getProperty("line.separator");
        int iRow = 0;
        final int LINE_SEP_LENGTH = lineSep.length();

        while(true) {
            String input = et.subSequence(iRow, et.length()).toString();

            for (String startWith: startWiths) {
                if(input.startsWith(startWith)) {
                    et.delete(iRow, iRow +startWith.length());
                }
            }

            int iNextRow = et.toString().indexOf(lineSep, iRow);
            if(iNextRow == -1)
                break;
            iRow = iNextRow + LINE_SEP_LENGTH;
        }

    }

    public final synchronized FormatterType getFormatter() {
        return type;
    }

    /**
     * Synchronized with getFormatter so the type and the attached listener change together.
     * Passing the current type or null leaves everything untouched.
     */
    public final synchronized void setFormatter(FormatterType newType) {

        if (type == newType) {
            return;
        }
        if (newType == null) {
            return;
        }

        // These no-op defaults stay in place for NONE: no new listener, an empty click handler,
        // and nothing to remove or insert.
        TextInputListener newTextInputListener = null;
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        };
        Runnable oldFormatter = new Runnable() {

            @Override
            public void run() {

            }
        };
        Runnable newFormatter = new Runnable() {

            @Override
            public void run() {

            }
        };

        switch (newType) {
            case BULLET_LIST:
                final String insert = types.BULLET_TYPES[0];
                newTextInputListener = createTextInputListener(target.getEditableText(), insert, types.BULLET_TYPES);
                newFormatter = new Runnable() {

                    @Override
                    public void run() {
                        // Only the first bullet type counts as already present here, so lines
                        // starting with another bullet type also get insert; the listener itself
                        // accepts any of BULLET_TYPES.
                        lineStartWith(target.getEditableText(), insert, new String[] {insert});
                    }
                };
                break;
            case CHECK_LIST:
                final String uncheckedBox = types.CHECKLIST_TYPES[0];
                final String[] checkTypes = types.CHECKLIST_TYPES;
                newTextInputListener = createTextInputListener(target.getEditableText(), uncheckedBox, checkTypes);
                clickListener = getOnClickListener(checkTypes);
                newFormatter = new Runnable() {

                    @Override
                    public void run() {
                        lineStartWith(target.getEditableText(), uncheckedBox, checkTypes);
                    }
                };
                break;
        }

        // Chooses removal by the type being left, which is read before this.type is overwritten at
        // the end.
        switch (type) {
            case BULLET_LIST:
                oldFormatter = new Runnable() {

                    @Override
                    public void run() {
                        removeLineStartWith(target.getEditableText(), types.BULLET_TYPES);
                    }
                };
                break;
            case CHECK_LIST:
                oldFormatter = new Runnable() {

                    @Override
                    public void run() {
                        removeLineStartWith(target.getEditableText(), types.CHECKLIST_TYPES);
                    }
                };
                break;
        }

        // The old listener is detached before the text is rewritten, so the mass removals and
        // inserts are not passed through its filter.
        if (this.textInputListener != null) {
            this.textInputListener.disattachListener(target);
        }

        // Old prefixes are stripped before the new ones are added, so lines are checked for the
        // new prefixes on clean text.
        oldFormatter.run();
        newFormatter.run();

        // Attached only after the text already carries the new prefixes. Switching to NONE
        // attaches nothing and leaves the field holding the detached listener.
        if (newTextInputListener != null) {
            newTextInputListener.attachListener(target);
            this.textInputListener = newTextInputListener;
        }
        // Always replaced, so leaving a check list also drops the click handler that toggles
        // boxes.
        target.setOnClickListener(clickListener);
        this.type = newType;
    }

    /**
     * On a click, finds the line whose prefix contains the cursor, replaces that prefix with the
     * next entry of startWiths (wrapping to the first), and puts the cursor at the old prefix's
     * end. A click with no selection or outside every prefix changes nothing.
     */
    private View.OnClickListener getOnClickListener(final String[] startWiths) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Editable et = target.getEditableText();
                int selStart = target.getSelectionStart();
                if (selStart < 0)
                    return;

                int iRow = 0;

                while (true) {
                    String input = target.getEditableText().subSequence(iRow, et.length()).toString();

                    for (String startWith : startWiths) {
                        if (input.startsWith(startWith)) {
                            int iEndRow = iRow + startWith.length();
                            if (selStart >= iRow && selStart < iEndRow) {
                                // We have a match...
                                boolean returnNext = true;
                                String nextMatch = startWith;

                                // returnNext starts true, so nextMatch first takes startWiths[0];
                                // after the current prefix is seen, the following entry is taken.
                                // When the current prefix is last, nothing follows it and the
                                // first entry is used.
                                for (String check: startWiths) {
                                    if (returnNext) {
                                        nextMatch = check;
                                    }
                                    returnNext = check.equals(startWith);
                                }

                                et.replace(iRow, iEndRow, nextMatch);
                                // iEndRow is the old prefix's end, so the cursor lands right after
                                // the new prefix only when both prefixes are the same length.
                                target.setSelection(iEndRow);
                                return;
                            }
                        }
                    }

                    int iNextRow = et.toString().indexOf(LINE_SEP, iRow);
                    if (iNextRow == -1)
                        return;
                    iRow = iNextRow + LINE_SEP_LENGTH;
                }

            }
        };
    }

    /**
     * Reports whether any line starts with CHECKLIST_TYPES[1], whatever the current formatter type
     * is; it returns false once the last line has been checked without a match.
     */
    public boolean hasCheckedBox() {
        Editable et = target.getEditableText();

        String lineSep = System.getProperty("line.separator");
        int iRow = 0;
        final int LINE_SEP_LENGTH = lineSep.length();

        while(true) {
            String input = et.subSequence(iRow, et.length()).toString();

            if(input.startsWith(types.CHECKLIST_TYPES[1])) {
                return true;
            }

            int iNextRow = et.toString().indexOf(lineSep, iRow);
            if(iNextRow == -1)
                return false;
            iRow = iNextRow + LINE_SEP_LENGTH;
        }

    }
}
