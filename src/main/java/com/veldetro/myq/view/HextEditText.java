/*
 * An EditText that drives a HextKeyboard. Gaining focus or being touched shows the keyboard,
 * losing focus hides it, and back hides it while it is showing. Once the text length reaches the
 * maximum held in the view's tag, focus moves to the next view to the right. Until setKeyboard is
 * called, showing and hiding do nothing.
 */
package com.veldetro.myq.view;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.veldetro.myq.dialog.HextKeyboard;

public class HextEditText extends AppCompatEditText {

    private HextKeyboard keyboard;

    public HextEditText(Context context) {
        super(context);
    }

    public HextEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HextEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void showKeyboard() {
        if (keyboard != null) {
            keyboard.showKeyboard(this);
        }
    }

    private void hideKeyboard() {
        if (keyboard != null) {
            keyboard.hideKeyboard();
        }
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (focused) {
            showKeyboard();
        } else {
            hideKeyboard();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (keyboard.isKeyboardShowing()) {
                hideKeyboard();
                return true;
            }
        }

        // Every other key, and back while the keyboard is hidden, returns false without calling
        // super.
        return false;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);

        View hasFocus = findFocus();
        if (hasFocus != null) {
            // Expects the tag to hold the field's maximum length as an Integer.
            Integer maxLength = (Integer) getTag();
            // Example: with a tag of 2, typing the second character moves focus right, so a row of
            // such fields fills from left to right.
            if (text.length() >= maxLength){
                View nextView = this.focusSearch(View.FOCUS_RIGHT);
                if (nextView != null){
                    nextView.requestFocus();
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The event is always consumed and the keyboard shown, after both the click and the
        // default touch handling have run.
        super.performClick();
        super.onTouchEvent(event);
        showKeyboard();
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    public void setKeyboard(HextKeyboard keyboard) {
        this.keyboard = keyboard;
    }
}
