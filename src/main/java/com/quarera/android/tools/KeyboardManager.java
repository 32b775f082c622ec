package com.quarera.android.tools;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.quarera.android.Quarera;
import com.quarera.common.tool.ToolException;

import org.c.c_2;
import org.c.d_2;

public class KeyboardManager {
	private static final c_2 LOG = d_2.a(KeyboardManager.class); 

	public static void hideKeyboard(EditText editText) {
		try {
			InputMethodManager imm = (InputMethodManager)Quarera.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			// A missing service or view is logged instead of hiding.
			if (imm != null && editText != null) {
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			} else {
				LOG.h("imm : " + imm + ", editText : " + editText);
			}
		} catch (Throwable e) {
			LOG.f(ToolException.stack2string(e));
		}
	}
	
	public static void showKeyboard(EditText editText) {
		try {
			InputMethodManager imm = (InputMethodManager)Quarera.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			// Unlike hideKeyboard, a null imm is not checked here and ends in the catch.
			if (editText != null) {
				// This toggles, so calling it while the keyboard is shown hides it.
				imm.toggleSoftInputFromWindow(editText.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
			}
		} catch (Throwable e) {
			LOG.f(ToolException.stack2string(e));
		}
		
	}
}
