/*
 * Robolectric tests drive the player for videos without subtitles through its buttons, seek bar,
 * menu and back key, then check the video view and the values the player leaves in Comm's static
 * fields. Each test starts from setUp, which points Comm at one media file with a known 180 s
 * length. It then opens the activity through start, which also gives the shadow video that length
 * so the seek bar gets its maximum. A-B repeat and progress run as main-looper callbacks, so tests
 * move the looper's clock forward to let them fire.
 */
package com.solvino.movie.english.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The player for a video without subtitles. */
@RunWith(RobolectricTestRunner.class)
public class NoCaptionPlayerTest {
	/**
	 * Absolute path of the test video; the player uses it as Comm.videoPath and as the key for its
	 * resume point and bookmarks.
	 */
	static final String VIDEO = new File(Host.MEDIA, "NoCaption.mp4").getAbsolutePath();

	@Before
	public void setUp() {
		Host.setUp(Host.MEDIA, true);
		// Comm's fields are static and outlive a test, so each one the player reads is reset here
		// before every test.
		Comm.closeDatabase();
		Comm.mp = null;
		Comm.mp3Path = "";
		// as the caption player leaves Comm when it finds no subtitle file for the video
		Comm.clearMoviePlayData();
		Comm.listPos = -1;
		Comm.videoPath = VIDEO;
		Comm.title = "NoCaption";
		// 180000 ms, the same length start gives the shadow video, so both sources agree.
		Comm.duration = 180000;
		Comm.lastVideoPos = 0;
	}

	MoviePlayNoCaptionActivity start(Class<? extends MoviePlayNoCaptionActivity> cls) {
		// The intent carries nothing; the player reads the video from Comm.
		MoviePlayNoCaptionActivity act = Host.startPlayer(cls, new Intent());
		// the decoded video's length, as the platform's VideoView reports it
		shadowOf(act.videoView).setDuration(180000);
		return act;
	}

	@Test
	public void playPauseSeekSpeedAndAbRepeat() {
		MoviePlayNoCaptionActivity act = start(MoviePlayNoCaptionActivity.class);
		VideoView video = act.videoView;
		assertEquals(VIDEO, shadowOf(video).getVideoPath());
		assertEquals("NoCaption", ((TextView) act.findViewById(R.id.txt_filename)).getText().toString());
		assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, video.getLayoutParams().height);
		assertTrue(video.isPlaying());

		act.findViewById(R.id.btn_play).performClick();
		assertFalse(video.isPlaying());
		act.findViewById(R.id.btn_play).performClick();
		assertTrue(video.isPlaying());

		// Each next press moves 5000 ms, so two presses from 0 reach 10000 and one prev press
		// returns to 5000.
		act.findViewById(R.id.btn_next).performClick();
		act.findViewById(R.id.btn_next).performClick();
		assertEquals(10000, video.getCurrentPosition());
		act.findViewById(R.id.btn_prev).performClick();
		assertEquals(5000, video.getCurrentPosition());

		SeekBar bar = act.progress;
		assertEquals(180000, bar.getMax());
		// Setting the progress alone does not seek; the player seeks when the touch ends, so the
		// listener's onStopTrackingTouch is called by hand.
		bar.setProgress(60000);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		assertEquals(60000, video.getCurrentPosition());
		// The time label is formatted from seconds: 60000 ms is passed as 60.
		assertEquals(Comm.getDuration(60), ((TextView) act.findViewById(R.id.curtime)).getText().toString());

		// Speed moves in steps of 0.1: 1.0 up to 1.1, two slow presses down to 0.9, and one more
		// plus returns it to 1.0 before the A-B part.
		act.findViewById(R.id.speed_plus).performClick();
		assertEquals("x1.1", ((TextView) act.findViewById(R.id.speed_txt)).getText().toString());
		act.findViewById(R.id.speed_slow).performClick();
		act.findViewById(R.id.speed_slow).performClick();
		assertEquals("x0.9", ((TextView) act.findViewById(R.id.speed_txt)).getText().toString());
		act.findViewById(R.id.speed_plus).performClick();

		// A at 01:00, B at 01:10: playback goes back to A when it reaches B
		act.findViewById(R.id.btn_abrpt).performClick();
		act.findViewById(R.id.btn_next).performClick();
		act.findViewById(R.id.btn_next).performClick();
		act.findViewById(R.id.btn_abrpt).performClick();
		assertEquals(60000, Comm.abrpt_a);
		assertEquals(70000, Comm.abrpt_b);
		// Marking B sends playback straight back to A.
		assertEquals(60000, video.getCurrentPosition());
		ShadowLooper.idleMainLooper();
		video.seekTo(70000); // played on to B
		// Eleven seconds of looper time let the repeat callback see the position at B and seek
		// back to A.
		shadowOf(act.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertEquals(60000, video.getCurrentPosition());
		// A third press clears both marks to -1.
		act.findViewById(R.id.btn_abrpt).performClick();
		assertEquals(-1, Comm.abrpt_a);
		assertEquals(-1, Comm.abrpt_b);
	}

	@Test
	public void abResumedNearBLoopsAtB() {
		MoviePlayNoCaptionActivity act = start(MoviePlayNoCaptionActivity.class);
		Comm.abrpt_a = 60000;
		Comm.abrpt_b = 70000;
		act.findViewById(R.id.btn_play).performClick();
		act.videoView.seekTo(69000);
		act.findViewById(R.id.btn_play).performClick(); // resumed 1 s before B
		act.videoView.seekTo(70000); // played on to B
		// Only 2 s pass here, so after resuming 1 s before B the loop check has to notice B within
		// that time.
		shadowOf(act.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(60000, act.videoView.getCurrentPosition());
	}

	@Test
	public void closingStopsProgressAndAbUpdates() {
		Comm.abrpt_a = 60000;
		Comm.abrpt_b = 70000;
		ActivityController<MoviePlayNoCaptionActivity> c = Robolectric.buildActivity(MoviePlayNoCaptionActivity.class).setup();
		MoviePlayNoCaptionActivity act = c.get();
		// The shadow video view never reports preparation itself, so its listener is called with a
		// fresh MediaPlayer; with A and B already set, this posts the repeat callback.
		shadowOf(act.videoView).getOnPreparedListener().onPrepared(new MediaPlayer());
		assertTrue(act.mHandler.hasCallbacks(act.abRepeatRunnable));
		// After pause, stop and destroy, neither the progress nor the repeat callback may still be
		// queued on the handler.
		c.pause().stop().destroy();
		assertFalse(act.mHandler.hasCallbacks(act.mProgressRunnable));
		assertFalse(act.mHandler.hasCallbacks(act.abRepeatRunnable));
	}

	@Test
	public void abMarkedBackwardsSwapsAndSameSpotIsDiscarded() {
		MoviePlayNoCaptionActivity act = start(MoviePlayNoCaptionActivity.class);
		// A is marked at 30000; a second press at the same spot keeps A and leaves B unset.
		act.videoView.seekTo(30000);
		act.findViewById(R.id.btn_abrpt).performClick();
		act.findViewById(R.id.btn_abrpt).performClick();
		assertEquals(30000, Comm.abrpt_a);
		assertEquals(-1, Comm.abrpt_b);
		// Prev moves to 25000, before A, so the next mark is swapped in: A becomes 25000 and B
		// 30000.
		act.findViewById(R.id.btn_prev).performClick();
		act.findViewById(R.id.btn_abrpt).performClick();
		assertEquals(25000, Comm.abrpt_a);
		assertEquals(30000, Comm.abrpt_b);
	}

	@Test
	public void menuBookmarkAndDictionary() {
		BookmarkItem mark = new BookmarkItem();
		mark.movie_file = VIDEO;
		mark.mark_point = 42000;
		mark.example = "";
		Comm.openDatabase(RuntimeEnvironment.getApplication());
		// A bookmark at 42000 is stored before the player starts, so the dialog's list has it as
		// row 0.
		Comm.addBookmark(mark);
		MoviePlayNoCaptionActivity act = start(MoviePlayNoCaptionActivity.class);
		act.videoView.seekTo(15000);

		assertTrue(shadowOf(act).clickMenuItem(R.id.bookmark));
		BookmarkAddDialog dlg = (BookmarkAddDialog) ShadowDialog.getLatestDialog();
		assertTrue(dlg.isShowing());
		// The dialog's new bookmark takes the current position, 15000, and the video's path.
		assertEquals(15000, dlg.bookmark.mark_point);
		assertEquals(VIDEO, dlg.bookmark.movie_file);
		// tapping a stored bookmark of this video plays from it
		ListView list = (ListView) dlg.findViewById(R.id.list);
		shadowOf(list).performItemClick(0);
		ShadowLooper.idleMainLooper();
		assertEquals(42000, act.videoView.getCurrentPosition());
		assertTrue(act.videoView.isPlaying());

		assertTrue(shadowOf(act).clickMenuItem(R.id.dictionary));
		assertEquals(DictHistoryActivity.class.getName(),
				shadowOf(act).getNextStartedActivity().getComponent().getClassName());
	}

	static void back(MoviePlayNoCaptionActivity act) {
		// A down and an up event are both sent, as a real back press delivers them.
		act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void backClosesOrAsksAndHandsOverToSound() {
		MoviePlayNoCaptionActivity act = start(MoviePlayNoCaptionActivity.class);
		// With the default preferences, back closes the player at once.
		back(act);
		assertTrue(act.isFinishing());

		// commit writes synchronously, so the next player already reads the changed setting.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("STOP_NO_DIALOG", false).commit();
		act = start(MoviePlayNoCaptionActivity.class);
		act.videoView.seekTo(33000);
		back(act);
		assertFalse(act.isFinishing());
		assertFalse(act.videoView.isPlaying());
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		// The neutral button finishes the player, hands the video to Mp3Service through
		// Comm.mp3Path and saves the position, 33000, under the video's path.
		alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(act.isFinishing());
		assertEquals(VIDEO, Comm.mp3Path);
		assertEquals(33000, act.getSharedPreferences("MOVIE_ENGLISH", 0).getInt(VIDEO, 0));
		assertEquals(Mp3Service.class.getName(),
				shadowOf(act).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void landscapeSubclassUsesLandscapeLayout() {
		MoviePlayNoCaptionActivity act = start(MoviePlayNoCaptionLandscapeActivity.class);
		// The landscape subclass fills the height, where the portrait player wraps its content.
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, act.videoView.getLayoutParams().height);
		assertTrue(act.videoView.isPlaying());
	}
}
