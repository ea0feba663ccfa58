/*
 * Drives the two players' bookmark dialog and the Bookmark tab under Robolectric, against the
 * static state the app keeps in Comm. setUp closes the database and empties Comm's lists before
 * each test, so nothing from an earlier test is reused. store reopens the database and adds one
 * row. play fills Comm with a video's path, title and a 120 s duration, then Host.startPlayer
 * builds the activity and fires its onPrepared. Each test seeds bookmarks with store, acts through
 * the views, and reads results from the ListView adapter of the dialog or tab and from the
 * VideoView position.
 */
package com.solvino.movie.english.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** The bookmark dialog of the players and the Bookmark tab. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkTest {
	/**
	 * Absolute paths under Host.MEDIA. TWO is read by the caption player, whose caption lines the
	 * first test searches. NONE is played by the no-caption player.
	 */
	static final String TWO = new File(Host.MEDIA, "Two Classes.mp4").getAbsolutePath();
	static final String PLAIN = new File(Host.MEDIA, "Plain.mp4").getAbsolutePath();
	static final String NONE = new File(Host.MEDIA, "NoCaption.mp4").getAbsolutePath();

	@Before
	public void setUp() {
		// Closed first so the next Comm.openDatabase, in store or in the app, opens it again for
		// this test's application.
		Comm.closeDatabase();
		Comm.clearMoviePlayData();
		Comm.bookmarksList.clear();
		Comm.wordsList.clear();
		Comm.moviesList.clear();
		// lastVideoPos starts at 0 because the tab test checks that a list click sets it to 13000.
		Comm.lastVideoPos = 0;
		// Grants the media permissions and serves Host.MEDIA's videos through the MediaStore, with
		// their durations, so the players can load them.
		Host.setUp(Host.MEDIA, true);
	}

	/**
	 * Writes one bookmark row. The database is opened before each add because setUp and the tests
	 * close it between steps.
	 */
	static void store(String path, long point, String example) {
		BookmarkItem b = new BookmarkItem();
		b.movie_file = path;
		b.mark_point = point;
		b.example = example;
		Comm.openDatabase(RuntimeEnvironment.getApplication());
		Comm.addBookmark(b);
	}

	/**
	 * clearMoviePlayData runs first so that no caption lines or position from an earlier player
	 * carry over. The 120000 ms duration is two minutes, which covers every bookmark time used
	 * here.
	 */
	static <T extends Activity> T play(Class<T> cls, String path) {
		Comm.clearMoviePlayData();
		Comm.videoPath = path;
		Comm.title = new File(path).getName();
		Comm.duration = 120000;
		Comm.listPos = -1;
		return Host.startPlayer(cls, new Intent());
	}

	/**
	 * The row's text as the adapter item's toString: for example "00:08 ..." for a dialog row, or
	 * "Plain.mp4  00:03\nplain line" for a tab row.
	 */
	static String text(ListView list, int i) {
		return list.getAdapter().getItem(i).toString();
	}

	@Test
	public void captionPlayerStoresBookmarkAndJumpsToOne() {
		// One bookmark for TWO at 13 s and one for PLAIN. The dialog later lists only TWO's rows,
		// so PLAIN's row checks that bookmarks are filtered by video.
		store(TWO, 13000, "Could I have tea & toast, please?");
		store(PLAIN, 500, "other video");
		MoviePlayActivity player = play(MoviePlayActivity.class, TWO);
		VideoView video = player.findViewById(R.id.video);
		// Walks the caption lines to the one starting with "Where" and makes it current. The
		// dialog takes both its sentence and its time from that line.
		int line = 0;
		while (!Comm.timeTextArray.get(line).text.startsWith("Where")) line++;
		Comm.curTextPos = line;
		player.findViewById(R.id.bookmark).performClick();
		// The click opens the dialog without returning it, so it is taken as the latest dialog
		// Robolectric recorded.
		BookmarkAddDialog dlg = (BookmarkAddDialog) ShadowDialog.getLatestDialog();
		assertEquals("Where is the station?", ((TextView) dlg.findViewById(R.id.sentence)).getText().toString().trim());
		// The time is the current line's start as mm:ss, so a start between 8000 and 8999 ms shows
		// as 00:08.
		assertEquals("00:08", ((TextView) dlg.findViewById(R.id.tvTime)).getText().toString());
		dlg.findViewById(R.id.btnSave).performClick();
		assertFalse(dlg.isShowing());

		// after a restart the new bookmark is in the database; the dialog lists this video's by time
		Comm.closeDatabase();
		// With the database closed and the cached list empty, the next dialog must reload its rows
		// from the database, which shows that the save reached it.
		Comm.bookmarksList.clear();
		// A 2 s position that cancelling the dialog must leave unchanged.
		video.seekTo(2000);
		// The same dialog, opened from the more-menu popup item instead of the bookmark button.
		player.findViewById(R.id.btn_more).performClick();
		player.onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.bookmark));
		dlg = (BookmarkAddDialog) ShadowDialog.getLatestDialog();
		ListView list = dlg.findViewById(R.id.list);
		// Two rows sorted by time: the saved 00:08 and the stored 00:13. PLAIN's 500 ms row is
		// left out.
		assertEquals(2, list.getAdapter().getCount());
		assertTrue(text(list, 0).startsWith("00:08"));
		assertTrue(text(list, 1).startsWith("00:13"));
		dlg.cancel();
		// Runs posted work, so any seek caused by the cancel would show in the position read next.
		ShadowLooper.idleMainLooper();
		assertEquals(2000, video.getCurrentPosition());

		player.findViewById(R.id.bookmark).performClick();
		dlg = (BookmarkAddDialog) ShadowDialog.getLatestDialog();
		list = dlg.findViewById(R.id.list);
		// Row 1 is 00:13, so the click seeks the video to 13000 ms once the looper runs.
		list.performItemClick(null, 1, 1);
		ShadowLooper.idleMainLooper();
		assertEquals(13000, video.getCurrentPosition());
	}

	@Test
	public void noCaptionPlayerBookmarksTheCurrentTime() {
		// A bookmark at 90 s with an empty example, for the video that has no captions.
		store(NONE, 90000, "");
		MoviePlayNoCaptionActivity player = play(MoviePlayNoCaptionActivity.class, NONE);
		VideoView video = player.findViewById(R.id.video);
		// With no caption line to take, the dialog's time comes from the video position: 65000 ms
		// shows as 01:05.
		video.seekTo(65000);
		// This player opens the dialog through its options menu, fed here a RoboMenuItem carrying
		// the bookmark id.
		player.onOptionsItemSelected(new RoboMenuItem(R.id.bookmark));
		BookmarkAddDialog dlg = (BookmarkAddDialog) ShadowDialog.getLatestDialog();
		assertEquals("01:05", ((TextView) dlg.findViewById(R.id.tvTime)).getText().toString());
		dlg.findViewById(R.id.btnSave).performClick();
		// Saving does not move playback, which is checked after posted work has run.
		ShadowLooper.idleMainLooper();
		assertEquals(65000, video.getCurrentPosition());

		player.onOptionsItemSelected(new RoboMenuItem(R.id.bookmark));
		dlg = (BookmarkAddDialog) ShadowDialog.getLatestDialog();
		ListView list = dlg.findViewById(R.id.list);
		// Rows 01:05 and 01:30 in time order, so row 1 is the stored 90000 ms bookmark.
		assertEquals(2, list.getAdapter().getCount());
		list.performItemClick(null, 1, 1);
		ShadowLooper.idleMainLooper();
		assertEquals(90000, video.getCurrentPosition());
	}

	@Test
	public void bookmarkTabListsPlaysAndSaves() throws Exception {
		// Three bookmarks over two videos, with TWO's two rows stored out of time order.
		store(TWO, 13000, "Could I have tea & toast, please?");
		store(PLAIN, 3000, "plain line");
		store(TWO, 4000, "Today we practise");
		// Closed and cleared so that the tab loads its rows from the database.
		Comm.closeDatabase();
		Comm.bookmarksList.clear();
		TabRoot root = Host.startTabRoot();
		// Tab index 1 is the Bookmark tab. showCurrentTab starts its content activity the way a
		// phone's TabHost does.
		root.getTabHost().setCurrentTab(1);
		BookmarkListActivity tab = (BookmarkListActivity) Host.showCurrentTab(root);
		// The tab's ListView is the first child of its content view.
		ListView list = (ListView) ((ViewGroup) tab.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(3, list.getAdapter().getCount());
		// Rows are ordered by file name, then by time: Plain.mp4 comes before Two Classes.mp4, and
		// 00:04 before 00:13. Each row is "name  mm:ss", then the example on a new line.
		assertEquals("Plain.mp4  00:03\nplain line", text(list, 0));
		assertEquals("Two Classes.mp4  00:04\nToday we practise", text(list, 1));
		assertTrue(text(list, 2).startsWith("Two Classes.mp4  00:13"));

		// Clicking the 00:13 row sets Comm.videoPath and lastVideoPos, then starts the caption
		// player.
		list.performItemClick(null, 2, 2);
		Intent next = shadowOf(tab).getNextStartedActivity();
		assertEquals(MoviePlayActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(TWO, Comm.videoPath);
		assertEquals(13000, Comm.lastVideoPos);
		// Starting the player from that intent shows it resumes at lastVideoPos.
		MoviePlayActivity player = Host.startPlayer(MoviePlayActivity.class, next);
		assertEquals(13000, ((VideoView) player.findViewById(R.id.video)).getCurrentPosition());

		root.findViewById(R.id.btn_more).performClick();
		// Save bookmarks, from TabRoot's more menu, writes the list to a file and shows its path
		// in a toast.
		root.onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.saveBookmark));
		String toast = ShadowToast.getTextOfLatestToast();
		// The path is taken from the first '/' in the toast to its end.
		File file = new File(toast.substring(toast.indexOf('/')));
		// The file holds the rows in list order, with the ampersand kept as is.
		String saved = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		assertTrue(saved, saved.startsWith("Plain.mp4  00:03\nplain line"));
		assertTrue(saved.contains("Could I have tea & toast, please?"));
	}

	@Test
	public void bookmarkTabWithoutBookmarksIsEmpty() {
		// With setUp's empty state and no store call, the tab lists nothing.
		TabRoot root = Host.startTabRoot();
		root.getTabHost().setCurrentTab(1);
		BookmarkListActivity tab = (BookmarkListActivity) Host.showCurrentTab(root);
		ListView list = (ListView) ((ViewGroup) tab.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(0, list.getAdapter().getCount());
	}
}
