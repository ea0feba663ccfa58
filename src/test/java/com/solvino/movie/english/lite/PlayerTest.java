package com.solvino.movie.english.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The caption player: captions, the study loop, A-B repeat, end of video. */
@RunWith(RobolectricTestRunner.class)
// instrumented, the app's System.currentTimeMillis() follows the main looper's clock
@Config(qualifiers = "w360dp-h640dp-mdpi", instrumentedPackages = "com.solvino.movie.english.lite")
public class PlayerTest {
	/**
	 * The app's default preferences; tests commit settings into them before opening a player so it
	 * reads them.
	 */
	SharedPreferences prefs;

	@Before
	public void setUp() {
		Host.setUp(Host.MEDIA, true);
		SystemClock.setCurrentTimeMillis(1700000000000L); // a phone's clock, far from 0
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		Comm.clearMoviePlayData();
		// A chained assignment: all three fields become 0.
		Comm.fromList = Comm.hide_word = Comm.lastVideoPos = 0;
		// All three become 1; the repeat test raises repeatCount to 2 through its dialog.
		Comm.repeatCount = Comm.tts_how = Comm.clsCaption = 1;
		Comm.listPos = -1;
		Comm.isRepeatAfterMe = false;
		Comm.mp3Path = "";
		Comm.closeDatabase();
		Comm.moviesList.clear();
		Comm.showList.clear();
		MovieListActivity.moviesList = new ArrayList<MovieInfo>();
		// Clears the static instance field before each test.
		MoviePlayActivity2.m_moviePlayActivity = null;
	}

	static String path(String name) {
		return new File(Host.MEDIA, name).getAbsolutePath();
	}

	/** Sets the video as the list does before it starts the player. */
	static void choose(String name) {
		Comm.clearMoviePlayData();
		Comm.videoPath = path(name);
		Comm.title = name;
		Comm.lastVideoPos = 0;
	}

	static MoviePlayActivity open(String name) {
		choose(name);
		return Host.startPlayer(MoviePlayActivity.class, new Intent());
	}

	/** Host.startPlayer keeping the controller, for the tests that stop the player. */
	static ActivityController<MoviePlayActivity> openStoppable(String name) {
		choose(name);
		ActivityController<MoviePlayActivity> c = Robolectric.buildActivity(MoviePlayActivity.class, new Intent()).setup();
		// The shadow video never prepares on its own, so the player's prepared listener is called
		// here with a fresh MediaPlayer.
		shadowOf((VideoView) c.get().findViewById(R.id.video)).getOnPreparedListener().onPrepared(new MediaPlayer());
		return c;
	}

	/** The video plays on for ms: its position moves with the main looper's clock while it plays. */
	static void play(MoviePlayActivity2 p, int ms) {
		// Steps run in 100 ms units, so a span that is not a multiple rounds up: 250 ms gives
		// steps at t = 0, 100 and 200. The position grows only while the video plays, so a paused
		// video stays put while the clock still runs.
		for (int t = 0; t < ms; t += 100) {
			if (p.videoView.isPlaying())
				p.videoView.seekTo(p.videoView.getCurrentPosition() + 100);
			// Advancing the looper 100 ms runs any callbacks then due, which may seek, pause or
			// resume the video before the next step.
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
	}

	static int pos(MoviePlayActivity2 p) {
		return p.videoView.getCurrentPosition();
	}

	static String caption(MoviePlayActivity2 p) {
		return ((TextView) p.findViewById(R.id.timetext)).getText().toString();
	}

	static ListView lines(MoviePlayActivity2 p) {
		return (ListView) p.findViewById(R.id.list);
	}

	static void tapLine(MoviePlayActivity2 p, int line) {
		// The line number serves as both the position and the id of the clicked item.
		lines(p).performItemClick(null, line, line);
	}

	static void click(MoviePlayActivity2 p, int id) {
		p.findViewById(id).performClick();
	}

	static void menu(MoviePlayActivity2 p, int id) {
		click(p, R.id.btn_more);
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// The popup's listener is called directly with the chosen item, so no popup view has to be
		// touched.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
	}

	/** A tap low on the video, at x of its width. */
	static void tapVideo(MoviePlayActivity2 p, float x) {
		// x is a fraction of the width: the tests use 0.9 for the right side, 0.1 for the left and
		// 0.5 for the middle. y is at 90 % of the height.
		x *= p.videoView.getWidth();
		float y = p.videoView.getHeight() * 0.9f;
		p.videoView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		// The up event comes 50 ms after the down event, so the pair is a short tap.
		p.videoView.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	static View row(MoviePlayActivity2 p, int line) {
		// Idling lets the list lay out its rows; getChildAt counts only visible rows, so the first
		// visible position is subtracted.
		ShadowLooper.idleMainLooper();
		return lines(p).getChildAt(line - lines(p).getFirstVisiblePosition());
	}

	static String started(Activity a) {
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	static void complete(MoviePlayActivity2 p) {
		shadowOf(p.videoView).getOnCompletionListener().onCompletion(null);
	}

	static void key(MoviePlayActivity2 p, int code) {
		long now = SystemClock.uptimeMillis();
		// The current uptime serves as both the down time and the event time.
		p.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
	}

	// captions
	@Test
	public void movieTabOpensCaptionsFollowingTapsKeysAndSeekBar() {
		Host.startTabRoot();
		MovieListActivity movies = MovieListActivity.getInstance();
		ListView rows = (ListView) movies.findViewById(R.id.list);
		int row = 0;
		// The row is found by its file path, since the list orders movies by its own rule.
		while (!path("Two Classes.mp4").equals(((MovieInfo) rows.getItemAtPosition(row)).data))
			row++;
		rows.performItemClick(null, row, row);
		// peek leaves the intent in place, so started can still take it on the next line.
		Intent intent = shadowOf(movies).peekNextStartedActivity();
		assertEquals(MoviePlayActivity.class.getName(), started(movies));
		MoviePlayActivity p = Host.startPlayer(MoviePlayActivity.class, intent);

		assertEquals(6, lines(p).getCount()); // the blank start and the English class
		play(p, 1300);
		assertEquals("Welcome to the morning class.", caption(p));

		tapLine(p, 3);
		assertEquals(8000, pos(p));
		click(p, R.id.btn_33);
		assertEquals(12800, pos(p));
		click(p, R.id.btn_11);
		assertEquals(3, Comm.curTextPos);
		// The right and left keys and taps on the right and left of the video each move one line
		// forward or back.
		key(p, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(4, Comm.curTextPos);
		key(p, KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals(3, Comm.curTextPos);
		tapVideo(p, 0.9f);
		assertEquals(4, Comm.curTextPos);
		tapVideo(p, 0.1f);
		assertEquals(3, Comm.curTextPos);

		// The seek bar's maximum comes from the video's length, so the shadow is given one before
		// the bar is used.
		shadowOf(p.videoView).setDuration(120000); // as the decoder tells it
		tapVideo(p, 0.5f); // pauses and shows the panel with the seek bar
		assertFalse(p.videoView.isPlaying());
		SeekBar bar = (SeekBar) p.findViewById(R.id.progress);
		bar.setProgress(5000);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		assertEquals(5000, pos(p));
		assertEquals("Today we practise\nthree short questions.", caption(p));
		click(p, R.id.btn_22);
		play(p, 3000);
		assertEquals("Where is the station?", caption(p));
	}

	@Test
	public void srtTedHtmlShowLinesAndNoSubtitleOpensPlayerWithout() {
		// Pairs of a video name and the text of its first spoken line, one pair per subtitle kind.
		String[] kinds = { "Plain.mp4", "The kettle is on.", "Talk.mp4", "I grew up in a town with one small library.",
				"Lecture.mp4", "Good afternoon, and thank you for coming." };
		for (int i = 0; i < kinds.length; i += 2) {
			MoviePlayActivity p = open(kinds[i]);
			tapLine(p, i == 2 ? 2 : 1); // Talk.ted begins with two blank lines
			assertEquals(kinds[i + 1], caption(p));
		}
		for (Class<?> without : new Class<?>[] { MoviePlayNoCaptionActivity.class, MoviePlayNoCaptionLandscapeActivity.class }) {
			// START_LAND decides which of the two caption-less players is started.
			prefs.edit().putBoolean("START_LAND", without == MoviePlayNoCaptionLandscapeActivity.class).commit();
			choose("NoCaption.mp4");
			// a phone runs no more of the lifecycle once onCreate has finished the activity
			MoviePlayActivity p = Robolectric.buildActivity(MoviePlayActivity.class, new Intent()).create().get();
			assertTrue(p.isFinishing());
			// With no subtitles found, the caption player starts the caption-less one in its
			// place.
			assertEquals(without.getName(), started(p));
		}
	}

	// study loop
	@Test
	public void repeatCountBlankSkipAndStudyTime() {
		prefs.edit().putBoolean("BLANK_SKIP", true).commit();
		MoviePlayActivity p = open("Plain.mp4");
		click(p, R.id.btn_rpt);
		// Item 1 sets the repeat count to 2.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 2 times
		tapLine(p, 3); // 7600-11200, then a blank line up to 13300
		play(p, 3600);
		assertEquals(7600, pos(p));
		// After the second pass, BLANK_SKIP skips the blank line from 11200 to 13300.
		play(p, 3600);
		assertEquals(13300, pos(p));
		assertEquals("Then take the blue umbrella.", caption(p));
		// Study time is counted per video: 2 × 3600 ms for this one and none for the other.
		assertEquals(7200, Comm.getStudyTime(Comm.videoPath));
		assertEquals(0, Comm.getStudyTime(path("Talk.mp4")));
	}

	@Test
	public void shadowingWaitsRecordsOrSpeaksAsTtsHowSays() {
		prefs.edit().putInt("TTS_HOW", 0).commit();
		MoviePlayActivity p = open("Two Classes.mp4");
		click(p, R.id.btn_afterme);
		tapLine(p, 1); // 1200-4000
		play(p, 2800 + 2700);
		assertFalse(p.videoView.isPlaying());
		assertEquals(4000, pos(p));
		play(p, 200);
		assertTrue(p.videoView.isPlaying());
		assertEquals(2, Comm.curTextPos);

		// 1: records the voice for the line's length x REC_TIME % + 300 ms, then plays it back
		menu(p, R.id.tts);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		File recording = new File(p.getFilesDir(), "meplay_recording.amr");
		// Gives the shadow MediaPlayer a 4000 ms length for the recording file so it can prepare
		// and play it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording.getPath()), new ShadowMediaPlayer.MediaInfo(4000, 0));
		play(p, 3900 + 600); // line 2 ends at 8000
		assertEquals(View.VISIBLE, p.findViewById(R.id.record).getVisibility());
		play(p, 5100);
		assertTrue(p.mp3p.isPlaying());
		// The player's second MediaPlayer plays the recording file.
		assertEquals(DataSource.toDataSource(recording.getPath()), shadowOf(p.mp3p).getDataSource());
		play(p, 5300);
		assertEquals(3, Comm.curTextPos);

		// 5: speaks the line after the pause; 3 speaks it at once
		Comm.tts_how = 5;
		play(p, 4800 + 4600); // line 3 ends at 12800, then the pause
		assertNull(spoken());
		play(p, 200);
		assertEquals("Where is the station?", spoken());
		play(p, 9600);
		Comm.tts_how = 3;
		play(p, 4200 + 100);
		assertEquals("Could I have tea & toast, please?", spoken());
		assertFalse(p.videoView.isPlaying());
		// 4200 × 12 / 10 = 5040 ms, a fifth longer than the 4200 ms line; after it the video plays
		// again.
		play(p, 4200 * 12 / 10);
		assertTrue(p.videoView.isPlaying());
	}

	static String spoken() {
		return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
	}

	// A-B repeat
	@Test
	public void abRepeatByButtonOrTapsLoopsAndThirdPressClears() {
		MoviePlayActivity p = open("Two Classes.mp4");
		tapLine(p, 1);
		// Here A and B hold line indexes, not the millisecond positions the caption-less player
		// uses.
		click(p, R.id.btn_abrpt);
		play(p, 2800);
		click(p, R.id.btn_abrpt);
		assertEquals(1, Comm.abrpt_a);
		assertEquals(2, Comm.abrpt_b);
		play(p, 4000); // past B: back to A
		assertEquals(1200, pos(p));
		click(p, R.id.btn_abrpt);
		assertEquals(-1, Comm.abrpt_a);
		assertEquals(-1, Comm.abrpt_b);
		play(p, 2800 + 4000);
		assertEquals(3, Comm.curTextPos);

		click(p, R.id.btn_abrpt); // A: line 3
		// With only A set, a tapped line becomes B; it is earlier than A, so the two swap.
		tapLine(p, 1); // B: line 1, so the two swap
		assertEquals(1, Comm.abrpt_a);
		assertEquals(3, Comm.abrpt_b);
		play(p, 11600);
		assertEquals(1200, pos(p));
	}

	@Test
	public void markModePlaysTheCheckedLinesInTurn() {
		// ABRepeatHow "1" makes the player loop over the checked lines instead of A and B marks.
		prefs.edit().putString("ABRepeatHow", "1").commit();
		MoviePlayActivity p = open("Two Classes.mp4");
		row(p, 1).findViewById(R.id.checkBox1).performClick();
		row(p, 3).findViewById(R.id.checkBox1).performClick(); // checks the lines between too
		assertTrue(p.timeTextArray.get(2).isRepeat);
		row(p, 2).findViewById(R.id.checkBox1).performClick();
		tapLine(p, 1);
		play(p, 2800);
		assertEquals(8000, pos(p));
		play(p, 4800);
		assertEquals(1200, pos(p));
	}

	// caption classes, sync, hidden words, speed, lock, full list
	@Test
	public void captionClassesCycleAndAreKeptPerVideo() {
		MoviePlayActivity p = open("Two Classes.mp4");
		TextView second = (TextView) p.findViewById(R.id.timetext2);
		play(p, 1300);
		// Each press moves to the next caption setting: second class, both classes, off, first
		// class, then second class again.
		click(p, R.id.btn_select_caption);
		assertEquals("아침 수업에 오신 것을 환영합니다.", caption(p));
		click(p, R.id.btn_select_caption); // all
		play(p, 2800);
		assertEquals("Today we practise\nthree short questions.", caption(p));
		assertEquals("오늘은 짧은 질문\n세 가지를 연습합니다.", second.getText().toString());
		click(p, R.id.btn_select_caption); // off
		assertFalse(p.findViewById(R.id.timetext).isShown());
		assertFalse(second.isShown());
		click(p, R.id.btn_select_caption);
		assertEquals("Today we practise\nthree short questions.", caption(p));
		click(p, R.id.btn_select_caption); // the second class again

		p = open("Two Classes.mp4");
		// Reopening the video starts with the second class, the setting last chosen for it.
		assertEquals("아침 수업에 오신 것을 환영합니다.", ((TimeText) lines(p).getItemAtPosition(1)).text);
	}

	@Test
	public void syncMovesLinesBy100MsAndIsAppliedNextTime() {
		ActivityController<MoviePlayActivity> c = openStoppable("Two Classes.mp4");
		MoviePlayActivity p = c.get();
		menu(p, R.id.sync);
		assertTrue(p.findViewById(R.id.sync_layout).isShown());
		click(p, R.id.sync_rew);
		click(p, R.id.sync_rew);
		click(p, R.id.sync_ff);
		assertEquals("Sync : -100ms", ((TextView) p.findViewById(R.id.txt_sync)).getText().toString());
		tapLine(p, 1);
		assertEquals(1100, pos(p));
		// Back first closes the sync panel rather than the player.
		p.onBackPressed();
		assertFalse(p.findViewById(R.id.sync_layout).isShown());
		c.pause().stop().destroy();
		// The offset is saved under the video path plus ".SYNC" by the time the player is
		// destroyed, and the next player applies it.
		assertEquals(-100, p.getSharedPreferences("MOVIE_ENGLISH", 0).getInt(Comm.videoPath + ".SYNC", 0));

		p = open("Two Classes.mp4");
		tapLine(p, 1);
		assertEquals(1100, pos(p));
	}

	@Test
	public void hiddenWordsSpeedLockAndFullList() {
		MoviePlayActivity p = open("Two Classes.mp4");
		menu(p, R.id.hide_word);
		// Item 4 chooses the hiding level; the seeded Random makes the hidden letters the same on
		// every run.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		p.ran = new Random(1);
		tapLine(p, 3);
		assertTrue(caption(p).contains("_"));
		assertEquals("W____ __ ___ ________", ((TextView) row(p, 3).findViewById(R.id.word)).getText().toString());
		// Check toggles between the full line and the hidden one.
		click(p, R.id.btn_check);
		assertEquals("Where is the station?", caption(p));
		click(p, R.id.btn_check);
		assertTrue(caption(p).contains("_"));

		TextView speed = (TextView) p.findViewById(R.id.speed_txt);
		// Twelve steps of 0.1 from 1.0 would pass 2.0, but speed stops there; twenty slow presses
		// likewise stop at 0.5.
		for (int i = 0; i < 12; i++)
			click(p, R.id.speed_plus);
		assertEquals("x2.0", speed.getText().toString());
		for (int i = 0; i < 20; i++)
			click(p, R.id.speed_slow);
		assertEquals("x0.5", speed.getText().toString());
		// The forward-delete key sets the speed back to 1.0.
		key(p, KeyEvent.KEYCODE_FORWARD_DEL);
		assertEquals("x1.0", speed.getText().toString());

		click(p, R.id.lock);
		assertTrue(p.findViewById(R.id.lock_screen).isShown());
		p.onBackPressed(); // locked: back only shows the clock
		assertFalse(p.isFinishing());
		click(p, R.id.lock);
		assertFalse(p.findViewById(R.id.lock_screen).isShown());

		menu(p, R.id.full_list);
		// The full list shrinks the video to a height of 1.
		assertEquals(1, p.videoView.getLayoutParams().height);
		tapLine(p, 1);
		play(p, 2900); // without the video, playback stops after each line
		assertFalse(p.videoView.isPlaying());
		menu(p, R.id.full_list);
		assertTrue(p.videoView.getLayoutParams().height != 1);
	}

	// end of video, resume point, closing
	@Test
	public void endOfVideoStopsRepeatsOrPlaysNext() {
		Comm.loadMoviesList(RuntimeEnvironment.getApplication());
		MovieListActivity.moviesList = Comm.moviesList; // as the list shows them, by title
		MoviePlayActivity p = open("Plain.mp4");
		Comm.listPos = 2;
		// With no LIST_PLAY_NEXT set, the end of the video stops playback.
		complete(p);
		assertFalse(p.videoView.isPlaying());
		prefs.edit().putString("LIST_PLAY_NEXT", "1").commit();
		complete(p);
		// Setting "1" starts the same video again from 0.
		assertTrue(p.videoView.isPlaying());
		assertEquals(0, pos(p));
		prefs.edit().putString("LIST_PLAY_NEXT", "2").commit();
		complete(p);
		// Setting "2" finishes this player and starts a new one on the next movie in the list,
		// Talk.mp4.
		assertTrue(p.isFinishing());
		assertEquals(MoviePlayActivity.class.getName(), started(p));
		assertEquals(path("Talk.mp4"), Comm.videoPath);
	}

	@Test
	public void resumePointKeptAndUsedNextTime() {
		ActivityController<MoviePlayActivity> c = openStoppable("Two Classes.mp4");
		tapLine(c.get(), 3);
		play(c.get(), 500);
		c.pause().stop().destroy();
		MoviePlayActivity p = open("Two Classes.mp4");
		// The resume point is the start of the line that was playing, 8000, not 8500.
		assertEquals(8000, pos(p));
		assertEquals("Where is the station?", caption(p));
		prefs.edit().putBoolean("PLAY_CONTINUE", false).commit();
		// With PLAY_CONTINUE off, the video starts from 0.
		assertEquals(0, pos(open("Two Classes.mp4")));
		prefs.edit().putBoolean("PLAY_CONTINUE", true).commit();
		complete(p); // a finished video starts from the beginning next time
		assertEquals(0, pos(open("Two Classes.mp4")));
	}

	@Test
	public void backTwiceClosesAndExitDialogHandsOverToMp3Service() {
		MoviePlayActivity p = open("Two Classes.mp4");
		p.onBackPressed();
		assertFalse(p.isFinishing());
		// The first back press only shows a toast; a second one closes the player.
		assertEquals("Press back again to close", ShadowToast.getTextOfLatestToast());
		p.onBackPressed();
		assertTrue(p.isFinishing());

		prefs.edit().putBoolean("STOP_NO_DIALOG", false).commit();
		p = open("Two Classes.mp4");
		tapLine(p, 2);
		play(p, 500);
		p.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(p.isFinishing());
		assertEquals(Comm.videoPath, Comm.mp3Path);
		assertEquals(4000, Comm.lastVideoPos);
		assertEquals(Mp3Service.class.getName(), shadowOf(p).getNextStartedService().getComponent().getClassName());
	}

	// another app's VIEW intent
	@Test
	public void viewIntentWithContentOrFileUriPlays() {
		Comm.loadMoviesList(RuntimeEnvironment.getApplication());
		MovieInfo plain = null;
		for (MovieInfo m : Comm.moviesList)
			if (m.data.equals(path("Plain.mp4")))
				plain = m;
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(
				ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, plain.id), "video/mp4");
		assertEquals(MoviePlayActivity.class.getName(),
				RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.name);
		MoviePlayActivity p = Host.startPlayer(MoviePlayActivity.class, view);
		assertEquals(path("Plain.mp4"), shadowOf(p.videoView).getVideoPath());
		// The title shown is the file name without its extension.
		assertEquals("Plain", ((TextView) p.findViewById(R.id.txt_filename)).getText().toString());

		// A plain file URI works too, and the video's captions load from it.
		view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(path("Two Classes.mp4"))), "video/mp4");
		p = Host.startPlayer(MoviePlayActivity.class, view);
		assertEquals(path("Two Classes.mp4"), shadowOf(p.videoView).getVideoPath());
		play(p, 1300);
		assertEquals("Welcome to the morning class.", caption(p));
	}
}
