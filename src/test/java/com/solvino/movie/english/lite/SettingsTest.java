/*
 * Drives the Settings tab of a started TabRoot with Robolectric. Each test begins from the
 * preferences seeded in openSettingTab. It taps rows of the settings list by key, answers the
 * dialogs they open, and reads back both the stored SharedPreferences value and the row's summary.
 * The helpers tap, choose and slide each idle the main looper after acting, so dialog callbacks
 * and summary updates have run before the asserts. The Apps tab and TabRoot's share and more
 * buttons are checked by the intents, dialogs and toasts they leave behind; next is reused by the
 * other test classes.
 */
package com.solvino.movie.english.lite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.*;
import android.preference.*;
import android.view.ViewGroup;
import android.widget.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

/** The Setting and Apps tabs, and TabRoot's share and more buttons. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Store details URL prefix; each store-link test appends a package name to it.
	 */
	static final String STORE = "https://play.google.com/store/apps/details?id=";
	SharedPreferences prefs;
	TabRoot root;
	ConfigActivity config;

	@Before
	public void openSettingTab() {
		// Static app state is cleared first, because TabRoot keeps it across tests.
		StartTest.reset();
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// commit writes synchronously, so the seeded values are in place before the tab is built
		// and first shows its summaries. REC_TIME is an int while the rest are strings, matching
		// how each is read back below.
		prefs.edit().putString("LIST_PLAY_NEXT", "2").putString("REPEAT_COUNT", "3").putString("HIDE_WORD", "0")
				.putString("RECORD_VOLUME", "3").putString("ABRepeatHow", "1").putString("DIC_KIND", "Merriam-Webster")
				.putString("FONT_SIZE", "30").putString("FONT_SIZE_PORT", "24").putInt("REC_TIME", 150)
				.putBoolean("BLANK_SKIP", true).commit();
		// The true argument grants the media permission; StartTest.deniedToastsAndCloses shows
		// what false does.
		Host.setUp(Host.MEDIA, true);
		root = Host.startTabRoot();
		// Index 3 is Settings, in the tab order Movies, Bookmark, Dictionary, Settings, Apps that
		// StartTest checks.
		root.getTabHost().setCurrentTab(3);
		config = (ConfigActivity) Host.showCurrentTab(root);
		// Work posted while the tab starts must finish before any test reads the list.
		ShadowLooper.idleMainLooper();
	}

	/** Taps the preference's row in the settings list. */
	void tap(String key) {
		// getRootAdapter flattens the screen, so its positions match the ListView's and
		// performItemClick runs the same handling as a real tap. An absent key clicks nothing, and
		// the test then fails at its later asserts.
		ListAdapter rows = config.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < rows.getCount(); i++)
			if (key.equals(((Preference) rows.getItem(i)).getKey())) config.getListView().performItemClick(null, i, 0);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Pops the next activity intent the application started, or null when none was started. It is
	 * static so StartTest and StudyHistoryTest can reuse it.
	 */
	static Intent next() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/**
	 * Relies on the tap having opened a list dialog, which is then the latest AlertDialog, and
	 * clicks its row at the given index.
	 */
	void choose(String key, int row) {
		tap(key);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(row);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Prefixing "" turns a null summary into the text "null" rather than throwing.
	 */
	String summary(String key) {
		return "" + config.findPreference(key).getSummary();
	}

	@Test
	public void everySettingShowsItsValueAndKeepsAChange() {
		// Builds "KEY+ " or "KEY- " per checkbox in list order, so the assert pins both the order
		// and the checked state; BLANK_SKIP shows + from the seeded true.
		ListAdapter rows = config.getPreferenceScreen().getRootAdapter();
		String boxes = "";
		for (int i = 0; i < rows.getCount(); i++)
			if (rows.getItem(i) instanceof CheckBoxPreference)
				boxes += ((Preference) rows.getItem(i)).getKey() + (((CheckBoxPreference) rows.getItem(i)).isChecked() ? "+ " : "- ");
		assertEquals("PLAY_CONTINUE+ STOP_NO_DIALOG+ START_STUDYMODE- SHADOWING+ CHECKBTN_SHOW+ BLANK_SKIP+ AUTO_SCROLL+ VIBRATE+ "
				+ "SHOW_SUB_CONTROL- USE_SUBTITLE_BACKGROUND- USE_GESTURE- START_LAND- ", boxes);
		// The seeded REC_TIME 150 is shown as "150%", and the font sizes as "Font Size 30" and
		// "Font Size 24".
		assertEquals("1.0 Font Size 30 Font Size 24 150%", summary("APP_VER") + " " + summary("FONT_SIZE") + " "
				+ summary("FONT_SIZE_PORT") + " " + summary("REC_TIME"));
		assertFalse(config.findPreference("CHECKBTN_SHOW").isEnabled()); // HIDE_WORD 0
		// For each row the test checks the seeded summary, picks a dialog row, then checks the
		// stored string and the new summary. For example, REPEAT_COUNT seeded "3" shows "3 times";
		// row 1 stores "2" and shows "2 times", so the row index and the stored value differ.
		// HIDE_WORD row 1 stores "2", which is what enables CHECKBTN_SHOW after the loop.
		String[][] lists = { // key, summary shown, row chosen, value stored, new summary
				{ "LIST_PLAY_NEXT", "Play the next video", "1", "1", "Repeat this video" },
				{ "REPEAT_COUNT", "3 times", "1", "2", "2 times" },
				{ "HIDE_WORD", "Off", "1", "2", "2 words in 10" },
				{ "RECORD_VOLUME", "+3", "1", "1", "+1" },
				{ "ABRepeatHow", "Marked lines", "0", "0", "A-B (from line A to line B)" },
				{ "DIC_KIND", "Merriam-Webster", "1", "Cambridge Dictionary", "Cambridge Dictionary" } };
		for (String[] l : lists) {
			assertEquals(l[1], summary(l[0]));
			choose(l[0], Integer.parseInt(l[2]));
			assertEquals(l[3], prefs.getString(l[0], null));
			assertEquals(l[4], summary(l[0]));
		}
		assertTrue(config.findPreference("CHECKBTN_SHOW").isEnabled());
		// Choosing row 0 disables CHECKBTN_SHOW again, as the seeded 0 did.
		choose("HIDE_WORD", 0);
		assertFalse(config.findPreference("CHECKBTN_SHOW").isEnabled());
		// Tapping a checkbox row toggles it, so the seeded true becomes false.
		tap("BLANK_SKIP");
		assertFalse(prefs.getBoolean("BLANK_SKIP", true));
	}

	/** Opens the dialog (its bar at the stored value), moves the bar and presses OK. */
	void slide(String key, int stored, int progress) {
		tap(key);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The bar's progress is not the stored value; the offsets are worked out in
		// sizeAndRecordingDialogsStoreTheirValues.
		SeekBar bar = (SeekBar) dialog.findViewById(R.id.progress);
		assertEquals(stored, bar.getProgress());
		bar.setProgress(progress);
		// Only the positive button commits the bar's value; idling lets the change reach the
		// preference and its summary.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void sizeAndRecordingDialogsStoreTheirValues() {
		// Font sizes are offset by 10 on the bar. Stored 30 opens at 20, and moving to 14 stores
		// 24; the portrait size 24 opens at 14, and 20 stores 30.
		slide("FONT_SIZE", 20, 14);
		assertEquals("24 Font Size 24", prefs.getString("FONT_SIZE", null) + " " + summary("FONT_SIZE"));
		slide("FONT_SIZE_PORT", 14, 20);
		assertEquals("30 Font Size 30", prefs.getString("FONT_SIZE_PORT", null) + " " + summary("FONT_SIZE_PORT"));
		// REC_TIME is offset by 80 on the bar. Stored 150 opens at 70, and 100 stores 180, which
		// also reaches Comm.rec_time.
		slide("REC_TIME", 70, 100);
		assertEquals("180 180 180%", prefs.getInt("REC_TIME", 0) + " " + Comm.rec_time + " " + summary("REC_TIME"));
	}

	@Test
	public void linksOpenTheirPagesAndBackLeaves() {
		// APP_VER and BUY open store pages for the lite and the full package. LICENSES instead
		// starts an activity by its component.
		tap("APP_VER");
		assertEquals(STORE + "com.solvino.movie.english.lite", next().getDataString());
		tap("BUY");
		assertEquals(STORE + "com.solvino.movie.english", next().getDataString());
		tap("LICENSES");
		assertEquals("com.google.android.gms.oss.licenses.OssLicensesMenuActivity", next().getComponent().getClassName());
		config.onBackPressed(); // to the first tab, or closes when opened from the player
		assertEquals(0, root.getTabHost().getCurrentTab());
		// Built on its own with FROM_PLAY set, the screen finishes on back instead of switching
		// tabs.
		ConfigActivity fromPlay = Robolectric.buildActivity(ConfigActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ConfigActivity.class).putExtra("FROM_PLAY", 1)).setup().get();
		fromPlay.onBackPressed();
		assertTrue(fromPlay.isFinishing());
	}

	@Test
	public void appsTabOpensEachAppsStorePage() {
		// Tab 4 is Apps. The first child of its content view is the app list, and each row opens
		// one store page.
		root.getTabHost().setCurrentTab(4);
		ListView apps = (ListView) ((ViewGroup) Host.showCurrentTab(root).findViewById(android.R.id.content)).getChildAt(0);
		apps.performItemClick(null, 0, 0);
		assertEquals(STORE + "com.mesoft.tedme", next().getDataString());
		apps.performItemClick(null, 1, 1);
		assertEquals(STORE + "com.solvino.movie.english", next().getDataString());
	}

	@Test
	public void shareOffersTheLinkWithASubject() {
		root.findViewById(R.id.btn_share).performClick();
		// The share button starts a chooser, so the send intent is read from the chooser intent's
		// EXTRA_INTENT.
		Intent send = next().getParcelableExtra(Intent.EXTRA_INTENT); // in the chooser
		assertEquals("https://goo.gl/YfFJPQ", send.getStringExtra(Intent.EXTRA_TEXT));
		// The subject is matched against three allowed openings rather than one fixed text.
		assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).matches("Learn .*|Study .*|Repeat, .*"));
	}

	/** Shows the tab, presses more and checks the popup's items. */
	PopupMenu more(int tab, String titles) {
		// The tab is shown first because the more menu's items depend on the current tab. Titles
		// are joined with ";" in menu order.
		root.getTabHost().setCurrentTab(tab);
		Host.showCurrentTab(root);
		root.findViewById(R.id.btn_more).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		String shown = "";
		for (int i = 0; i < popup.getMenu().size(); i++) shown += popup.getMenu().getItem(i).getTitle() + ";";
		assertEquals(titles, shown);
		return popup;
	}

	static void choose(PopupMenu popup, int id) {
		// Calls the popup's click listener directly with the item found by id, instead of clicking
		// a view.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void moreShowsTheTabsMenuAndRoutesEachItem() {
		// Tab 0 offers Sort and Study history. The same popup is reused for its second item,
		// because its listener stays set.
		PopupMenu popup = more(0, "Sort;Study history;");
		choose(popup, R.id.sort);
		assertEquals("Sort", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		choose(popup, R.id.studyHistory);
		assertEquals(StudyHistoryActivity.class.getName(), next().getComponent().getClassName());

		choose(more(1, "Save bookmarks to a file;Study history;"), R.id.saveBookmark);
		// Saving writes a file, and the toast text ends with that file's path.
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("/bookmarks.txt"));

		popup = more(2, "Save words to a file;Dictionary;Study history;");
		choose(popup, R.id.saveFindWords);
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("/words.txt"));
		choose(popup, R.id.dictionary);
		assertEquals(DictionaryActivity.class.getName(), next().getComponent().getClassName());

		// The Settings tab offers Study history only.
		more(3, "Study history;");
	}
}
