/*
 * Builds its list in onCreate from a PackageManager query for ACTION_SEND of text/plain and shows
 * each match's label in a plain ListView. A tap stores the matching ResolveInfo in mInfo and
 * dismisses, so a caller reads mInfo after the dialog is gone.
 */
package com.solvino.movie.english.lite;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the installed activities that take text sent as DictionaryActivity sends it; choosing one
 * sets mInfo and closes.
 */
public class AppSelectDialog extends Dialog {
	/**
	 * Stays null when the dialog is closed without a tap.
	 */
	public ResolveInfo mInfo = null;

	public AppSelectDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.select_dict_app);
		PackageManager pm = getContext().getPackageManager();
		final List<ResolveInfo> apps = pm.queryIntentActivities(new Intent(Intent.ACTION_SEND).setType("text/plain"), 0);
		ArrayList<String> labels = new ArrayList<String>();
		// Labels are added in the order of apps, which is what lets a row position index apps
		// directly in the click handler.
		for (ResolveInfo info : apps) labels.add(info.loadLabel(pm).toString());
		ListView list = new ListView(getContext());
		list.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, labels));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mInfo = apps.get(position);
				dismiss();
			}
		});
		setContentView(list);
	}
}
