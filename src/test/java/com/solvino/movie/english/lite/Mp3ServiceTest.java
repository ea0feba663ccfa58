/*
 * Tests sound-only playback in Mp3Service and media-key handling by RemoteControlReceiver under
 * Robolectric. setUp fills Comm the way the list's sound-only option leaves it: a path, a title
 * and a 30 s start. It also clears any MediaPlayer and any open player. startService creates the
 * service, fires its MediaPlayer's prepared event and runs the looper so playback starts. Later
 * commands reach the same service through the controller's startCommand with a new action intent.
 * Results are read from the MediaPlayer, the foreground notification, the media session callback
 * and the AudioManager shadow.
 */
package com.solvino.movie.english.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Sound-only playback in Mp3Service, and the media keys through RemoteControlReceiver. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Mp3ServiceTest.CheckedPendingIntent.class)
public class Mp3ServiceTest {
	/**
	 * Robolectric's PendingIntent leaves out Android's own check of the flags (a FLAG_IMMUTABLE or
	 * FLAG_MUTABLE is required from target 31 on); this runs the platform's check first.
	 */
	@Implements(PendingIntent.class)
	public static class CheckedPendingIntent extends ShadowPendingIntent {
		@Implementation
		protected static PendingIntent getBroadcast(Context context, int requestCode, Intent intent, int flags) {
			// Runs PendingIntent's own private flag check first, so getBroadcast without
			// FLAG_IMMUTABLE or FLAG_MUTABLE throws here as it would on a device. Robolectric's
			// result is returned after that.
			ReflectionHelpers.callStaticMethod(PendingIntent.class, "checkPendingIntent", ClassParameter.from(int.class, flags),
					ClassParameter.from(Intent.class, intent), ClassParameter.from(Context.class, context), ClassParameter.from(boolean.class, false));
			return ShadowPendingIntent.getBroadcast(context, requestCode, intent, flags);
		}
	}

	/**
	 * The no-caption video, played here as sound only.
	 */
	static final String SOUND = new File(Host.MEDIA, "NoCaption.mp4").getAbsolutePath();
	Application app;
	ServiceController<Mp3Service> controller;

	@Before
	public void setUp() {
		Host.setUp(Host.MEDIA, true);
		app = RuntimeEnvironment.getApplication();
		// Resets the database, the play data, the shared player, the open caption player and the
		// headset state, so no test sees another's.
		Comm.closeDatabase();
		Comm.clearMoviePlayData();
		Comm.mp = null;
		// No caption player is open, so media keys go to the service unless a test starts a
		// player.
		MoviePlayActivity2.m_moviePlayActivity = null;
		RemoteControlReceiver.plug_st_old = 0;
		// as the list's "play sound only" or the player's exit dialog leave Comm
		Comm.mp3Path = SOUND;
		Comm.title = "NoCaption";
		// Playback starts from here, so startService's player reports 30000.
		Comm.lastVideoPos = 30000;
	}

	/** Starts the service as startService does, and plays once the player reports it prepared. */
	MediaPlayer startService() {
		// Start id 1 for the first start. Later commands use id 2.
		controller = Robolectric.buildService(Mp3Service.class, new Intent(app, Mp3Service.class)).create().startCommand(0, 1);
		// The service's own player, read before the prepared event is fired on it.
		MediaPlayer mp = controller.get().mp3p;
		shadowOf(mp).invokePreparedListener(); // the platform's prepared event after prepare()
		// Runs work posted to the main looper before the test reads state.
		ShadowLooper.idleMainLooper();
		return mp;
	}

	void command(String action) {
		// withIntent swaps the controller's intent, so this startCommand delivers the action to
		// the running service.
		controller.withIntent(new Intent(action)).startCommand(0, 2);
		ShadowLooper.idleMainLooper();
	}

	Notification notification() {
		// The notification the service last passed to startForeground.
		return shadowOf(controller.get()).getLastForegroundNotification();
	}

	@Test
	public void playsFromLastPositionWithNotification() {
		MediaPlayer mp = startService();
		// The service shares its player through Comm.mp and sets Comm.videoPath to the sound's
		// path.
		assertSame(Comm.mp, mp);
		assertTrue(mp.isPlaying());
		assertEquals(30000, mp.getCurrentPosition());
		assertEquals(SOUND, Comm.videoPath);

		Notification n = notification();
		assertNotNull(n);
		// The channel id comes from a string resource, and the channel must be registered with
		// NotificationManager.
		String channel = app.getString(R.string.play_channel_id);
		assertEquals(channel, n.getChannelId());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(nm.getNotificationChannel(channel));
		assertSame(n, shadowOf(nm).getNotification(111));
		assertEquals("NoCaption", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// The three actions are previous, play/pause and next. The middle one shows the pause icon
		// while sound plays.
		assertEquals(3, n.actions.length);
		assertEquals(R.drawable.ic_media_pause, n.actions[1].getIcon().getResId());
		for (Notification.Action a : n.actions)
			assertNotNull(a.actionIntent);

		// the session takes the media buttons
		assertTrue(Mp3Service.mMediaSession.isActive());
	}

	@Test
	public void commands() {
		MediaPlayer mp = startService();
		// PLAY_PAUSE pauses the sound and swaps the middle icon to play. The second PLAY_PAUSE
		// resumes.
		command(Mp3Service.PLAY_PAUSE);
		assertFalse(mp.isPlaying());
		assertEquals(R.drawable.ic_media_play, notification().actions[1].getIcon().getResId());
		command(Mp3Service.PLAY_PAUSE);
		assertTrue(mp.isPlaying());
		// REWIND moves 5 s back: 30000 - 5000 = 25000.
		command(Mp3Service.REWIND);
		assertEquals(25000, mp.getCurrentPosition());
		// Pauses, yet after FOWORD (25000 + 5000 = 30000) the player is playing again.
		command(Mp3Service.PLAY_PAUSE);
		command(Mp3Service.FOWORD);
		assertEquals(30000, mp.getCurrentPosition());
		assertTrue(mp.isPlaying());
		// CLOSE stops playback and the service stops itself.
		command(Mp3Service.CLOSE);
		assertFalse(mp.isPlaying());
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
	}

	@Test
	public void endRepeatsOrStopsPerListPlayNext() {
		// With LIST_PLAY_NEXT "1", the end of the sound starts it again from 0 and the service
		// keeps running.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("LIST_PLAY_NEXT", "1").commit();
		MediaPlayer mp = startService();
		shadowOf(mp).invokeCompletionListener();
		ShadowLooper.idleMainLooper();
		assertTrue(mp.isPlaying());
		assertEquals(0, mp.getCurrentPosition());
		assertFalse(shadowOf(controller.get()).isStoppedBySelf());

		// With "0", the end stops playback, removes notification 111 and stops the service.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("LIST_PLAY_NEXT", "0").commit();
		shadowOf(mp).invokeCompletionListener();
		ShadowLooper.idleMainLooper();
		assertFalse(mp.isPlaying());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull(shadowOf(nm).getNotification(111));
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
	}

	/** The notification's buttons reach the service through RemoteControlReceiver. */
	@Test
	public void notificationButtonsDriveTheService() throws Exception {
		MediaPlayer mp = startService();
		notification().actions[2].actionIntent.send(); // next: 5 s on
		ShadowLooper.idleMainLooper();
		assertEquals(35000, mp.getCurrentPosition());
		notification().actions[0].actionIntent.send(); // previous: 5 s back
		ShadowLooper.idleMainLooper();
		assertEquals(30000, mp.getCurrentPosition());
		// Cleared so the next started service is the one the middle button causes.
		shadowOf(app).clearStartedServices();
		// The middle button does not act on the player directly. The receiver starts the service
		// with PLAY_PAUSE, which the test then delivers itself.
		notification().actions[1].actionIntent.send();
		ShadowLooper.idleMainLooper();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(Mp3Service.class.getName(), started.getComponent().getClassName());
		assertEquals(Mp3Service.PLAY_PAUSE, started.getAction());
		controller.withIntent(started).startCommand(0, 2);
		assertFalse(mp.isPlaying());
	}

	static void mediaKey(int keycode) {
		// One press is a down event then an up event, each sent as an ordered ACTION_MEDIA_BUTTON
		// broadcast and followed by a looper run.
		for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
			Intent key = new Intent(Intent.ACTION_MEDIA_BUTTON);
			key.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keycode));
			RuntimeEnvironment.getApplication().sendOrderedBroadcast(key, null);
			ShadowLooper.idleMainLooper();
		}
	}

	@Test
	public void mediaKeysAndUnplugDriveTheOpenPlayer() {
		// Comm is set up for the caption player with an empty sound-only path, so keys act on the
		// open player.
		Comm.mp3Path = "";
		Comm.clearMoviePlayData();
		Comm.listPos = -1;
		Comm.videoPath = new File(Host.MEDIA, "Two Classes.mp4").getAbsolutePath();
		Comm.title = "Two Classes";
		Comm.duration = 120000;
		Comm.lastVideoPos = 0;
		MoviePlayActivity act = Host.startPlayer(MoviePlayActivity.class, new Intent());
		ShadowLooper.idleMainLooper();
		// The started player registers itself as the target of media keys.
		assertSame(act, MoviePlayActivity2.m_moviePlayActivity);
		// The current caption line, the base for next and previous.
		int line = Comm.curTextPos;

		// NEXT moves one caption line on and seeks to that line's time.
		mediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
		assertEquals(line + 1, Comm.curTextPos);
		assertEquals(Comm.timeTextCur.get(line + 1).time, act.videoView.getCurrentPosition());
		mediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
		assertEquals(line, Comm.curTextPos);
		assertTrue(act.videoView.isPlaying());
		mediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertFalse(act.videoView.isPlaying());
		mediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertTrue(act.videoView.isPlaying());

		// The same intent is reused, with its state extra overwritten. Plugging in (1) keeps the
		// video playing; unplugging (0) pauses it.
		Intent plug = new Intent(Intent.ACTION_HEADSET_PLUG);
		app.sendBroadcast(plug.putExtra("state", 1));
		ShadowLooper.idleMainLooper();
		assertTrue(act.videoView.isPlaying());
		app.sendBroadcast(plug.putExtra("state", 0));
		ShadowLooper.idleMainLooper();
		assertFalse(act.videoView.isPlaying());
	}

	@Test
	public void playPauseKeyWithoutPlayerGoesToTheService() {
		// Cleared so the assertion sees only the start this key press causes.
		shadowOf(app).clearStartedServices();
		mediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(Mp3Service.class.getName(), started.getComponent().getClassName());
		assertEquals(Mp3Service.PLAY_PAUSE, started.getAction());
	}

	/** A press (down and up event) is one command; the hook goes to the service as play/pause does. */
	@Test
	public void mediaKeyPressActsOnce() {
		MediaPlayer mp = startService();
		for (int key : new int[] { KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_HEADSETHOOK }) {
			shadowOf(app).clearStartedServices();
			mediaKey(key);
			// Delivers every service start the press caused, so the result shows how many commands
			// one press makes.
			for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;)
				controller.withIntent(i).startCommand(0, 2);
			// PLAY_PAUSE pauses (false), then HEADSETHOOK resumes (true). Each press toggles once,
			// not once for down and again for up.
			assertEquals(key == KeyEvent.KEYCODE_HEADSETHOOK, mp.isPlaying());
		}
		// With no caption player open, NEXT moves the sound 5 s on: 30000 + 5000 = 35000.
		mediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
		assertEquals(35000, mp.getCurrentPosition());
	}

	MediaSessionCompat.Callback session() {
		// The service's private session callback, read by reflection so tests can call onPlay,
		// onPause and onPlayFromMediaId directly.
		return ReflectionHelpers.getField(controller.get(), "mMediaSessionCallback");
	}

	/** Robolectric closes a descriptor by reflection into java.io, which Java 17 refuses. */
	@Implements(AssetFileDescriptor.class)
	public static class UnclosedAfd {
		/**
		 * Does nothing, so the descriptor is left open.
		 */
		@Implementation
		protected void close() {
		}
	}

	@Test
	@Config(shadows = UnclosedAfd.class)
	public void playFromMediaIdWhilePlaying() {
		// Every data source reports 1000 ms, so the resource opened below has media info.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// as a phone's player does, setDataSource past the idle state throws
		shadowOf(startService()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		// the app has no raw resource; a drawable opens the same way
		session().onPlayFromMediaId(String.valueOf(R.drawable.icon_meplayer_212x212), null);
		// The player after the call is still the one shared through Comm.mp, and it has reached
		// PREPARED.
		MediaPlayer mp = controller.get().mp3p;
		assertSame(Comm.mp, mp);
		assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(mp).getState());
	}

	@Test
	public void focusLossPausesSessionPlay() {
		MediaPlayer mp = startService();
		// A session pause then play leaves the sound playing.
		session().onPause();
		session().onPlay();
		assertTrue(mp.isPlaying());
		AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Calls the focus listener from the service's last focus request with a permanent loss,
		// which pauses the sound.
		shadowOf(am).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertFalse(mp.isPlaying());
	}

	@Test
	public void closeReleasesPlayerAndFocus() {
		MediaPlayer mp = startService();
		command(Mp3Service.CLOSE);
		// After CLOSE, destroy leaves the player in END, clears Comm.mp and abandons audio focus.
		controller.destroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
		assertNull(Comm.mp);
		AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		assertNotNull(shadowOf(am).getLastAbandonedAudioFocusListener());
	}
}
