// Stand-in for the Play services licences screen: a plain text screen naming the open-source libraries the app uses.
package com.google.android.gms.oss.licenses;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

public class OssLicensesMenuActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Open-source licences");
		TextView text = new TextView(this);
		int pad = (int) (16 * getResources().getDisplayMetrics().density);
		text.setPadding(pad, pad, pad, pad);
		text.setText("Open-source licences of the libraries used\n\n"
				+ "AndroidX (appcompat, core, media)\nApache License 2.0\n\n"
				+ "ICU4J\nUnicode License (ICU)\n\n"
				+ "Apache Commons Lang\nApache License 2.0");
		ScrollView scroll = new ScrollView(this);
		scroll.addView(text);
		setContentView(scroll);
	}
}
