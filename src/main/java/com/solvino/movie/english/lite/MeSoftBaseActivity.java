package com.solvino.movie.english.lite;

import android.app.Activity;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

/**
 * Base of the app's plain screens.
 */
public class MeSoftBaseActivity extends Activity {
	/** Writes the texts, a blank line after each, to name in the app's files folder and says where. */
	void saveTexts(String name, List<String> texts) {
		File file = new File(getExternalFilesDir(null), name);
		try {
			FileWriter writer = new FileWriter(file);
			for (String text : texts) writer.write(text + "\n\n");
			writer.close();
			Toast.makeText(this, getString(R.string.saved_to) + file.getPath(), Toast.LENGTH_LONG).show();
		} catch (IOException e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
}
