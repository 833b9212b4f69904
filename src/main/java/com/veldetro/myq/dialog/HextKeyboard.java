/*
 * Drives an on-screen KeyboardView for a set of HextEditText fields in place of the system soft
 * keyboard. Fields register through attachField; key events arrive in onKey, which edits whichever
 * EditText currently has window focus. Special codes hide the keyboard, backspace across fields,
 * or clear every registered field. Visibility and the enabled flag are switched together in
 * showKeyboard and hideKeyboard, which lets isKeyboardShowing read the enabled flag alone.
 */
package com.veldetro.myq.dialog;

import android.app.Activity;
import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.Editable;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.veldetro.myq.view.HextEditText;

import java.util.ArrayList;
import java.util.List;

public class HextKeyboard implements KeyboardView.OnKeyboardActionListener {
	private Activity activity;
	private KeyboardView keyboardView;
	private Keyboard keyboard;
	/**
	 * Registration order matters: the clear-all key sends focus to the first entry.
	 */
	private List<HextEditText> hextFields;
	private View rootView;

	public HextKeyboard(Activity activity, View rootView,
			KeyboardView keyboardView, int keyboardLayoutRes) {
		this.activity = activity;
		this.keyboardView = keyboardView;
		hextFields = new ArrayList<HextEditText>();
		this.rootView = rootView;
		keyboard = new Keyboard(activity, keyboardLayoutRes);
		this.keyboardView.setKeyboard(keyboard);
		this.keyboardView.setOnKeyboardActionListener(this);
		// Shift is set here and not cleared anywhere in this class, so character keys are inserted
		// in upper case.
		keyboardView.setShifted(true);
		keyboardView.setPreviewEnabled(true);
	}

	/**
	 * Moves focus to the nearest view on the left and puts its cursor at the selection end, so
	 * backspacing on an empty field carries on in the previous one.
	 */
	public void focusPrevious() {
		View view = rootView.findFocus();
		if (view != null) {
			view = view.focusSearch(View.FOCUS_LEFT);
			if (view != null) {
				view.requestFocus();
				if (view instanceof EditText)
					((EditText) view)
							.setSelection(((EditText) view).getSelectionEnd());
			}
		}
	}

	public void showKeyboard(View callingView) {
		keyboardView.setVisibility(View.VISIBLE);
		keyboardView.setEnabled(true);
		if (callingView != null) {
			InputMethodManager imm = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Hides the system input method so it does not cover the custom keyboard.
			imm.hideSoftInputFromWindow(callingView.getWindowToken(), 0);
		}
	}

	public void attachField(HextEditText editText) {
		hextFields.add(editText);
		editText.setKeyboard(this);

		int flags = editText.getInputType();
		// ORs the no-suggestions flag into the field's existing input type instead of replacing
		// it.
		flags |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;

		editText.setInputType(flags);
	}

	public void hideKeyboard() {
		keyboardView.setVisibility(View.GONE);
		keyboardView.setEnabled(false);
	}

	public boolean isKeyboardShowing() {
		return keyboardView.isEnabled();
	}

	public void onKey(int primaryCode, int[] keyCodes) {
		View focusCurrent = activity.getWindow().getCurrentFocus();
		// Keys are ignored when nothing is focused or the focus is not an EditText; the focused
		// field need not be a registered one.
		if (focusCurrent == null || !(focusCurrent instanceof EditText))
			return;
		EditText edittext = (EditText) focusCurrent;
		Editable editable = edittext.getText();
		int start = edittext.getSelectionStart();
		int end = edittext.getSelectionEnd();

		if (primaryCode == Keyboard.KEYCODE_MODE_CHANGE) {
			hideKeyboard();
		} else if (primaryCode == Keyboard.KEYCODE_DELETE) {
			// Backspace cases: cursor at 3 removes the character at index 2; start 0 with a
			// selection ending past 0 clears the whole field; cursor at 0 with no selection moves
			// focus left.
			if (editable != null && start > 0)
				editable.delete(start - 1, start);
			else if (editable != null && start == 0 && end > 0)
				editable.clear();
			else if (editable != null && start == 0 && end == 0)
				focusPrevious();
		} else if (primaryCode == Keyboard.KEYCODE_ALT) { // Custom
															// Code
			for (HextEditText e : hextFields) {
				e.getText().clear();
			}
			// Requires at least one attached field, since the list is indexed directly.
			hextFields.get(0).requestFocus();
			// Clear out all hext fields.
		} else {
			if (keyboardView.isShifted())
				primaryCode = Character.toUpperCase(primaryCode);

			// A selected range is replaced by the typed character inserted at its start, e.g.
			// "abcd" with 1..3 selected and key 'x' becomes "axd".
			if (end > start)
				editable.delete(start, end);

			editable.insert(start, Character.toString((char) primaryCode));
		}
	}

	@Override
	public void onPress(int primaryCode) {
		// onRelease turns the preview back on for every key, so this only suppresses it while the
		// hide key is held.
		if (primaryCode == Keyboard.KEYCODE_MODE_CHANGE) {// Disable the key preview
															// for the hide
															// key.
			keyboardView.setPreviewEnabled(false);
		}
	}

	@Override
	public void onRelease(int primaryCode) {
		keyboardView.setPreviewEnabled(true);
	}

	@Override
	public void swipeDown() {
	}

	@Override
	public void swipeLeft() {
	}

	@Override
	public void swipeRight() {
	}

	@Override
	public void swipeUp() {
	}

	@Override
	public void onText(CharSequence arg0) {
	}

}
