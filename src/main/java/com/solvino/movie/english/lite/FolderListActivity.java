package com.solvino.movie.english.lite;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Folder list of the Movie tab: all videos, then each folder holding videos. Choosing one shows
 * the video list of that folder in the tab group. A folder's check box keeps its videos in the
 * all-videos list; unchecked folders are kept in UNCHECKED_FLD as ";folder;".
 */
public class FolderListActivity extends MeSoftBaseActivity {
	static FolderAdapter adapter;
	ArrayList<Folder> folders = new ArrayList<Folder>();
	SharedPreferences pref2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pref2 = getSharedPreferences("MOVIE_ENGLISH", MODE_PRIVATE);
		folders.addAll(Comm.foldersList);
		Collections.sort(folders, new MyComparatorFld());
		folders.add(0, new Folder(""));
		ListView lv = new ListView(this);
		setContentView(lv);
		adapter = new FolderAdapter(this, folders);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showFolder(folders.get(position).data);
			}
		});
	}

	/** Shows the video list anew for fld, "" being all videos. */
	void showFolder(String fld) {
		CommonMethod.PutPreference(this, "LAST_SHOW_FLD", fld);
		MovieListActivity.fldName = fld.substring(fld.lastIndexOf("/") + 1);
		// A new list, so that the new MovieListActivity fills it for this folder.
		Comm.showList = new ArrayList<MovieInfo>();
		Intent intent = new Intent(this, MovieListActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		View view = TabGroupOne.group.getLocalActivityManager().startActivity("List", intent).getDecorView();
		TabGroupOne.group.replaceView(view);
	}

	@Override
	public void onBackPressed() {
		TabGroupOne.group.back();
	}

	class FolderAdapter extends ArrayAdapter<Folder> {
		FolderAdapter(Context context, ArrayList<Folder> items) {
			super(context, 0, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_folder, null);
			final String fld = getItem(position).data;
			((TextView) convertView.findViewById(R.id.fldName)).setText(fld.length() == 0 ? getString(R.string.all_videos) : fld);
			CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkBox1);
			checkBox.setOnCheckedChangeListener(null);
			checkBox.setVisibility(fld.length() == 0 ? View.GONE : View.VISIBLE);
			checkBox.setChecked(!pref2.getString("UNCHECKED_FLD", "").contains(";" + fld + ";"));
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					String unChecked = pref2.getString("UNCHECKED_FLD", "").replace(";" + fld + ";", "");
					if (!isChecked) unChecked += ";" + fld + ";";
					pref2.edit().putString("UNCHECKED_FLD", unChecked).commit();
				}
			});
			return convertView;
		}
	}
}
