/*
 * Shows or hides the soft keyboard for an EditText through the app context's InputMethodManager.
 * Both methods log and swallow any Throwable, so callers never see a failure.
 */
package com.quarera.android.tools;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.quarera.android.Quarera;
import com.quarera.common.tool.ToolException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyboardManager {
	private static final Logger LOG = LoggerFactory.getLogger(KeyboardManager.class); 

	public static void hideKeyboard(EditText editText) {
		try {
			InputMethodManager imm = (InputMethodManager)Quarera.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null && editText != null) {
				// Hiding needs the field's window token, and flag 0 adds no extra hide conditions.
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			} else {
				LOG.warn("imm : " + imm + ", editText : " + editText);
			}
		} catch (Throwable e) {
			LOG.error(ToolException.stack2string(e));
		}
	}
	
	public static void showKeyboard(EditText editText) {
		try {
			InputMethodManager imm = (InputMethodManager)Quarera.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (editText != null) {
				// This only shows, so calling it while the keyboard is shown keeps it shown.
				editText.requestFocus();
				// The field takes focus first so the keyboard targets it. SHOW_FORCED asks for the
				// keyboard even where the system would not show it by itself.
				imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
			}
		} catch (Throwable e) {
			LOG.error(ToolException.stack2string(e));
		}
		
	}
}
