/*
 * Builds and immediately shows a list dialog, then lets callers append entries one at a time.
 * Labels and actions are kept in two parallel lists, so a tapped row's index picks its action, and
 * the dialog is dismissed before that action runs.
 */
package com.quarera.android.widget.dialog;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;

import com.afollestad.materialdialogs.MaterialDialog;
import com.quarera.cardprint.R;

import java.util.ArrayList;
import java.util.List;

public class ContextMenuDialog {

	private List<String> mItems = new ArrayList<>();
	private List<Runnable> mRunnables = new ArrayList<>();
	private ArrayAdapter<String> mArrayAdapter;
	private MaterialDialog mMaterialDialog;

	public ContextMenuDialog(Context context) {
		mArrayAdapter = new ArrayAdapter<>(context, R.layout.item_contextmenudialog, mItems);
		mMaterialDialog = new MaterialDialog.Builder(context).adapter(mArrayAdapter, new MaterialDialog.ListCallback() {
			@Override
			public void onSelection(MaterialDialog materialDialog, View v, int which, CharSequence text) {
				mMaterialDialog.dismiss();
				mRunnables.get(which).run();
			}
		}).show();
	}

	public void addItem(String item, Runnable runnable) {
		mItems.add(item);
		mRunnables.add(runnable);
		// Needed because the dialog is already showing when items are added.
		mArrayAdapter.notifyDataSetChanged();
	}
}
