package com.solvino.movie.english.lite;

import android.app.Activity;

/**
 * Base of the app's plain screens.
 */
public class MeSoftBaseActivity extends Activity {
}
