/*
 * Checks how TabRoot starts. With the media permission granted, it builds five tabs with Movies
 * current and shows a notice passed in its intent. With the permission denied, it toasts and
 * finishes. The movie-list test runs background tasks on a paused executor so that subtitle
 * lookups complete before each row's badge, duration, resume point and progress are read. reset
 * clears the static fields the app keeps between activities, and the other test classes call it
 * before starting a TabRoot.
 */
package com.solvino.movie.english.lite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.*;

import java.io.File;
import java.util.TreeMap;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

/** The start with its permission, and the Movie tab. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void clean() {
		reset();
	}

	/** The app's static state that a new TabRoot relies on. */
	static void reset() {
		// These fields are static, so without clearing them one test's tab host, lists, folder
		// name and open database would carry into the next.
		TabRoot.tabHost = null;
		Comm.moviesList.clear();
		Comm.showList.clear();
		MovieListActivity.moviesList = null;
		MovieListActivity.fldName = "";
		Comm.closeDatabase();
	}

	@Test
	public void grantedShowsFiveTabsWithMovieCurrentAndTheNotice() {
		Host.setUp(Host.MEDIA, true);
		// The msg and url extras make TabRoot show a notice dialog whose OK button opens the url.
		TabRoot root = Robolectric.buildActivity(TabRoot.class, new Intent(RuntimeEnvironment.getApplication(), TabRoot.class)
				.putExtra("msg", "New lessons").putExtra("url", "https://example.com/news")).setup().get();
		assertTrue(Host.showCurrentTab(root) instanceof TabGroupOne);
		TabWidget tabs = root.getTabHost().getTabWidget();
		String shown = "";
		for (int i = 0; i < tabs.getTabCount(); i++)
			shown += ((TextView) tabs.getChildTabViewAt(i).findViewById(R.id.txt)).getText() + ";";
		assertEquals("Movies;Bookmark;Dictionary;Settings;Apps;", shown);
		assertEquals(0, root.getTabHost().getCurrentTab());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("New lessons", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("https://example.com/news", SettingsTest.next().getDataString());
	}

	@Test
	public void deniedToastsAndCloses() {
		Host.setUp(Host.MEDIA, false);
		TabRoot root = Robolectric.buildActivity(TabRoot.class).setup().get();
		// The toast names the permission that was asked for and refused.
		assertEquals("Permission denied\n[android.permission.READ_MEDIA_VIDEO]", ShadowToast.getTextOfLatestToast());
		assertTrue(root.isFinishing());
	}

	@Test
	public void movieTabListsVideosWithBadgeDurationResumeAndProgress() {
		Host.setUp(Host.MEDIA, true);
		// Stores a resume point of 30000 ms, keyed by the video's absolute path. With its 02:00
		// duration, the row shows 00:30 and progress 25 (30 of 120 s).
		RuntimeEnvironment.getApplication().getSharedPreferences("MOVIE_ENGLISH", 0).edit()
				.putInt(new File(Host.MEDIA, "Two Classes.mp4").getAbsolutePath(), 30000).commit();
		// AsyncTasks queue on this executor and run only at runAll, so the test decides when they
		// run.
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		Host.startTabRoot();
		background.runAll(); // VideoImageTask finds the subtitle files
		ShadowLooper.idleMainLooper();
		ListView list = (ListView) MovieListActivity.getInstance().findViewById(R.id.list);
		TreeMap<String, String> rows = new TreeMap<String, String>(); // name: badge, duration, resume point, progress
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			Spanned title = (Spanned) ((TextView) row.findViewById(R.id.title)).getText();
			// The title's text after its last space carries the badge as an ImageSpan. The badge
			// is named by the resource its drawable was created from.
			ImageSpan badge = title.getSpans(0, title.length(), ImageSpan.class)[0];
			// The TreeMap sorts by name, so the assert does not depend on the adapter's row order.
			rows.put(title.toString().substring(0, title.toString().lastIndexOf(" ")),
					list.getResources().getResourceEntryName(shadowOf(badge.getDrawable()).getCreatedFromResId()) + " "
					+ ((TextView) row.findViewById(R.id.size)).getText() + " "
					+ ((TextView) row.findViewById(R.id.cur_pos)).getText() + " "
					+ ((ProgressBar) row.findViewById(R.id.progress)).getProgress());
		}
		assertEquals("{Lecture.mp4=ted 01:30 00:00 0, NoCaption.mp4=trans 03:00 00:00 0, Plain.mp4=srt 01:00 00:00 0, "
				+ "Talk.mp4=ted 01:35 00:00 0, Two Classes.mp4=smi 02:00 00:30 25}", rows.toString());
	}

	@Test
	@Config(qualifiers = "ko")
	public void downloadButtonOnKoreanDeviceOpensTedMeStorePage() {
		// Under the ko locale qualifier, the download button is visible and opens a store page.
		Host.setUp(Host.MEDIA, true);
		View download = Host.startTabRoot().findViewById(R.id.btn_download);
		assertEquals(View.VISIBLE, download.getVisibility());
		download.performClick();
		assertEquals("https://play.google.com/store/apps/details?id=com.mesoft.tedme", SettingsTest.next().getDataString());
	}

	@Test
	public void emptyFolderShowsNoMediaText() {
		// An empty temporary folder as the media root gives no rows, so the no-media text is
		// visible.
		Host.setUp(tmp.getRoot(), true);
		Host.startTabRoot();
		assertEquals(View.VISIBLE, MovieListActivity.getInstance().findViewById(R.id.text_nomedia).getVisibility());
	}
}
