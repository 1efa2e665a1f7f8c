/*
 * Collects a four-digit PIN in separate masked number fields that take one character each. Each
 * field gets a PinTextWatcher built with the next field, or null for the last field, and with this
 * view as its callback. pinInputCallback reports only when every field holds a digit. It then
 * reads the digits, clears the fields and calls PinCallback with the PIN. The resetting flag keeps
 * that clearing from running the check again.
 */
package de.norlerex.dev.wfc.gui.other;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;

import de.norlerex.dev.wfc.gui.listeners.other.PinTextWatcher;
import de.norlerex.dev.wfc.interfaces.callbacks.PinCallback;
import de.norlerex.dev.wfc.interfaces.callbacks.PinInputCallback;

/**
 * Four one-digit fields for the PIN. Each digit moves the focus to the next field; once the last
 * field is filled and all four hold a digit, the fields are cleared and the PIN goes to the
 * callback, so a wrong PIN can be typed again at once.
 */
@SuppressLint("ViewConstructor")
public class PinInput extends LinearLayout implements PinInputCallback {

    private static final int PIN_LENGTH = 4;
    private static final int FIELD_WIDTH_DP = 48;
    private static final int FIELD_MARGIN_DP = 4;
    private static final int TEXT_SIZE_SP = 24;

    private final PinCallback pinCallback;
    /**
     * The fields in order from left to right; a field's index is the position of its digit in the
     * PIN.
     */
    private final EditText[] pins = new EditText[PIN_LENGTH];
    /**
     * Set while the fields are cleared, so the text watchers do not report the emptied fields.
     */
    private boolean resetting = false;

    public PinInput(Context context, PinCallback pinCallback) {
        super(context);
        this.pinCallback = pinCallback;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);

        // All fields are created before any watcher is attached, so each watcher can be given the
        // field that follows it.
        for (int i = 0; i < PIN_LENGTH; i++) {
            pins[i] = createPinField(context);
            addView(pins[i]);
        }
        // The last field has no next field; its watcher reports to this view.
        for (int i = 0; i < PIN_LENGTH; i++) {
            EditText next = i < PIN_LENGTH - 1 ? pins[i + 1] : null;
            pins[i].addTextChangedListener(new PinTextWatcher(next, this));
        }
    }

    public EditText getPin0() {
        return pins[0];
    }

    /**
     * The typed digits in field order.
     */
    public String getPin() {
        StringBuilder pin = new StringBuilder();
        for (EditText field : pins) {
            // An empty field adds nothing, so a partial PIN gives a shorter string, such as "12"
            // when only two fields are filled.
            pin.append(field.getText().toString());
        }
        return pin.toString();
    }

    /**
     * Empties all fields and puts the focus on the first one.
     */
    public void clear() {
        // setText triggers the fields' text watchers; while the flag is set, pinInputCallback
        // returns at once.
        resetting = true;
        for (EditText field : pins) {
            field.setText("");
        }
        resetting = false;
        // Focus goes back to the first field only after the flag is reset.
        pins[0].requestFocus();
    }

    @Override
    public void pinInputCallback() {
        if (resetting) return;
        for (EditText field : pins) {
            // Fields are checked from the first one, so the leftmost empty field is the one
            // handled.
            if (field.getText().length() == 0) {
                // A field was left empty: focus it instead of reporting an incomplete PIN.
                if (field != pins[PIN_LENGTH - 1]) field.requestFocus();
                return;
            }
        }
        // The PIN is read before clear() empties the fields; in the other order the callback would
        // get an empty string.
        String pin = getPin();
        clear();
        // The callback runs after clearing, so the fields are already empty and ready for another
        // attempt.
        pinCallback.pinCallback(pin);
    }

    private EditText createPinField(Context context) {
        EditText field = new EditText(context);
        int width = dpToPx(FIELD_WIDTH_DP);
        int margin = dpToPx(FIELD_MARGIN_DP);
        LayoutParams params = new LayoutParams(width, LayoutParams.WRAP_CONTENT);
        params.setMargins(margin, margin, margin, margin);
        field.setLayoutParams(params);
        field.setGravity(Gravity.CENTER);
        field.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP);
        // A number keyboard with masked digits.
        field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        // LengthFilter(1) limits each field to one character, so a pasted "1234" is cut to "1".
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});
        field.setSingleLine(true);
        return field;
    }

    private int dpToPx(int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
    }
}
