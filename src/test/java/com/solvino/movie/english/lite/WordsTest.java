/*
 * Covers looking words up from a caption line in the player, from the Dictionary tab's saved
 * words, and through each dictionary-kind setting. lookUp builds DictionaryActivity from the
 * intent a screen started and returns the WebView it shows, or null when the word goes to another
 * app. With an empty intent, the word looked up is the last one added through Comm.addNewWord. The
 * last test registers an app that takes ACTION_SEND text, and checks that the package and class
 * chosen in settings are stored and then used.
 */
package com.solvino.movie.english.lite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** Looking words up from the player, the Dictionary tab and the dictionary kinds. */
@RunWith(RobolectricTestRunner.class)
public class WordsTest {
	/**
	 * Absolute path of the two-class video, assigned to Comm.videoPath before starting the player.
	 */
	static final String TWO = new File(Host.MEDIA, "Two Classes.mp4").getAbsolutePath();
	static final String GOOGLE = "https://translate.google.com/?sl=en&op=translate&text=";
	Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// The per-test preparation is BookmarkTest's setUp, reused as is.
		new BookmarkTest().setUp();
	}

	MoviePlayActivity play() {
		// Sets the static fields read by the player before starting it; duration 120000 ms is the
		// 2-minute video.
		Comm.clearMoviePlayData();
		Comm.videoPath = TWO;
		Comm.title = "Two Classes";
		Comm.duration = 120000;
		Comm.listPos = -1;
		return Host.startPlayer(MoviePlayActivity.class, new Intent());
	}

	/** The dictionary screen started by intent, and its WebView (null for "My dictionary App"). */
	static WebView lookUp(Intent intent) {
		Activity dict = Robolectric.buildActivity(DictionaryActivity.class, intent).setup().get();
		ViewGroup content = dict.findViewById(android.R.id.content);
		// An empty content view means no page was shown.
		return content.getChildCount() == 0 ? null : (WebView) content.getChildAt(0);
	}

	static ListView listOf(Activity screen) {
		return (ListView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void captionLineOffersWordsAndLooksThemUp() {
		// Playback starts at 13 s, which falls inside the tea-and-toast caption that begins at
		// 12800.
		Comm.lastVideoPos = 13000;
		MoviePlayActivity player = play();
		ListView list = player.findViewById(R.id.list);
		int line = 0;
		while (!Comm.timeTextArray.get(line).text.contains("station")) line++;
		String sentence = Comm.timeTextArray.get(line).text;
		// The long-press listener gets the line index as both position and id. The dialog lists
		// the line's words without punctuation.
		list.getOnItemLongClickListener().onItemLongClick(list, null, line, line);
		AlertDialog words = ShadowAlertDialog.getLatestAlertDialog();
		assertArrayEquals(new CharSequence[] { "Where", "is", "the", "station" }, shadowOf(words).getItems());
		// Item 3 is "station".
		shadowOf(words).clickOnItem(3);
		Intent next = shadowOf(player).getNextStartedActivity();
		assertEquals(DictionaryActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(GOOGLE + "station", shadowOf(lookUp(next)).getLastLoadedUrl());
		// Reopening the database and reloading the history reads back what the lookup stored: the
		// word with its sentence, newest at index 0.
		Comm.closeDatabase();
		Comm.loadDictHistory(app);
		assertArrayEquals(new String[] { "station", sentence }, Comm.wordsList.get(0));

		player.findViewById(R.id.timetext).performClick(); // the line at 13 s, where playback began
		words = ShadowAlertDialog.getLatestAlertDialog();
		// The positive button takes the whole current line, with "&" and commas dropped, and
		// stores it with an empty sentence.
		words.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertArrayEquals(new String[] { "Could I have tea toast please ", "" }, Comm.wordsList.get(0));
		next = shadowOf(player).getNextStartedActivity();
		assertEquals(DictionaryActivity.class.getName(), next.getComponent().getClassName());

		// The first blank entry after the station line. Long-pressing it opens no new dialog and
		// starts nothing.
		int blank = line + 1;
		while (Comm.timeTextArray.get(blank).text.length() > 0) blank++;
		list.getOnItemLongClickListener().onItemLongClick(list, null, blank, blank);
		assertSame(words, ShadowAlertDialog.getLatestAlertDialog());
		assertNull(shadowOf(player).getNextStartedActivity());
	}

	@Test
	public void dictionaryKindsChooseWebPageOrApp() {
		// The Cambridge URL encodes spaces as %20 and "&" as %26.
		Comm.addNewWord("tea & toast", "");
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app);
		pref.edit().putString("DIC_KIND", "Cambridge Dictionary").commit();
		assertEquals("https://dictionary.cambridge.org/dictionary/english/tea%20%26%20toast",
				shadowOf(lookUp(new Intent())).getLastLoadedUrl());

		pref.edit().putString("DIC_KIND", "My dictionary App").commit();
		// checkActivities(true) keeps unresolvable intents from being silently recorded. With no
		// dictionary app set, the screen shows no page and toasts no_dict_app.
		shadowOf(app).checkActivities(true);
		assertNull(lookUp(new Intent()));
		assertEquals(app.getString(R.string.no_dict_app), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void dictionaryTabListsWordsNewestFirst() throws Exception {
		// Words are added straight to the database and the in-memory list is cleared, so the tab
		// has to load them from the database.
		Comm.openDatabase(app);
		Comm.addNewWord("apple", "An apple a day.");
		Comm.addNewWord("tea", "Could I have tea?");
		Comm.closeDatabase();
		Comm.wordsList.clear();
		TabRoot root = Host.startTabRoot();
		root.getTabHost().setCurrentTab(2);
		Activity tab = Host.showCurrentTab(root);
		ListView list = listOf(tab);
		assertEquals(2, list.getAdapter().getCount());
		// Newest first: tea was added after apple.
		assertEquals("tea\nCould I have tea?", list.getAdapter().getItem(0));
		assertEquals("apple\nAn apple a day.", list.getAdapter().getItem(1));

		list.performItemClick(null, 1, 1);
		Intent next = shadowOf(tab).getNextStartedActivity();
		assertEquals(GOOGLE + "apple", shadowOf(lookUp(next)).getLastLoadedUrl());
		// Pausing and resuming the tab leaves the count at 2.
		root.getLocalActivityManager().dispatchPause(false); // back on the tab
		root.getLocalActivityManager().dispatchResume();
		assertEquals(2, list.getAdapter().getCount());

		root.findViewById(R.id.btn_more).performClick();
		root.onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.saveFindWords));
		String toast = ShadowToast.getTextOfLatestToast();
		// The toast's path starts at its first '/'. The file holds word, sentence and a blank line
		// for each entry, newest first.
		String saved = new String(Files.readAllBytes(new File(toast.substring(toast.indexOf('/'))).toPath()), "UTF-8");
		assertEquals("tea\nCould I have tea?\n\napple\nAn apple a day.\n\n", saved);
		root.onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.dictionary));
		assertEquals(DictionaryActivity.class.getName(), shadowOf(tab).getNextStartedActivity().getComponent().getClassName());

		// The player's more menu offers Dictionary too. The intent it starts is built into
		// DictHistoryActivity, which lists the same two words.
		MoviePlayActivity player = play();
		player.findViewById(R.id.btn_more).performClick();
		player.onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.dictionary));
		next = shadowOf(player).getNextStartedActivity();
		Activity history = Robolectric.buildActivity(DictHistoryActivity.class, next).setup().get();
		assertEquals(2, listOf(history).getAdapter().getCount());
	}

	@Test
	public void settingsChooseDictionaryApp() throws Exception {
		ActivityInfo dict = new ActivityInfo(); // a dictionary app that takes only text sent to it
		dict.packageName = "org.dict";
		dict.name = "org.dict.Main";
		dict.nonLocalizedLabel = "Pocket Dict";
		shadowOf(app.getPackageManager()).addOrUpdateActivity(dict);
		IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
		send.addCategory(Intent.CATEGORY_DEFAULT);
		send.addDataType("text/plain");
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName("org.dict", "org.dict.Main"), send);
		// With activity checks on, only the registered app can receive the text sent for a lookup.
		shadowOf(app).checkActivities(true);
		TabRoot root = Host.startTabRoot();
		root.getTabHost().setCurrentTab(3);
		ConfigActivity config = (ConfigActivity) Host.showCurrentTab(root);
		ListPreference kind = (ListPreference) config.findPreference("DIC_KIND");
		// Calling the change listener with "My dictionary App" opens an AppSelectDialog that lists
		// apps by label.
		kind.getOnPreferenceChangeListener().onPreferenceChange(kind, "My dictionary App");
		AppSelectDialog dlg = (AppSelectDialog) ShadowDialog.getLatestDialog();
		ListView list = (ListView) ((ViewGroup) dlg.findViewById(android.R.id.content)).getChildAt(0);
		int pos = 0;
		while (!list.getAdapter().getItem(pos).equals("Pocket Dict")) pos++;
		// Picking the row stores DICT_PACKAGE and DICT_CLASS.
		list.performItemClick(null, pos, pos);
		ShadowLooper.idleMainLooper();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app);
		assertEquals("org.dict", pref.getString("DICT_PACKAGE", ""));
		assertEquals("org.dict.Main", pref.getString("DICT_CLASS", ""));
		// DIC_KIND is set directly here. lookUp then shows no page and hands the word to the
		// stored class as EXTRA_TEXT.
		pref.edit().putString("DIC_KIND", "My dictionary App").commit();
		Comm.addNewWord("tea & toast", "");
		assertNull(lookUp(new Intent()));
		Intent handed = shadowOf(app).getNextStartedActivity();
		assertEquals("org.dict.Main", handed.getComponent().getClassName());
		assertEquals("tea & toast", handed.getStringExtra(Intent.EXTRA_TEXT));

		kind.getOnPreferenceChangeListener().onPreferenceChange(kind, "My dictionary App");
		// Cancelling a second selection dialog leaves the stored app unchanged.
		ShadowDialog.getLatestDialog().cancel();
		ShadowLooper.idleMainLooper();
		assertEquals("org.dict", pref.getString("DICT_PACKAGE", ""));
		assertEquals("org.dict.Main", pref.getString("DICT_CLASS", ""));
	}
}
