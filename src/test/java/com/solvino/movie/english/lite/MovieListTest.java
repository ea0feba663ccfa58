/*
 * Exercises the Movie tab's list under Robolectric on a temporary media folder. setUp copies
 * sample videos into Alpha and Beta, stamping each copy one minute after the one before, and
 * points Host's MediaStore at that folder. newProcess clears the static state in Comm,
 * MovieListActivity and FolderListActivity, so a later Host.startTabRoot acts like a fresh start
 * that keeps only SharedPreferences. The helpers read the list's shown names, open the long-press
 * options dialog and press its OK. idle moves the main looper's clock forward for delayed prompts
 * and for the double-back timeout.
 */
package com.solvino.movie.english.lite;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The Movie tab's list: sort, folders, file options, the launcher shortcut and the Lite prompts. */
@RunWith(RobolectricTestRunner.class)
public class MovieListTest {
	/**
	 * Each test gets its own copies, so the delete tests can remove files without touching
	 * Host.MEDIA.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	Application app;
	File alpha, beta;
	/**
	 * Starting file time in epoch millis. copy adds 60000 to it before stamping each file, so each
	 * file copied is a minute newer than the one before.
	 */
	long time = 1700000000000L;

	/** Videos in two folders, each file a minute newer than the one before. */
	@Before
	public void setUp() throws IOException {
		// Alpha holds two captioned videos with their subtitle files. Beta holds three videos,
		// NoCaption.mp4 among them. durations.properties goes into the media root beside both
		// folders.
		File media = tmp.newFolder("media");
		alpha = new File(media, "Alpha");
		beta = new File(media, "Beta");
		copy(alpha, "Two Classes.mp4", "Two Classes.smi", "Plain.mp4", "Plain.srt");
		copy(beta, "Talk.mp4", "Talk.ted", "Lecture.mp4", "Lecture.html", "NoCaption.mp4");
		copy(media, "durations.properties");
		// newProcess runs before Host.setUp so no list, folder or adapter from an earlier test is
		// reused when the tab starts.
		newProcess();
		Host.setUp(media, true);
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * Copies each named sample from Host.MEDIA into dir, in argument order. Because of the
	 * pre-increment of time, the first file gets time + 60000 and each later one a further minute.
	 * This fixes the order the list tests expect.
	 */
	void copy(File dir, String... names) throws IOException {
		dir.mkdirs();
		for (String name : names) {
			File f = new File(dir, name);
			Files.copy(new File(Host.MEDIA, name).toPath(), f.toPath());
			f.setLastModified(time += 60000);
		}
	}

	/** The app's static state as a new process has it. */
	static void newProcess() {
		// Closes the database and resets every cached list, path and adapter. SharedPreferences
		// are not touched, so SORT_ORDER, UNCHECKED_FLD and RUNCOUNT survive, as they would across
		// a real restart.
		Comm.closeDatabase();
		Comm.moviesList.clear();
		Comm.foldersList.clear();
		Comm.showList = new ArrayList<MovieInfo>();
		Comm.mp = null;
		Comm.mp3Path = "";
		Comm.videoPath = null;
		MovieListActivity.moviesList = null;
		MovieListActivity.fldName = "";
		FolderListActivity.adapter = null;
	}

	/**
	 * The list of the MovieListActivity instance now shown. That instance changes when a folder is
	 * picked, so it is looked up on each call.
	 */
	static ListView listView() {
		return (ListView) MovieListActivity.getInstance().findViewById(R.id.list);
	}

	/** The names the list shows, top down. */
	static List<String> names() {
		List<String> names = new ArrayList<String>();
		ListView lv = listView();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			names.add(((MovieInfo) lv.getAdapter().getItem(i)).displayName);
		return names;
	}

	static String title() {
		return ((TextView) MovieListActivity.getInstance().findViewById(R.id.fldName)).getText().toString();
	}

	static AlertDialog longPress(String name, int option) {
		ListView lv = listView();
		// Calls the long-press listener directly with the named row's index, then clicks an
		// option: 0 play, 1 sound only, 2 reset study time, 3 delete, 4 info. The dialog returned
		// is whatever that option opened, such as the delete confirmation.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, names().indexOf(name), 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The dialog's OK; its handler runs from the main looper. */
	static void ok(AlertDialog dialog) {
		// The click only posts the handler, so the looper is idled to run it.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	static void idle(long ms) {
		// Moves the main looper's clock forward by ms, running every message posted with a delay
		// that falls due by then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	SharedPreferences moviePrefs() {
		// Mode 0 is MODE_PRIVATE. The app keeps SORT_ORDER, UNCHECKED_FLD and each path's saved
		// position in this file.
		return app.getSharedPreferences("MOVIE_ENGLISH", 0);
	}

	@Test
	public void sortFromMoreMenuResortsAndIsKeptForNextStart() {
		TabRoot root = Host.startTabRoot();
		// The first start lists the videos in reverse copy order, newest first: NoCaption.mp4 was
		// copied last, Two Classes.mp4 first.
		assertEquals(asList("NoCaption.mp4", "Lecture.mp4", "Talk.mp4", "Plain.mp4", "Two Classes.mp4"), names());
		root.findViewById(R.id.btn_more).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// The popup's listener is called directly with the sort item. It opens a single-choice
		// dialog of six orders.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.sort));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(6, dialog.getListView().getCount());
		shadowOf(dialog).clickOnItem(5); // folder, Z to A
		// Folder Z to A puts Beta's three before Alpha's two, with the names in each folder
		// running A to Z.
		List<String> byFolder = asList("Lecture.mp4", "NoCaption.mp4", "Talk.mp4", "Plain.mp4", "Two Classes.mp4");
		assertEquals(byFolder, names());
		// The chosen index is saved as SORT_ORDER, which the next start reads.
		assertEquals(5, moviePrefs().getInt("SORT_ORDER", 0));

		// Only preferences survive newProcess, so the same order after the restart must come from
		// SORT_ORDER.
		newProcess();
		Host.startTabRoot();
		assertEquals(byFolder, names());
	}

	@Test
	public void folderListFiltersTheListAndUncheckedFolderLeavesAllVideos() {
		Host.startTabRoot();
		MovieListActivity first = MovieListActivity.getInstance();
		first.findViewById(R.id.showFld).performClick();
		// The folder list runs inside TabGroupOne's LocalActivityManager, so it is read from there
		// and not from TabRoot.
		Activity folders = TabGroupOne.group.getLocalActivityManager().getCurrentActivity();
		assertTrue(folders instanceof FolderListActivity);
		ListView lv = (ListView) ((ViewGroup) folders.findViewById(android.R.id.content)).getChildAt(0);
		// Row 0 has empty data and stands for all videos. Rows 1 and 2 are the folders, Alpha then
		// Beta.
		assertEquals(3, lv.getCount());
		assertEquals(asList("", alpha.getPath(), beta.getPath()),
				asList(((Folder) lv.getItemAtPosition(0)).data, ((Folder) lv.getItemAtPosition(1)).data, ((Folder) lv.getItemAtPosition(2)).data));

		// Picking Beta starts a new MovieListActivity, titled with the folder's name, that holds
		// only Beta's videos.
		lv.performItemClick(null, 2, 2); // Beta
		assertNotSame(first, MovieListActivity.getInstance());
		assertEquals("Beta", title());
		assertEquals(asList("NoCaption.mp4", "Lecture.mp4", "Talk.mp4"), names());

		MovieListActivity.getInstance().findViewById(R.id.showFld).performClick();
		// TabGroupOne keeps decor views in history. Reopening the folder list reuses the first
		// folder activity's view, so lv is still the live list.
		assertEquals(2, TabGroupOne.group.history.size());
		assertSame(folders.getWindow().getDecorView(), TabGroupOne.group.history.get(1));
		CheckBox check = (CheckBox) lv.getAdapter().getView(2, null, lv).findViewById(R.id.checkBox1);
		assertTrue(check.isChecked());
		check.performClick();
		// Unchecking Beta stores its path between semicolons in UNCHECKED_FLD.
		assertEquals(";" + beta.getPath() + ";", moviePrefs().getString("UNCHECKED_FLD", ""));
		lv.performItemClick(null, 0, 0); // all videos
		assertEquals(app.getString(R.string.all_videos), title());
		// All videos now leaves out the unchecked Beta's three, which leaves Alpha's two.
		assertEquals(asList("Plain.mp4", "Two Classes.mp4"), names());

		MovieListActivity.getInstance().findViewById(R.id.showFld).performClick();
		check = (CheckBox) lv.getAdapter().getView(2, null, lv).findViewById(R.id.checkBox1);
		assertFalse(check.isChecked());
		// Checking Beta again lets all videos show all five once more.
		check.performClick();
		lv.performItemClick(null, 0, 0);
		assertEquals(5, names().size());
	}

	@Test
	public void longPressOptionsPlaySoundOnlyResetInfoDelete() {
		Host.startTabRoot();
		String path = new File(alpha, "Two Classes.mp4").getPath();
		// Option 0 sets Comm.videoPath to the file's path and starts MoviePlayActivity.
		longPress("Two Classes.mp4", 0);
		Intent play = shadowOf(app).getNextStartedActivity();
		assertEquals(MoviePlayActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(path, Comm.videoPath);

		// A position saved under the file's path. Sound-only play later resumes from it, at 30000.
		moviePrefs().edit().putInt(path, 30000).commit();
		longPress("Two Classes.mp4", 1);
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(Mp3Service.class.getName(), service.getComponent().getClassName());
		// Robolectric only records startService, so the recorded intent is run here by hand with
		// start id 1.
		Robolectric.buildService(Mp3Service.class, service).create().startCommand(0, 1);
		// As on a phone, the prepared event of prepare() reaches the listener set after it.
		shadowOf(Comm.mp).invokePreparedListener();
		assertEquals(path, Comm.mp3Path);
		assertTrue(Comm.mp.isPlaying());
		assertEquals(30000, Comm.mp.getCurrentPosition());
		// Notification id 111 is the service's playback notification. Its title is the file name
		// without the extension.
		Notification n = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getNotification(111);
		assertEquals("Two Classes", n.extras.getString(Notification.EXTRA_TITLE));

		// Two study times, so the reset can be shown to clear only the chosen path: Two Classes
		// goes to 0 while Plain keeps 5000.
		Comm.updateStudyTime(path, 60000);
		Comm.updateStudyTime(new File(alpha, "Plain.mp4").getPath(), 5000);
		ok(longPress("Two Classes.mp4", 2));
		assertEquals(0, Comm.getStudyTime(path));
		assertEquals(5000, Comm.getStudyTime(new File(alpha, "Plain.mp4").getPath()));

		// The info dialog's message is the file name followed by a new line.
		assertEquals("Two Classes.mp4\n", shadowOf(longPress("Two Classes.mp4", 4)).getMessage().toString());

		// After OK the file is gone from disk and its row from the list.
		ok(longPress("Two Classes.mp4", 3));
		assertFalse(new File(path).exists());
		assertFalse(names().contains("Two Classes.mp4"));
	}

	@Test
	public void deleteOfFileAlreadyGoneLeavesTheList() {
		Host.startTabRoot();
		// The file is removed without the list knowing, so the delete dialog still opens for it.
		new File(alpha, "Plain.mp4").delete();
		AlertDialog delete = longPress("Plain.mp4", 3);
		assertTrue(shadowOf(delete).getMessage().toString().startsWith("Plain.mp4\n"));
		ok(delete);
		// Deleting a file that is already gone leaves all five rows, Plain.mp4 included.
		assertEquals(5, names().size());
		assertTrue(names().contains("Plain.mp4"));
	}

	@Test
	public void launcherShortcutResumesLastPlayedVideo() {
		Host.startTabRoot();
		ListView lv = listView();
		// Playing Plain.mp4 makes it the last played video, which the shortcut resumes later.
		lv.performItemClick(null, names().indexOf("Plain.mp4"), 0);
		Host.startPlayer(MoviePlayActivity.class, shadowOf(app).getNextStartedActivity());

		// ACTION_CREATE_SHORTCUT makes the activity answer at once with a shortcut result instead
		// of showing the list.
		Activity picker = Robolectric.buildActivity(MovieListActivity.class, new Intent(Intent.ACTION_CREATE_SHORTCUT)).create().get();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		Intent result = shadowOf(picker).getResultIntent();
		assertEquals(app.getString(R.string.meresume2), result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent.ShortcutIconResource icon = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
		assertEquals(app.getResources().getResourceName(R.drawable.icon_lately), icon.resourceName);
		Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		// The shortcut's intent carries EXTRA_KEY RESUME_PLAY. Launching it makes
		// MovieListActivity start the player and finish.
		assertEquals("RESUME_PLAY", shortcut.getStringExtra("EXTRA_KEY"));

		// Cleared so that the resumed path cannot come from memory left by the earlier play.
		Comm.videoPath = null;
		Activity launched = Robolectric.buildActivity(MovieListActivity.class, shortcut).create().get();
		assertTrue(launched.isFinishing());
		Intent play = shadowOf(app).getNextStartedActivity();
		assertEquals(MoviePlayActivity.class.getName(), play.getComponent().getClassName());
		Host.startPlayer(MoviePlayActivity.class, play);
		assertEquals(new File(alpha, "Plain.mp4").getPath(), Comm.videoPath);
	}

	@Test
	public void litePromptsTedAtFirstRunBuyAtOddRunPastTwenty() {
		Host.startTabRoot();
		// The prompt is posted with a delay, so the clock is moved past 1.1 s.
		idle(1100);
		AlertDialog ted = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.download_tedme), shadowOf(ted).getMessage().toString());
		// RUNCOUNT is read back as a string, which is "1" after the first start.
		assertEquals("1", CommonMethod.GetPreference(app, TabGroupOne.RUNCOUNT));
		ok(ted);
		// OK opens a store page for the other app, named by its id in the intent's data.
		assertTrue(shadowOf(app).getNextStartedActivity().getDataString().contains("id=com.mesoft.tedme&"));

		// RUNCOUNT is set to 21 before a restart. After that start the buy prompt shows and
		// RUNCOUNT reads "6".
		CommonMethod.PutPreference(app, TabGroupOne.RUNCOUNT, 21L);
		newProcess();
		Host.startTabRoot();
		idle(1100);
		AlertDialog buy = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.buy_comment), shadowOf(buy).getMessage().toString());
		assertEquals("6", CommonMethod.GetPreference(app, TabGroupOne.RUNCOUNT));
		ok(buy);
		assertEquals("https://play.google.com/store/apps/details?id=com.solvino.movie.english",
				shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	public void tedPromptNotShownWhenTedAppInstalled() {
		// Registering an activity under that package makes the other app count as installed.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.mesoft.tedme", "com.mesoft.ted.TabsActivity"));
		Host.startTabRoot();
		idle(1100);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// The run is still counted although no prompt is shown.
		assertEquals("1", CommonMethod.GetPreference(app, TabGroupOne.RUNCOUNT));
	}

	@Test
	public void tapPlaysWhenTheInterstitialFailsToShow() {
		Host.startTabRoot();
		MovieListActivity list = MovieListActivity.getInstance();
		ShadowLooper.idleMainLooper(); // the stand-in's load fails first
		// Counts calls to show. An array lets the anonymous class change it.
		final int[] shows = { 0 };
		// An InterstitialAd subclass whose show reports a failure at once, through the callback
		// the activity installs.
		ReflectionHelpers.setField(list, "mInterstitialAd", new InterstitialAd() {
			FullScreenContentCallback callback;
			public void show(Activity activity) {
				shows[0]++;
				callback.onAdFailedToShowFullScreenContent(new AdError("no fill"));
			}
			public void setFullScreenContentCallback(FullScreenContentCallback c) {
				callback = c;
			}
		});
		// The private method runs by reflection so the activity hands its
		// FullScreenContentCallback to this ad.
		ReflectionHelpers.callInstanceMethod(list, "setInterstitialAdFullscreenCallback");
		// A last-show time of 0 makes the ad due on the first tap.
		CommLite.lastInterstitialAdShowTime = 0;
		// Two taps. Each must still start the player, though the failed show happens only once
		// across both.
		for (int i = 0; i < 2; i++) {
			listView().performItemClick(null, 0, 0);
			assertEquals(MoviePlayActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		}
		assertEquals(1, shows[0]);
	}

	@Test
	public void backTwiceWithinTwoSecondsClosesAppAndDatabase() {
		Host.startTabRoot();
		MovieListActivity list = MovieListActivity.getInstance();
		// The first back only shows the two-click hint toast.
		list.onBackPressed();
		assertEquals(app.getString(R.string.twoClickClose), ShadowToast.getTextOfLatestToast());
		// 2.1 s passes, so the next back counts as a first press again and shows the toast a
		// second time.
		idle(2100);
		list.onBackPressed();
		assertEquals(2, ShadowToast.shownToastCount());
		assertFalse(TabGroupOne.group.isFinishing());
		assertTrue(Comm.db.isOpen());
		// A third back within two seconds of the second closes the database, leaving Comm.db null,
		// and finishes the tab group.
		list.onBackPressed();
		assertNull(Comm.db);
		assertTrue(TabGroupOne.group.isFinishing());
	}
}
