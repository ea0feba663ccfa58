/*
 * Rows come from the family_apps string array. The first row opens a fixed store page with
 * ACTION_VIEW; every other row goes to CommLite.buy, which opens the paid edition's store page.
 */
package com.solvino.movie.english.lite;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The Apps tab: the maker's other apps, each opening its store page.
 */
public class FamilyAppsActivity extends MeSoftBaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ListView list = new ListView(this);
		setContentView(list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.family_apps)));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only position 0 is special, so the order of family_apps decides each row's
				// target.
				if (position == 0) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.mesoft.tedme")));
				} else {
					CommLite.buy(FamilyAppsActivity.this);
				}
			}
		});
	}
}
