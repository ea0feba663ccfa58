/*
 * onCreate finds the DIC_KIND preference in dic_kind_values and takes the URL at the same index of
 * dic_kind_urls. An empty URL hands the word to the app stored in DICT_PACKAGE and DICT_CLASS, and
 * the activity finishes at once. Otherwise the word is URL-encoded, appended to the URL and loaded
 * in a WebView.
 */
package com.solvino.movie.english.lite;

import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.Arrays;

/**
 * Looks up the newest word of Comm.wordsList with the dictionary chosen in DIC_KIND: a web
 * dictionary's page in a WebView, or the app chosen as "My dictionary App", handed the word.
 */
public class DictionaryActivity extends MeSoftBaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A caller may pass SCREEN_ORIENTATION to keep its own orientation; without it the sensor
		// decides.
		setRequestedOrientation(getIntent().getIntExtra("SCREEN_ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_SENSOR));
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// An empty list gives an empty word, so the lookup still runs with no text.
		String word = Comm.wordsList.size() > 0 ? Comm.wordsList.get(0)[0].trim() : "";
		String[] kinds = getResources().getStringArray(R.array.dic_kind_values);
		// A stored value not in the array gives indexOf -1, clamped to 0, the first dictionary
		// kind.
		int kind = Math.max(0, Arrays.asList(kinds).indexOf(pref.getString("DIC_KIND", kinds[0])));
		String url = getResources().getStringArray(R.array.dic_kind_urls)[kind];
		if (url.length() == 0) { // My dictionary App
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setClassName(pref.getString("DICT_PACKAGE", ""), pref.getString("DICT_CLASS", ""));
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, word);
			// The word goes under both keys, for a target app that reads either one.
			intent.putExtra(SearchManager.QUERY, word);
			try {
				startActivity(intent);
			} catch (Exception e) {
				Toast.makeText(this, R.string.no_dict_app, Toast.LENGTH_LONG).show();
			}
			finish();
			return;
		}
		WebView webView = new WebView(this);
		// A plain WebViewClient keeps links loading inside this WebView.
		webView.setWebViewClient(new WebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		setContentView(webView);
		webView.loadUrl(url + Uri.encode(word));
	}
}
