/*
 * An EditText that reports a delete pressed while it is empty to a PasscodeListener, by wrapping
 * the input connection the keyboard talks to. Both delete paths a keyboard may use, a DEL key
 * event and deleteSurroundingText, are checked. On empty text, either path calls the listener and
 * swallows the delete. A listener must be set before the field can receive such a delete.
 */
package com.veldetro.myq.view;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

public class PasscodeEditText extends AppCompatEditText {

    public interface PasscodeListener {
        void onDeletePressedOnEmpty(PasscodeEditText editText);
    }

    private PasscodeListener listener;

    public PasscodeEditText(Context context) {
        super(context);
    }

    public PasscodeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PasscodeEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Every input connection the keyboard asks for is wrapped; true lets the wrapper's target
        // be replaced later.
        return new PasscodeInputConnection(super.onCreateInputConnection(outAttrs), true);
    }

    public void setListener(PasscodeListener listener) {
        this.listener = listener;
    }

    private class PasscodeInputConnection extends InputConnectionWrapper {

        public PasscodeInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            // Only key-down delete is checked here; deletes sent through deleteSurroundingText
            // are checked in deleteSurroundingText below.
            if (event.getAction() == KeyEvent.ACTION_DOWN &&
                    event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                // getText reads the enclosing field's text, not the wrapped connection's.
                Editable value = getText();
                if (value.length() == 0) {
                    listener.onDeletePressedOnEmpty(PasscodeEditText.this);
                    // Returning false here keeps the key from reaching the wrapped connection.
                    return false;
                }
            }
            return super.sendKeyEvent(event);
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            // Some soft keyboards delete through this call instead of sending a key event.
            if (beforeLength > 0 && getText().length() == 0) {
                // Only deletes before the cursor count; a forward-only delete with beforeLength 0
                // passes through to the wrapped connection.
                listener.onDeletePressedOnEmpty(PasscodeEditText.this);
                return false;
            }
            return super.deleteSurroundingText(beforeLength, afterLength);
        }
    }
}
