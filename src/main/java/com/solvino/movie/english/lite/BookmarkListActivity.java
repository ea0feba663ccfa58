/*
 * Keeps its rows in texts behind one ArrayAdapter. onResume reloads Comm.bookmarksList, sorts it
 * with MyComparatorBookmark and rebuilds texts in that order, so a row position is also an index
 * into Comm.bookmarksList. A tap resets Comm's play data, fills videoPath, title, duration and
 * lastVideoPos, then starts MoviePlayActivity. The menu handler writes the current rows to
 * bookmarks.txt.
 */
package com.solvino.movie.english.lite;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The Bookmark tab: every stored bookmark by video and time, with its sentence. Tapping one plays
 * that video from that point.
 */
public class BookmarkListActivity extends MeSoftBaseActivity {
	/**
	 * Set in onCreate to the latest instance and returned by getInstance.
	 */
	static BookmarkListActivity mActivity;
	ArrayList<String> texts = new ArrayList<String>();
	ArrayAdapter<String> adapter;

	static BookmarkListActivity getInstance() {
		return mActivity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this;
		ListView list = new ListView(this);
		setContentView(list);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, texts);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				BookmarkItem b = Comm.bookmarksList.get(position);
				Comm.clearMoviePlayData();
				Comm.listPos = -1;
				Comm.videoPath = b.movie_file;
				// The file name after the last slash is the fallback title, e.g. /sdcard/a.mp4
				// gives a.mp4. A video of Comm.moviesList with the same path replaces it with its
				// MediaStore title and also sets duration; otherwise duration keeps its earlier
				// value, since clearMoviePlayData leaves it alone.
				Comm.title = b.movie_file.substring(b.movie_file.lastIndexOf("/") + 1);
				for (MovieInfo m : Comm.moviesList) {
					if (m.data.equals(b.movie_file)) {
						Comm.title = m.title;
						Comm.duration = m.duration;
					}
				}
				Comm.lastVideoPos = (int) b.mark_point;
				startActivity(new Intent(BookmarkListActivity.this, MoviePlayActivity.class));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		Comm.loadBookmarks(this);
		Collections.sort(Comm.bookmarksList, new MyComparatorBookmark());
		texts.clear();
		for (BookmarkItem b : Comm.bookmarksList) texts.add(toText(b));
		adapter.notifyDataSetChanged();
	}

	String toText(BookmarkItem b) {
		// Example: /sdcard/a.mp4 at 75000 ms with "Hi" gives "a.mp4  01:15", a new line, then
		// "Hi".
		return b.movie_file.substring(b.movie_file.lastIndexOf("/") + 1) + "  "
				+ Comm.getDuration((int) (b.mark_point / 1000)) + "\n" + b.example;
	}

	public boolean onMenuItemClick(MenuItem item) {
		// False lets any other menu item go on to other handlers.
		if (item.getItemId() != R.id.saveBookmark) return false;
		saveTexts("bookmarks.txt", texts);
		return true;
	}
}
