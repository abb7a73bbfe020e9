/*
 * Dialog that shows the given items in a ListView, one row per item's toString text. A row click
 * dismisses the dialog and passes the request code, position and item to the listener set on it.
 * The list is held by reference and copied into a new ArrayAdapter on every onStart, so items
 * added between shows appear the next time the same dialog is shown.
 */
package com.lorrazo.xps.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lorrazo.xps.base.ItemSelectionListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表选择对话框。每次显示时列出列表当前的内容，选中后通知监听器并关闭
 */
public class SelectionDialog extends Dialog implements AdapterView.OnItemClickListener {

	private final List<?> items;
	private final ListView listView;
	private ItemSelectionListener listener = null;
	private int requestCode = 0;

	public SelectionDialog(Context context, String title, List<?> items) {
		super(context);
		setTitle(title);
		this.items = items;
		listView = new ListView(context);
		// The standard list id lets callers reach the list through
		// findViewById(android.R.id.list).
		listView.setId(android.R.id.list);
		listView.setOnItemClickListener(this);
		setContentView(listView);
	}

	public void setOnItemSelectionListener(ItemSelectionListener listener) {
		this.listener = listener;
	}

	public void setRequestCode(int requestCode) {
		this.requestCode = requestCode;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Copying the list gives the adapter its own fixed snapshot for this showing.
		listView.setAdapter(new ArrayAdapter<Object>(getContext(),
				android.R.layout.simple_list_item_1, new ArrayList<Object>(items)));
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Dismissed before the listener runs; a null listener just closes the dialog.
		dismiss();
		if (listener != null) {
			// Position indexes the live list, which lines up with the rows only while that list is
			// unchanged since onStart.
			listener.onItemSelected(requestCode, position, items.get(position));
		}
	}
}
