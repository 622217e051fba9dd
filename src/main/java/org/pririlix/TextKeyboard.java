/*
 * Wraps a focusable View whose single SpannableStringBuilder is the IME's editable; the inner
 * Connection edits it through BaseInputConnection, and every edit ends in sync, which compares it
 * with the last text sent and forwards keys and characters to NativeInput. poll drives the
 * lifecycle: it compares the game's field code with the stored one and calls show or hide. show
 * reloads the editable before restartInput, so onCreateInputConnection sees the new field. The
 * delayed check runnable and the batch counter share state with sync: check reloads when the
 * engine's text drifts from sent, and batch holds back selection reports until the IME closes its
 * batch.
 */
package org.pririlix;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Routes the Android on-screen keyboard into the engine.
 *
 * The game is polled for a field waiting for typed text: either an in-game text field or the
 * console. While one is open the soft keyboard is raised, and the keyboard's text is kept in
 * step with the engine's by sending only the difference: backspaces for what no longer matches,
 * then the new characters.
 *
 * For the console it also shows a bar with the line being typed and the console history;
 * tapping a history entry puts that line back into the console.
 */
final class TextKeyboard extends View {

    // The game field code for the console.
    private static final int CONSOLE = -2;

    private final InputMethodManager imm;
    /**
     * Main-thread handler for the delayed check and the post-tap retry; hide removes only check,
     * so a pending tap retry still runs and relies on its own guards.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The one editable handed to every Connection; it outlives connections, so its text survives
     * restartInput, and reset, recall and sendKeyEvent all edit it in place.
     */
    private final SpannableStringBuilder editable = new SpannableStringBuilder();

    // The field the game is asking text for: 0 for none, CONSOLE, or a text field.
    private int field;
    // What the engine has been sent, so only the difference is ever reported.
    private String sent = "";

    // Set when the keyboard was closed by the user, so a tap can raise it again.
    private boolean dismissed;

    // Extracted-text monitoring requested by the IME.
    private boolean monitoring;
    /**
     * Depth of nested beginBatchEdit calls on the current connection; set back to zero whenever a
     * new connection is made.
     */
    private int batch;
    /**
     * Token from the IME's monitor request, echoed back in every updateExtractedText call.
     */
    private int extractToken;
    // An extracted-text report held back until the batch closes, so an IME never sees a cursor
    // report in the middle of a batch edit.
    private boolean reportPending;

    // Console history bar, laid out above the keys. Lines are rebuilt only when the console
    // history changes, so polling it is cheap.
    private final HorizontalScrollView bar;
    private final LinearLayout barRow;
    private final TextView barLine;
    /**
     * Last history string the chips were built from; it starts empty, so an empty history never
     * builds chips.
     */
    private String barHistory = "";

    /**
     * Focusable in touch mode so requestFocus in show can take focus without a hardware key; the
     * bar is built once here and only its chips change later.
     */
    TextKeyboard(Context context) {
        super(context);
        imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        setFocusable(true);
        setFocusableInTouchMode(true);

        // Sizes are given in dp and scaled by density: with density 3, pad is 18 px and the corner
        // radius 30 px.
        float density = context.getResources().getDisplayMetrics().density;

        barRow = new LinearLayout(context);
        barRow.setOrientation(LinearLayout.HORIZONTAL);
        int pad = Math.round(6 * density);
        barRow.setPadding(pad, pad, pad, pad);
        GradientDrawable pill = new GradientDrawable();
        pill.setColor(0xF0202020);
        pill.setCornerRadius(10 * density);
        barRow.setBackground(pill);

        // The line being typed, which is what Enter will act on.
        barLine = new TextView(context);
        barLine.setTextColor(0xFFFFFFFF);
        barLine.setTypeface(Typeface.MONOSPACE);
        barLine.setTextSize(15);
        barLine.setPadding(pad, 0, pad * 2, 0);
        barLine.setGravity(Gravity.CENTER_VERTICAL);
        // barLine is always child 0 of barRow; updateBar relies on this when it removes every
        // child after it.
        barRow.addView(barLine, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

        bar = new HorizontalScrollView(context);
        bar.addView(barRow);
        // The bar starts hidden and is made visible only by show when the field is the console.
        bar.setVisibility(GONE);
    }

    /**
     * Returns the history bar so it can be added to a layout; this class only changes its
     * visibility and contents.
     */
    View bar() {
        return bar;
    }

    /**
     * Console typing takes precedence: when the console is typing, CONSOLE is returned even if a
     * text field is also open.
     */
    private static int gameField() {
        try {
            if (NativeInput.consoleTyping()) return CONSOLE;
            return NativeInput.textField();
        } catch (UnsatisfiedLinkError e) {
            return 0; // native not loaded yet -- not a field
        }
    }

    /**
     * Any non-console code reads the text field's text; every caller reaches here only with a
     * nonzero field.
     */
    private static String gameText(int f) {
        return f == CONSOLE ? NativeInput.consoleText() : NativeInput.textFieldText();
    }

    boolean consoleOpen() {
        return field == CONSOLE;
    }

    /**
     * Because field is still CONSOLE at this point, hide keeps the bar; it goes when poll later
     * sees no field and calls hide again, or sees a text field and calls show.
     */
    void closeConsole() {
        NativeInput.closeConsole();
        dismissed = true;
        hide();
    }

    /**
     * Replaces the editable with a history line; sync then sends only the difference, and
     * restartInput makes the IME drop its cached text. Example: with "ma" typed, recalling "map x"
     * keeps the shared "ma" and sends just "p x".
     */
    private void recall(String line) {
        if (field != CONSOLE) return;
        if (dismissed || !imeVisible()) {
            dismissed = false;
            show();
        }
        editable.clear();
        editable.append(line);
        Selection.setSelection(editable, editable.length());
        sync();
        // Set directly rather than waiting for the next poll's updateBar, so the bar matches at
        // once.
        barLine.setText("> " + line + "_");
        imm.restartInput(this);
    }

    /**
     * The current line is refreshed on every call, but the chips are rebuilt only when the history
     * string has changed.
     */
    private void updateBar() {
        barLine.setText("> " + NativeInput.consoleText() + "_");
        String history = NativeInput.consoleHistory();
        if (history.equals(barHistory)) return;
        barHistory = history;
        barRow.removeViews(1, barRow.getChildCount() - 1);
        if (history.isEmpty()) return;

        float density = getResources().getDisplayMetrics().density;
        // One chip per newline-separated line, in history order; each click handler captures its
        // own line.
        for (final String line : history.split("\n")) {
            Button b = new Button(getContext());
            b.setText(line);
            b.setAllCaps(false);
            b.setTextSize(13);
            b.setMinWidth(0);
            b.setMinimumWidth(0);
            b.setPadding(Math.round(10 * density), 0, Math.round(10 * density), 0);
            // A chip recalls a command, it does not hold focus.
            b.setFocusable(false);
            b.setOnClickListener(v -> recall(line));
            barRow.addView(b);
        }
    }

    // Called periodically: raises or hides the keyboard when the game's field changes.
    void poll() {
        // updateBar runs on every poll while the console is open, even when the field has not
        // changed, so typed text shows in the bar.
        int f = gameField();
        if (f == CONSOLE) updateBar();
        // Only a change of field code raises or hides the keyboard; moving straight from one text
        // field to another counts as a change and reloads from the new field.
        if (f == field) return;
        field = f;
        dismissed = false;
        if (f == 0) hide(); else show();
    }

    // After a tap, raises the keyboard again if the field is still open but the keyboard is not
    // on screen.
    void onTap() {
        // The field is captured now and compared after 250 ms, so a tap that closed or switched
        // the field does nothing.
        final int f = field;
        if (f == 0) return;
        handler.postDelayed(() -> {
            if (field == f && (dismissed || !imeVisible()) && gameField() == f) {
                dismissed = false;
                show();
            }
        }, 250);
    }

    private boolean imeVisible() {
        // Below API 30 visibility is not read here and is taken as hidden, so onTap and recall
        // always re-show on such devices.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false;
        WindowInsets insets = getRootWindowInsets();
        return insets != null && insets.isVisible(WindowInsets.Type.ime());
    }

    private void show() {
        reset(gameText(field)); // start from whatever is already in the field
        if (field == CONSOLE) {
            updateBar();
            bar.setVisibility(VISIBLE);
        } else {
            bar.setVisibility(GONE);
        }
        // Focus must be on this view before restartInput and showSoftInput, since the IME binds to
        // the focused view and asks it for a connection through onCreateInputConnection.
        requestFocus();
        imm.restartInput(this);
        imm.showSoftInput(this, 0);
    }

    private void hide() {
        // Cancels a pending check so it cannot restart input after the keyboard was hidden.
        handler.removeCallbacks(check);
        // The console's bar stays while the console is the field.
        if (field != CONSOLE) bar.setVisibility(GONE);
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
        clearFocus();
    }

    /**
     * Setting sent to the same text means the next sync sends nothing until the user edits.
     */
    private void reset(String text) {
        editable.clear();
        editable.append(text);
        Selection.setSelection(editable, editable.length());
        sent = text;
    }

    // Shortly after an edit, compares the game's text with what was sent. If the game changed it,
    // the keyboard is reloaded from the game's text and restarted.
    private final Runnable check = new Runnable() {
        public void run() {
            // Skipped if the field closed or changed since the edit; poll handles that case.
            if (field == 0 || gameField() != field) return;
            String now = gameText(field);
            if (now.equals(sent)) return;
            reset(now);
            // The monitored text is updated before the restart so an IME following it sees the
            // engine's version.
            if (monitoring) imm.updateExtractedText(TextKeyboard.this, extractToken, extracted());
            imm.restartInput(TextKeyboard.this);
        }
    };

    /** Carry the difference between what was sent and what is asked for in */
    private void sync() {
        if (field == 0) return; // no field to type into
        String text = editable.toString();
        // common becomes the length of the shared prefix of the editable and sent. Example: sent
        // "hello", editable "help" gives common 3, so two backspaces remove "lo" and then "p" is
        // sent.
        int common = 0;
        while (common < text.length() && common < sent.length()
                && text.charAt(common) == sent.charAt(common)) {
            common++;
        }
        // 8 is backspace in the engine's key codes.
        for (int i = sent.length(); i > common; i--) {
            NativeInput.key(8, true);
            NativeInput.key(8, false);
        }
        for (int i = common; i < text.length(); i++) {
            NativeInput.character(text.charAt(i));
        }
        // Recorded before the check is scheduled, so check compares the engine against exactly
        // what was just sent.
        sent = text;
        // Each sync pushes the check back to 200 ms after the latest edit, so steady typing keeps
        // deferring it.
        handler.removeCallbacks(check);
        handler.postDelayed(check, 200);
        // Inside a batch the report waits; endBatchEdit sends it once when the depth reaches zero.
        if (batch > 0) {
            reportPending = true;
        } else {
            reportExtracted();
        }
    }

    /**
     * monitoring is true only after the IME asked for it through getExtractedText, while the
     * selection update is always sent.
     */
    private void reportExtracted() {
        if (monitoring) {
            imm.updateExtractedText(this, extractToken, extracted());
        }
        imm.updateSelection(this,
                Selection.getSelectionStart(editable),
                Selection.getSelectionEnd(editable),
                BaseInputConnection.getComposingSpanStart(editable),
                BaseInputConnection.getComposingSpanEnd(editable));
    }

    /**
     * The whole editable is reported each time: partial offsets of -1 mean no partial range, and
     * startOffset 0 means the text begins at the start of the field.
     */
    private ExtractedText extracted() {
        ExtractedText t = new ExtractedText();
        t.text = editable;
        t.startOffset = 0;
        t.partialStartOffset = -1;
        t.partialEndOffset = -1;
        t.selectionStart = Selection.getSelectionStart(editable);
        t.selectionEnd = Selection.getSelectionEnd(editable);
        return t;
    }

    /**
     * No sync runs first, so Enter acts on what the engine already has; setting dismissed lets a
     * later tap raise the keyboard again if the field stays open.
     */
    private void enter() {
        // A key down/up pair; 13 is enter in the engine's key codes.
        NativeInput.key(13, true);
        NativeInput.key(13, false);
        dismissed = true;
        hide();
    }

    @Override
    public boolean onCheckIsTextEditor() {
        // Reports a text editor only while a field is open, matching onCreateInputConnection
        // returning null with no field.
        return field != 0;
    }

    @Override
    public boolean onKeyPreIme(int code, KeyEvent event) {
        // Back closes the console.
        if (code == KeyEvent.KEYCODE_BACK && field == CONSOLE) {
            // Both the down and the up of Back are consumed so the IME does not also handle it;
            // the console closes only on up.
            if (event.getAction() == KeyEvent.ACTION_UP) closeConsole();
            return true;
        }
        // Back closing the keyboard of a text field is recorded, so a tap can raise it again.
        if (code == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            dismissed = true;
        }
        // For text fields Back still goes on to the default handling, which closes the keyboard.
        return super.onKeyPreIme(code, event);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo attrs) {
        // With no field there is no connection and the IME does not attach.
        if (field == 0) return null;
        // A fresh connection starts with no monitoring and no open batch, so state left by the old
        // connection cannot delay or misdirect reports.
        monitoring = false;
        batch = 0;
        reportPending = false;
        if (field == CONSOLE) {
            // Plain visible text without suggestions, "go" as the action, no fullscreen editor.
            attrs.inputType = InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
            attrs.imeOptions = EditorInfo.IME_ACTION_GO
                    | EditorInfo.IME_FLAG_NO_FULLSCREEN
                    | EditorInfo.IME_FLAG_NO_EXTRACT_UI;
        } else {
            // Odd field codes are password fields.
            attrs.inputType = InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                    | ((field & 1) != 0 ? InputType.TYPE_TEXT_VARIATION_PASSWORD : 0);
            attrs.imeOptions = EditorInfo.IME_ACTION_DONE;
        }
        // The cursor starts at the end, matching the selection that reset or recall put on the
        // editable.
        attrs.initialSelStart = editable.length();
        attrs.initialSelEnd = editable.length();
        return new Connection();
    }

    private final class Connection extends BaseInputConnection {

        Connection() {
            // True makes BaseInputConnection act as a full editor over getEditable, so its own
            // edits land in the shared editable.
            super(TextKeyboard.this, true);
        }

        @Override
        public Editable getEditable() {
            return editable;
        }

        @Override
        public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {
            // Only a request carrying the monitor flag starts ongoing updates; a one-off request
            // is answered without it.
            if ((flags & GET_EXTRACTED_TEXT_MONITOR) != 0) {
                monitoring = true;
                extractToken = request != null ? request.token : 0;
            }
            return extracted();
        }

        @Override
        public boolean beginBatchEdit() {
            batch++;
            return super.beginBatchEdit();
        }

        @Override
        public boolean endBatchEdit() {
            // The base call runs first and sync after, so the batch's edits reach the engine once
            // the IME ends the batch; sync also runs on nested ends, holding its report until the
            // depth reaches zero.
            boolean open = super.endBatchEdit();
            if (batch > 0) batch--;
            sync();
            if (batch == 0 && reportPending) {
                reportPending = false;
                reportExtracted();
            }
            return open;
        }

        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {
            // Each edit applies to the editable first, then sync sends the engine the difference.
            boolean ok = super.commitText(text, newCursorPosition);
            sync();
            return ok;
        }

        @Override
        public boolean setComposingText(CharSequence text, int newCursorPosition) {
            boolean ok = super.setComposingText(text, newCursorPosition);
            sync();
            return ok;
        }

        @Override
        public boolean deleteSurroundingText(int before, int after) {
            boolean ok = super.deleteSurroundingText(before, after);
            sync();
            return ok;
        }

        @Override
        public boolean performEditorAction(int actionCode) {
            // Every action code, whether go, done or another, is handled as Enter.
            enter();
            return true;
        }

        // A hardware keyboard, or an IME that falls back to key events, arrives here rather
        // than through the editable.
        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            if (event.getAction() != KeyEvent.ACTION_DOWN) return true; // act on key down only
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_NUMPAD_ENTER:
                    enter();
                    break;
                case KeyEvent.KEYCODE_DEL: {
                    // Deletes one character before the selection end; at 0, or at -1 with no
                    // selection, nothing is deleted or sent.
                    int end = Selection.getSelectionEnd(editable);
                    if (end > 0) {
                        editable.delete(end - 1, end);
                        sync();
                    }
                    break;
                }
                default: {
                    // getUnicodeChar gives 0 for keys with no printable character, so those are
                    // dropped; the value is cast to a single char.
                    int ch = event.getUnicodeChar();
                    if (ch > 0) {
                        // With no selection the end is -1, so the character goes in at 0.
                        int end = Math.max(0, Selection.getSelectionEnd(editable));
                        editable.insert(end, String.valueOf((char) ch));
                        sync();
                    }
                    break;
                }
            }
            // Every key event is reported as handled, including ignored ones.
            return true;
        }
    }
}
