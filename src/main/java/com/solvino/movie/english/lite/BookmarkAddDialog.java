package com.solvino.movie.english.lite;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Shows the bookmark the caller filled in, with a button that stores it, and the bookmarks of the
 * same video by time. Tapping one of them sets pos to its point and closes; storing or
 * cancelling leaves pos at -1, meaning no jump.
 */
public class BookmarkAddDialog extends Dialog {
	BookmarkItem bookmark;
	long pos = -1;

	public BookmarkAddDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookmark_add_dlg);
		((TextView) findViewById(R.id.sentence)).setText(bookmark.example);
		((TextView) findViewById(R.id.tvTime)).setText(Comm.getDuration((int) (bookmark.mark_point / 1000)));
		findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Comm.addBookmark(bookmark);
				Toast.makeText(getContext(), R.string.bookmark_saved, Toast.LENGTH_SHORT).show();
				dismiss();
			}
		});

		Comm.loadBookmarks(getContext());
		final ArrayList<BookmarkItem> marks = new ArrayList<BookmarkItem>();
		ArrayList<String> texts = new ArrayList<String>();
		for (BookmarkItem b : Comm.bookmarksList)
			if (b.movie_file.equals(bookmark.movie_file)) marks.add(b);
		Collections.sort(marks, new MyComparatorBookmarkByPoint());
		for (BookmarkItem b : marks)
			texts.add(Comm.getDuration((int) (b.mark_point / 1000)) + "  " + b.example);
		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, texts));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				pos = marks.get(position).mark_point;
				dismiss();
			}
		});
	}
}
