/*
 * onResume reloads Comm.wordsList from the database and rebuilds texts in the same order, so a row
 * position is an index into that list. A tap moves the tapped entry to the front before starting
 * DictionaryActivity. The menu either opens DictionaryActivity on the current first word or writes
 * the rows to words.txt.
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

/**
 * The Dictionary tab: the looked-up words, newest first, with their sentences. Tapping one looks
 * it up again.
 */
public class DictHistoryActivity extends MeSoftBaseActivity {
	/**
	 * Set in onCreate to the latest instance and returned by getInstance.
	 */
	static DictHistoryActivity mActivity;
	ArrayList<String> texts = new ArrayList<String>();
	ArrayAdapter<String> adapter;

	static DictHistoryActivity getInstance() {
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
				// The move is only in memory; the next onResume reloads the stored order, newest
				// rowid first.
				Comm.wordsList.add(0, Comm.wordsList.remove(position)); // the word DictionaryActivity looks up
				startActivity(new Intent(DictHistoryActivity.this, DictionaryActivity.class));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		Comm.loadDictHistory(this);
		texts.clear();
		for (String[] word : Comm.wordsList) texts.add(toText(word));
		adapter.notifyDataSetChanged();
	}

	String toText(String[] word) {
		// A word with an empty sentence shows alone, e.g. {"run", ""} gives "run"; otherwise the
		// sentence follows on a new line.
		return word[1].length() == 0 ? word[0] : word[0] + "\n" + word[1];
	}

	public boolean onMenuItemClick(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.dictionary:
			startActivity(new Intent(this, DictionaryActivity.class));
			return true;
		case R.id.saveFindWords:
			saveTexts("words.txt", texts);
			return true;
		}
		return false;
	}
}
