/*
 * Plays one video in a VideoView with no caption track, reading and writing the resume position
 * through the shared Comm state and the "MOVIE_ENGLISH" preferences file. onCreate wires every
 * control: seek bar, 5 s skip buttons, play/pause, A-B repeat, playback-speed steps on API 23+, a
 * lock overlay, and a completion handler that stops, repeats or opens the next list entry. Three
 * Runnables on one Handler drive the screen: mProgressRunnable ticks the seek bar each second,
 * pannelRunnable hides the panels, and abRepeatRunnable jumps back to point A. onTouch handles
 * drags and tap zones on the video, while onTouchEvent handles pinch zoom and, when enabled, swipe
 * volume and brightness. onStart takes over from background Mp3Service playback, and onPause saves
 * the position once it passes 5 s.
 */
package com.solvino.movie.english.lite;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.VideoView;

/**
 * The activity is itself the video view's touch listener (set near the end of onCreate), so
 * onTouch below receives the video's events.
 */
public class MoviePlayNoCaptionActivity extends MeSoftBaseActivity implements View.OnTouchListener {
    VideoView videoView;
    SeekBar progress;
	Intent fromIntent;
	View layoutControl, infoLayout, layoutVideoCtrl;
	GestureDetector mGesture;
	/**
	 * Time in ms of the last left-zone tap; a second left tap within 2 s of it seeks back 10 s
	 * instead of 5 s.
	 */
	long curTime = 0;
	/**
	 * Set once a swipe has changed volume or brightness and cleared only by a single tap; while
	 * false, onScroll ignores the first scroll event of a gesture.
	 */
	boolean changeingVolume = false;
    ImageButton btn_stop;
    /**
     * Reloaded from the USE_GESTURE preference in every onResume; gates the swipe handling in
     * onTouchEvent.
     */
    boolean use_gesture = false;
    AudioManager audioMgr;
	Handler mHandler = new Handler();
	/**
	 * Dialog id passed to showDialog and matched in onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_KEY_BACK = 4;
	/**
	 * Whether the user wants playback running, as opposed to what the player is doing now;
	 * onPrepared checks it before auto-starting and onStart checks it before scheduling the panel
	 * hide.
	 */
	private boolean isVideoPlaying = true;
    ImageView btnLock;
    /**
     * The MediaPlayer handed to onPrepared; it stays null until preparation finishes, which is why
     * the speed buttons test it before use.
     */
    MediaPlayer videoViewMp;
    /**
     * Playback rate; the buttons step it by 0.1, raising it only while below 2 and lowering it
     * only while above 0.5. A-B delays divide media milliseconds by it to get wall-clock
     * milliseconds.
     */
    private float speed = 1.0f;
    private TextView tvSpeed;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature must be requested before setContentView adds content, so this has to
		// stay ahead of the layout inflation below.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Makes the hardware volume keys adjust the music stream, the same stream the swipe
		// gesture changes.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        mGesture = new GestureDetector(this, mGestureListener);
        audioMgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Only this exact class gets the portrait no-caption layout; any subclass running this
        // onCreate gets the landscape layout instead.
        if (getClass().getSimpleName().equals("MoviePlayNoCaptionActivity")) {
            setContentView(R.layout.movieplay_nocaption);
        } else {
            setContentView(R.layout.movieplay_nocaption_land_new);
        }
        ((TextView)findViewById(R.id.txt_filename)).setText(Comm.title);

		fromIntent = getIntent();
        // Carries the speed across the restart done by btn_fullmovie; 1.0 when the extra is
        // absent.
        speed = fromIntent.getFloatExtra("speed", 1.0f);

		// A position of zero or less means none was carried over in memory, so it is looked up
		// from preferences, where the key is the video path itself and the default is 0. This
		// happens only when PLAY_CONTINUE is on, which is the default.
		if (Comm.lastVideoPos <= 0) {
			// 1. video position
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MoviePlayNoCaptionActivity.this);
			boolean isContinue = prefs.getBoolean("PLAY_CONTINUE", true);
			SharedPreferences sp = this.getSharedPreferences("MOVIE_ENGLISH", 0);
			if (isContinue) {
				Comm.lastVideoPos = sp.getInt(Comm.videoPath, 0);
			}

			// 2. last movie played
			Editor editor = sp.edit();
			// Records this path as the last played movie; this write happens only on the branch
			// where no in-memory position existed.
			editor.putString("LAST_PLAYED", Comm.videoPath);
			editor.commit();
		}

		Comm.loadDictHistory(this);

		this.videoView = (VideoView)this.findViewById(R.id.video);

		// A URI in the launching intent takes priority over Comm.videoPath; with neither the
		// activity finishes, and the return skips the rest of setup.
		if (fromIntent != null && fromIntent.getData() != null) {
            videoView.setVideoURI(fromIntent.getData());
            DLog.d("getData=" + fromIntent.getData());
        } else if (Comm.videoPath == null) {
			finish();
			return;
		} else {
            videoView.setVideoPath(Comm.videoPath);
        }

		videoView.setOnPreparedListener(new OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
                // Hides the loading indicator once the media is ready.
                findViewById(R.id.progress_02).setVisibility(View.GONE);
                // Seeks to the restored position before any start, so playback resumes where it
                // was left.
                videoView.seekTo(Comm.lastVideoPos);
                videoViewMp = mp;
                // PlaybackParams exists only from API 23, the same bound that shows or hides the
                // speed controls.
                if (Build.VERSION.SDK_INT >= 23) {
                    videoViewMp.setPlaybackParams(new PlaybackParams().setSpeed(speed));
                }

				// Auto-starts only if the user has not paused; videoStart also arms A-B repeat
				// when both points are set.
				if (isVideoPlaying) {
					videoStart();
				}
			}
		});

		infoLayout = findViewById(R.id.info_layout);
		// Fills the info panel with the current date and time formatted for the device locale.
		String ss = DateUtils.formatDateTime(getBaseContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE).toString();
		((TextView)findViewById(R.id.txt_time)).setText(ss);
		// Tapping the lock overlay does nothing beyond flashing the info panel for 3 s; the early
		// return ignores taps while the panel is already up, so no extra hide is queued.
		final View lockScreen = findViewById(R.id.lock_screen);
		lockScreen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (infoLayout.isShown()) {
					return;
				}
				String ss = DateUtils.formatDateTime(getBaseContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE).toString();
				((TextView)findViewById(R.id.txt_time)).setText(ss);
				infoLayout.setVisibility(View.VISIBLE);
				mHandler.postDelayed(pannelRunnable, 3000);
			}
		});

		// Toggles the lock. Unlocking hides the overlay. Locking forces playback on, shows the
		// overlay and hides the video controls. Both paths schedule the panel hide after 2.5 s.
		btnLock = (ImageView) findViewById(R.id.lock);
		btnLock.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (lockScreen.getVisibility() == View.VISIBLE) {
					lockScreen.setVisibility(View.GONE);
					btnLock.setImageResource(R.drawable.btn_video_lock_off);
				} else {
					// This calls videoView.start directly rather than videoStart, so A-B repeat is
					// not re-armed on this path.
					if (!videoView.isPlaying()) {
						videoView.start();
						isVideoPlaying = true;
					}
					lockScreen.setVisibility(View.VISIBLE);
					btnLock.setImageResource(R.drawable.btn_video_lock_on);
					layoutVideoCtrl.setVisibility(View.INVISIBLE);
					hideSystemUI();
				}
				mHandler.postDelayed(pannelRunnable, 2500);
			}
		});

        // In landscape the control bar starts hidden; pannelRunnable likewise hides it only in
        // landscape.
        layoutControl = findViewById(R.id.control);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutControl.setVisibility(View.GONE);
        }

        // Any touch on the control bar restarts the 3 s auto-hide countdown; returning true
        // consumes the event.
        layoutControl.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                mHandler.removeCallbacks(pannelRunnable);
                mHandler.postDelayed(pannelRunnable, 3000);
                return true;
            }
        });
        layoutVideoCtrl = findViewById(R.id.video_ctrl);
		layoutVideoCtrl.setVisibility(View.INVISIBLE);
        hideSystemUI();

        videoView.setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer arg0) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MoviePlayNoCaptionActivity.this);
                // The preference is stored as a string, so it is parsed here; when the key is
                // missing the default "0" means stop.
                int nextType = Integer.parseInt(prefs.getString("LIST_PLAY_NEXT", "0"));
                // nextType : 0: stop,  1: repeat, 2: next file
                if (nextType == 1) {
                    // Repeat restarts from 0 without finishing the activity, and the early return
                    // skips the list handling below.
                    videoView.seekTo(0);
                    videoView.start();
                    Comm.curTextPos = 0;
                    return;
                } else {
                    Comm.curTextPos = -1;
                }

                // The activity is finished before it decides whether to open another one, so stop
                // mode and the list-boundary returns below all end playback.
                onStop();
                videoView.stopPlayback();
                MoviePlayNoCaptionActivity.this.finish();

                // A negative listPos means playback did not come from the list; listPos at the
                // last index has no successor. Example: with 5 movies, listPos 4 returns here,
                // while listPos 3 advances to index 4.
                if (Comm.listPos < 0) return;
                if (Comm.listPos >= MovieListActivity.moviesList.size() - 1) return;
                if (nextType == 2) {
                    // Resets Comm's per-movie data, then points Comm at the next list entry so the
                    // activity launched below plays it.
                    Comm.clearMoviePlayData();
                    Comm.listPos++;
                    MovieInfo movieInfo = MovieListActivity.moviesList.get(Comm.listPos);
                    Comm.videoPath = movieInfo.data;
                    Comm.title = movieInfo.title;
                    Comm.media_type = "";
                    Comm.duration = movieInfo.duration;
                    MovieListActivity.lastPlayed = Comm.videoPath;
                } else {
                    return;
                }

                // The next file opens in MoviePlayActivity in portrait and in
                // MoviePlayLandscapeActivity otherwise, not in this class; the original launch URI
                // is forwarded as well.
                Intent intent = null;
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    intent = new Intent(MoviePlayNoCaptionActivity.this, MoviePlayActivity.class);
                    if (fromIntent != null) {
                        intent.setData(fromIntent.getData());
                    }
                } else {
                    intent = new Intent(MoviePlayNoCaptionActivity.this, MoviePlayLandscapeActivity.class);
                    if (fromIntent != null) {
                        intent.setData(fromIntent.getData());
                    }
                }
                startActivity(intent);
            }
        });

        if (Build.VERSION.SDK_INT >= 23) {
            findViewById(R.id.speed_ctrl).setVisibility(View.VISIBLE);
            tvSpeed = (TextView) findViewById(R.id.speed_txt);
            // Shows one decimal place, e.g. 1.0 becomes "x1.0".
            tvSpeed.setText("x" + String.format("%.1f", speed));

            findViewById(R.id.speed_txt).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the speed label shows or hides the plus and minus buttons together,
                    // keyed on the plus button's visibility.
                    if (findViewById(R.id.speed_plus).getVisibility() == View.VISIBLE) {
                        findViewById(R.id.speed_plus).setVisibility(View.GONE);
                        findViewById(R.id.speed_slow).setVisibility(View.GONE);
                    } else {
                        findViewById(R.id.speed_plus).setVisibility(View.VISIBLE);
                        findViewById(R.id.speed_slow).setVisibility(View.VISIBLE);
                    }
                }
            });

            findViewById(R.id.speed_plus).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (speed < 2f) {
                        speed += 0.1f;
                    }
                    tvSpeed.setText("x" + String.format("%.1f", speed));
                    if (videoViewMp != null) {
                        videoViewMp.setPlaybackParams(new PlaybackParams().setSpeed(speed));
                    }
                    // A pending A-B check was timed at the old rate, so with B set it is cancelled
                    // and re-run after 100 ms; abRepeatRunnable then recomputes its delay from the
                    // remaining margin at the new speed.
                    if (Comm.abrpt_b > 0) {
                        mHandler.removeCallbacks(abRepeatRunnable);
                        mHandler.postDelayed(abRepeatRunnable, 100);
                    }
                }
            });
            findViewById(R.id.speed_slow).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (speed > 0.5f) {
                        speed -= 0.1f;
                    }
                    tvSpeed.setText("x" + String.format("%.1f", speed));
                    if (videoViewMp != null) {
                        videoViewMp.setPlaybackParams(new PlaybackParams().setSpeed(speed));
                    }
                }
            });
        } else {
            findViewById(R.id.speed_ctrl).setVisibility(View.GONE);
        }

        videoView.setOnTouchListener(this);

        // Progress and max are in milliseconds; max is set in onStart and startStop.
        progress = (SeekBar)findViewById(R.id.progress);
        progress.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar arg0) {
                // Releasing the thumb seeks to its position in ms, resumes playback, restarts the
                // one-second ticker and restarts the 3 s hide countdown.
                mHandler.removeCallbacks(pannelRunnable);
                mHandler.postDelayed(pannelRunnable, 3000);
                mHandler.postDelayed(mProgressRunnable, 1000);
                videoView.seekTo(arg0.getProgress());
                videoStart();
                isVideoPlaying = true;
                layoutVideoCtrl.setVisibility(View.GONE);
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
                // The ticker stops while dragging so it cannot move the thumb out from under the
                // finger.
                mHandler.removeCallbacks(pannelRunnable);
                mHandler.removeCallbacks(mProgressRunnable);
            }

            @Override
            public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
                ((TextView)findViewById(R.id.curtime)).setText(Comm.getDuration(arg1 / 1000));
            }
        });

        findViewById(R.id.btn_prev).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skips back 5 s from the current position and resumes playback, re-arming A-B
                // repeat if it is set.
                videoView.seekTo(videoView.getCurrentPosition() - 5000);
                videoStart();
                isVideoPlaying = true;
            }
        });

        findViewById(R.id.btn_play).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startStop();
            }
        });

        findViewById(R.id.btn_next).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                videoView.seekTo(videoView.getCurrentPosition() + 5000);
                videoStart();
                isVideoPlaying = true;
            }
        });

        // The icon mirrors the A-B state kept in Comm: no points, A only, or both. A point is
        // unset while its value is negative.
        final ImageView btn_abrpt = (ImageView)findViewById(R.id.btn_abrpt);
        if (Comm.abrpt_a < 0) {
            btn_abrpt.setImageResource(R.drawable.abrpt_0);
        } else if (Comm.abrpt_b < 0) {
            btn_abrpt.setImageResource(R.drawable.abrpt_a);
        } else {
            btn_abrpt.setImageResource(R.drawable.abrpt_b);
        }
        btn_abrpt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click advances a three-state cycle: the first sets A, the second sets B,
                // and the third clears both and cancels the loop.
                if (Comm.abrpt_a < 0) {
                    Comm.abrpt_a = videoView.getCurrentPosition();
                    btn_abrpt.setImageResource(R.drawable.abrpt_a);
                } else if (Comm.abrpt_b < 0) {
                    Comm.abrpt_b = videoView.getCurrentPosition();
                    // A point B equal to A would give a zero-length loop, so B is dropped and the
                    // state stays at A-only.
                    if (Comm.abrpt_a == Comm.abrpt_b) {
                        Comm.abrpt_b = -1;
                        return;
                    }
                    // A point B earlier than A is swapped so that A < B. Example: A=30000 and a
                    // click at 12000 give A=12000 and B=30000.
                    if (Comm.abrpt_a > Comm.abrpt_b) {
                        Comm.abrpt_b = Comm.abrpt_a;
                        Comm.abrpt_a = videoView.getCurrentPosition();
                    }
                    btn_abrpt.setImageResource(R.drawable.abrpt_b);

                    // Jumps to A and schedules the first check; every later check reschedules
                    // itself inside abRepeatRunnable.
                    videoView.seekTo(Comm.abrpt_a);
                    mHandler.postDelayed(abRepeatRunnable, (long)((videoView.getCurrentPosition() - Comm.abrpt_a) / speed));
                } else {
                    Comm.abrpt_a = -1;
                    Comm.abrpt_b = -1;
                    btn_abrpt.setImageResource(R.drawable.abrpt_0);
                    mHandler.removeCallbacks(abRepeatRunnable);
                }
            }
        });

        // Reopens this same class, finishing the current one first, and passes along the current
        // speed and the launch URI.
        findViewById(R.id.btn_fullmovie).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                videoView.pause();
                finish();
                Intent intent = new Intent(MoviePlayNoCaptionActivity.this, MoviePlayNoCaptionActivity.class);
                intent.putExtra("speed", speed);
                if (fromIntent != null) {
                    intent.setData(fromIntent.getData());
                }
                startActivity(intent);
            }
        });

        // Created last; onTouchEvent feeds it every event so pinch zoom works whether or not
        // gestures are enabled.
        mScaleGestureDetector = new ScaleGestureDetector(this, new ScaleListener());
    }

    /**
     * Cumulative zoom applied to the video view, kept between 1 and 8.
     */
    private float mScaleFactor = 1.f;
    private ScaleGestureDetector mScaleGestureDetector;

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Multiplies in each incremental factor, then clamps. Example: 6.0 * 1.5 = 9.0 is
            // clamped to 8.0, and 1.2 * 0.5 = 0.6 is clamped to 1.0.
            mScaleFactor *= detector.getScaleFactor();
            // Don't let the object get too small or too large.
            mScaleFactor = Math.max(1.0f, Math.min(mScaleFactor, 8.0f));
            videoView.setScaleX(mScaleFactor);
            videoView.setScaleY(mScaleFactor);

            return true;
        }
    }

    /**
     * Empty here; called wherever the controls are hidden, so a subclass can override it.
     */
    public void hideSystemUI() {
    }

    public void showSystemUI() {
    }

    /**
     * Reposts itself every second to sync the seek bar and time label; the chain stops only on
     * removeCallbacks in onStartTrackingTouch or on the clear in onDestroy.
     */
    Runnable mProgressRunnable = new Runnable() {
        @Override
        public void run() {
            progress.setProgress(videoView.getCurrentPosition());
            mHandler.postDelayed(this, 1000);
            ((TextView)findViewById(R.id.curtime)).setText(Comm.getDuration(videoView.getCurrentPosition() / 1000));
        }
    };

    /**
     * Hides the info panel and the video controls. The control bar is hidden only in landscape,
     * and ctrl1 only when the video view is taller than it is wide.
     */
    Runnable pannelRunnable = new Runnable() {
        @Override
        public void run() {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                layoutControl.setVisibility(View.GONE);
            }
            infoLayout.setVisibility(View.GONE);
            layoutVideoCtrl.setVisibility(View.GONE);
            if (videoView.getWidth() < videoView.getHeight()) {
                findViewById(R.id.ctrl1).setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * The margin is B minus the current position in media ms. Above 100 ms it waits margin/speed;
     * otherwise it jumps to A and waits the full span/speed. Example: A=10000, B=16000, speed 1.5
     * at 15000 gives a wait of 667 ms; at 15950 it seeks to 10000 and waits 4000 ms.
     */
    Runnable abRepeatRunnable = new Runnable() {
        @Override
        public void run() {
            int margin = Comm.abrpt_b - videoView.getCurrentPosition();
            if (margin > 100) {
                mHandler.postDelayed(abRepeatRunnable, (long)(margin / speed));
            } else {
                videoView.seekTo(Comm.abrpt_a);
                if (Comm.abrpt_b - Comm.abrpt_a > 0) {
                    mHandler.postDelayed(abRepeatRunnable, (long)((Comm.abrpt_b - Comm.abrpt_a) / speed));
                }
            }
        }
    };

    /**
     * Toggles playback. Pausing cancels the A-B loop and the auto-hide, then shows every panel
     * with the current time, position and duration, so the panels stay up while paused.
     */
    public void startStop() {
        if (!videoView.isPlaying()) {
            videoStart();
            isVideoPlaying = true;
        } else {
            videoView.pause();
            mHandler.removeCallbacks(abRepeatRunnable);
            isVideoPlaying = false;

            String ss = DateUtils.formatDateTime(getBaseContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE)
                    .toString();
            ((TextView)findViewById(R.id.txt_time)).setText(ss);
            ((TextView)findViewById(R.id.curtime)).setText(Comm.getDuration(videoView.getCurrentPosition() / 1000));
            ((TextView)findViewById(R.id.duration)).setText(Comm.getDuration(videoView.getDuration() / 1000));
            layoutControl.setVisibility(View.VISIBLE);
            progress.setMax(videoView.getDuration());
            progress.setProgress(videoView.getCurrentPosition());
            mHandler.postDelayed(mProgressRunnable, 1000);
            infoLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.ctrl1).setVisibility(View.VISIBLE);
            layoutVideoCtrl.setVisibility(View.VISIBLE);
            mHandler.removeCallbacks(pannelRunnable);
        }
    }

    /**
     * Common start path: it cancels any pending loop check and hide, then posts the hide
     * immediately so the controls vanish as playback begins.
     */
    public void videoStart() {
        mHandler.removeCallbacks(abRepeatRunnable);
        mHandler.removeCallbacks(pannelRunnable);
        mHandler.post(pannelRunnable);

        // A positive B means both points are set, since B is only assigned after A. A position
        // outside [A, B) jumps to A. Example: A=10000, B=16000 at 20000 seeks to 10000.
        if (Comm.abrpt_b > 0) {
            if (videoView.getCurrentPosition() < Comm.abrpt_a || Comm.abrpt_b <= videoView.getCurrentPosition()) {
                videoView.seekTo(Comm.abrpt_a);
            }
            // The first check comes when B is due from the current position, in wall-clock time.
            // Later runs of abRepeatRunnable size themselves from the remaining margin.
            mHandler.postDelayed(abRepeatRunnable, (long)((Comm.abrpt_b - videoView.getCurrentPosition()) / speed));
        }

        videoView.start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // The headset button toggles play and pause, the same as the middle tap zone.
            case KeyEvent.KEYCODE_HEADSETHOOK:
                startStop();
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // STOP_NO_DIALOG defaults to true, giving the normal back behaviour; otherwise the
                // exit dialog appears and the key is reported as unhandled.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MoviePlayNoCaptionActivity.this);
                if (prefs.getBoolean("STOP_NO_DIALOG", true)) {
                    return super.onKeyUp(keyCode, event);
                } else {
                    showDialog(DIALOG_KEY_BACK);
                    return false;
                }

            default:
                return super.onKeyUp(keyCode, event);
        }
    }

	@Override
	protected void onPause() {
		// Saves only beyond 5 s, so an exit in the first 5 s keeps the previously saved position
		// for this path.
		if (videoView.getCurrentPosition() > 5000) {
			Comm.lastVideoPos = videoView.getCurrentPosition();
			SharedPreferences sp = this.getSharedPreferences("MOVIE_ENGLISH", 0);
			Editor editor = sp.edit();
			editor.putInt(Comm.videoPath, Comm.lastVideoPos);
			editor.commit();
		}
		super.onPause();
	}
	
	@Override
	protected void onStart() {
		// When the background player is playing this same file, its position becomes the resume
		// point. The player is then stopped and released, notification 111 is cancelled and
		// Mp3Service is stopped, so the two never play at once.
		if(Comm.mp != null && Comm.mp.isPlaying()) {
            if (Comm.mp3Path.equals(Comm.videoPath)) {
                Comm.lastVideoPos = Comm.mp.getCurrentPosition();
            }
            Comm.mp.stop();
            Comm.mp.release();
        }
        Comm.mp = null;
	    Comm.mp3Path = "";
	    NotificationManager nm = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
	    nm.cancel(111);
		stopService(new Intent(this, Mp3Service.class));

		((TextView)findViewById(R.id.curtime)).setText(Comm.getDuration(videoView.getCurrentPosition() / 1000));
		((TextView)findViewById(R.id.duration)).setText(Comm.getDuration(Comm.duration / 1000));
		layoutControl.setVisibility(View.VISIBLE);
		// Max comes from the stored Comm.duration rather than the player, which may not be
		// prepared yet.
		progress.setMax(Comm.duration);
		progress.setProgress(videoView.getCurrentPosition());
		mHandler.postDelayed(mProgressRunnable, 1000);
		Animation ani = AnimationUtils.loadAnimation(this, R.anim.slide_in_up);
		ani.setDuration(200);
		layoutControl.startAnimation(ani);

		// Panels auto-hide after 5 s only when playback is wanted; when paused they stay visible.
		if (isVideoPlaying) {
			mHandler.postDelayed(pannelRunnable, 5000);
		}
		
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		try {
			// Call state drives the lock overlay; if registering throws SecurityException, call
			// tracking is skipped and playback goes on.
			telephonyManager.listen(myPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		} catch (SecurityException e) {
		}
		
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears every pending Runnable so none touches the views after destruction, then
		// unregisters the call listener.
		mHandler.removeCallbacksAndMessages(null);

		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		try {
			telephonyManager.listen(myPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		} catch (Exception e) {
		}
	}

	MyPhoneStateListener myPhoneStateListener = new MyPhoneStateListener();

	private class MyPhoneStateListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			DLog.d("onCallStateChanged ;" + state + "," + incomingNumber);
			switch (state) {
			// Idle hides the overlay, while ringing or an active call shows it.
			case TelephonyManager.CALL_STATE_IDLE:
				findViewById(R.id.lock_screen).setVisibility(View.GONE);
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
			case TelephonyManager.CALL_STATE_RINGING:
                findViewById(R.id.lock_screen).setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Records the position when the menu opens, so screens launched from it can resume there.
		Comm.lastVideoPos = videoView.getCurrentPosition();
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_play_nocaption, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Comm.lastVideoPos = videoView.getCurrentPosition();
		switch (item.getItemId()) {
		case R.id.config:
			startActivity(new Intent(this, ConfigActivity.class));
			return true;

        case R.id.bookmark:
            // Creates a bookmark at the current position with an empty example. On dismissal a
            // non-negative pos seeks there and resumes playback; a negative pos leaves playback as
            // it is.
            BookmarkAddDialog dlg = new BookmarkAddDialog(this);
            BookmarkItem bookmark = new BookmarkItem();
            bookmark.mark_point = videoView.getCurrentPosition();
            bookmark.example = "";
            bookmark.movie_file = Comm.videoPath;

            dlg.bookmark = bookmark;
            dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    BookmarkAddDialog dlg = (BookmarkAddDialog)dialog;
                    if (dlg.pos < 0) {
                        return;
                    }
                    videoView.seekTo((int)dlg.pos);
                    videoView.start();
                    layoutVideoCtrl.setVisibility(View.INVISIBLE);
                    hideSystemUI();
                }
            });
            dlg.show();
			return true;

		case R.id.dictionary:
			startActivity(new Intent(this, DictHistoryActivity.class));
			return true;

		default:
			return false;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Every dialog pauses playback and records the position first.
		videoView.pause();
		Comm.lastVideoPos = videoView.getCurrentPosition();

		switch (id) {
		case DIALOG_KEY_BACK:
			removeDialog(DIALOG_KEY_BACK);
			break;
		}

		super.onPrepareDialog(id, dialog);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_KEY_BACK:
			// OK finishes the activity. "Play sound" saves the position, finishes, and starts
			// Mp3Service on the same path as background audio. Cancel only closes the dialog.
			return new AlertDialog.Builder(this).setTitle(R.string.want_to_exit).setMessage(R.string.click_soundplay_btn)
					.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							MoviePlayNoCaptionActivity.this.finish();
						}
					})
					.setNeutralButton(R.string.play_sound, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							Comm.lastVideoPos = videoView.getCurrentPosition();
							SharedPreferences sp = MoviePlayNoCaptionActivity.this.getSharedPreferences("MOVIE_ENGLISH", 0);
							Editor editor = sp.edit();
							editor.putInt(Comm.videoPath, Comm.lastVideoPos);
							editor.commit();

							MoviePlayNoCaptionActivity.this.finish();
							// Setting mp3Path to this video lets a later onStart match it and take
							// over the audio position.
							Comm.mp3Path = Comm.videoPath;
							Intent intent = new Intent(MoviePlayNoCaptionActivity.this, Mp3Service.class);
							MoviePlayNoCaptionActivity.this.startService(intent);
						}
					})
					.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).create();
		}
		return null;
	}

	@Override
	protected void onResume() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MoviePlayNoCaptionActivity.this);
        // Rereading on every resume makes a change made in ConfigActivity take effect on return.
        use_gesture = prefs.getBoolean("USE_GESTURE", false);

		super.onResume();
	}

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        DLog.d("onTouchEvent action=" + event.getAction());
        // The scale detector always sees the event; the scroll gestures run only when enabled, and
        // the method always returns true.
        mScaleGestureDetector.onTouchEvent(event);
        if (use_gesture) {
            mGesture.onTouchEvent(event);
            // The volume or brightness label shows only while the finger is down.
            if (event.getAction() == MotionEvent.ACTION_UP) findViewById(R.id.volume).setVisibility(View.GONE);
        }
        return true;
    }

	/**
	 * dX and dY are the offset from the finger's raw position to the view's origin at touch-down,
	 * so a drag keeps that offset. initX and initY hold the raw down point for the movement
	 * threshold.
	 */
	float dX, dY;
    int initX;
    int initY;
    /**
     * Set when a second finger lands; the listener then returns false for the rest of the gesture,
     * so there is neither a drag nor a tap action.
     */
    boolean point2touch = false;
    boolean isViewMoved = false;
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Log.d("abc", "onTouch action=" + event.getAction());

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                DLog.d("aaa v.getX=" + v.getX() + ", v.getY=" + v.getY() + ", eventX=" + event.getX() + ", eventRowX=" + event.getRawY());
                dX = v.getX() - event.getRawX();
                dY = v.getY() - event.getRawY();
                initX = (int) event.getRawX();
                initY = (int) event.getRawY();
                break;

            case MotionEvent.ACTION_POINTER_2_DOWN:
                point2touch = true;
                return false;

            case MotionEvent.ACTION_MOVE:
                DLog.d("aaa dX=" + dX + ", dY=" + dY + ", X=" + event.getX() + ", Y=" + event.getY() + ", rowX=" + event.getRawX() + ", rowY=" + event.getRawY());
                if (point2touch) {
                    return false;
                }
                // Moves the view with no animation duration, so it follows the finger immediately.
                v.animate()
                        .x(event.getRawX() + dX)
                        .y(event.getRawY() + dY)
                        .setDuration(0)
                        .start();
                // Over 50 px of combined horizontal and vertical movement counts as a drag, so the
                // release is not treated as a tap. Example: 30 px right and 25 px down give 55,
                // which is a drag.
                if (Math.abs(Math.abs((int) event.getRawX() - initX) + Math.abs((int) event.getRawY() - initY)) > 50) {
                    isViewMoved = true;
                }
                break;

            case MotionEvent.ACTION_UP:
                DLog.d("aaa UP X=" + event.getX() + ", moved=" + isViewMoved + ", getWidth=" + videoView.getWidth());
                // Clears both flags for the next gesture and skips every tap action.
                if (point2touch || isViewMoved) {
                    point2touch = false;
                    isViewMoved = false;
                    return false;
                }

                // left third seeks back, right third seeks forward, the middle toggles playback
                if (event.getRawX() < videoView.getWidth() / 3) {
                    // The zones compare raw screen X with the view's width. Left: a tap within 2 s
                    // of the previous left tap jumps 10 s back, otherwise 5 s.
                    int oldPos = videoView.getCurrentPosition();

                    if (System.currentTimeMillis() - curTime < 2000) {
                        videoView.seekTo(oldPos - 10000);
                    } else {
                        videoView.seekTo(oldPos - 5000);
                    }
                    videoStart();
                    isVideoPlaying = true;
                    curTime = System.currentTimeMillis();
                } else if (event.getRawX() > videoView.getWidth() * 2 / 3) {
                    videoView.seekTo(
                            videoView.getCurrentPosition() + 5000);
                    videoStart();
                    isVideoPlaying = true;
                } else {
                    // In the middle zone, the top third toggles without showing the panels, while
                    // the lower part uses startStop, which shows them on pause.
                    if (event.getY() < videoView.getHeight() * 1 / 3) {
                        if (!videoView.isPlaying()) {
                            videoStart();
                            isVideoPlaying = true;
                        } else {
                            isVideoPlaying = false;
                            videoView.pause();
                        }
                    } else {
                        startStop();
                    }
                }
                isViewMoved = false;
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Scroll distance accumulated since the last touch-down or volume/brightness step.
     */
    float countY = 0;
    float countX = 0;

    GestureDetector.OnGestureListener mGestureListener = new GestureDetector.OnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
	    	countY = 0;
            countX = 0;
                        return true;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
	    	changeingVolume = false;
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// GestureDetector distances are the previous position minus the current one, so moving
			// the finger up makes Y positive (volume up) and moving it left makes X positive
			// (brightness down).
			countY += distanceY;
			countX += distanceX;
			// While both sums equal this event's distances, this is the first scroll since onDown;
			// it is ignored unless a swipe already set changeingVolume, though its distance stays
			// counted.
			if (!changeingVolume && countY == distanceY && countX == distanceX) {
				return false;
			}
	    	// 30 px of combined movement is required before any step, and the sums reset after
	    	// each step, so every step needs another 30 px.
	    	if (Math.abs(countY) + Math.abs(countX) < 30) {
	    		return false;
	    	}

			// Vertical movement dominant means a volume change of one step. Example: countY=32,
			// countX=3 gives volume +1 and resets both sums.
			if (Math.abs(countY) > Math.abs(countX)) {
		    	if (countY > 15) {
		    		changeingVolume = true;
		    		audioMgr.setStreamVolume(AudioManager.STREAM_MUSIC, audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC) + 1, 0);
		    		countY = 0;
                    countX = 0;
		    		((TextView)findViewById(R.id.volume)).setText(getString(R.string.volume) + " : " + audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC));
					findViewById(R.id.volume).setVisibility(View.VISIBLE);
		    	} else if (countY < -15) {
		    		changeingVolume = true;
		    		audioMgr.setStreamVolume(AudioManager.STREAM_MUSIC, audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC) - 1, 0);
		    		countY = 0;
                    countX = 0;
		    		((TextView)findViewById(R.id.volume)).setText(getString(R.string.volume) + " : " + audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC));
					findViewById(R.id.volume).setVisibility(View.VISIBLE);
		    	}
		    } else {
		    	Window window = getWindow();
		    	WindowManager.LayoutParams lp = getWindow().getAttributes();
		    	// A negative screenBrightness means the window follows the system setting; it
		    	// starts from 0.5 once overridden.
		    	if (lp.screenBrightness < 0) {
		    		lp.screenBrightness = 0.5f;
		    	}
				if (countX < -15) {
					changeingVolume = true;
					// Brightness moves in 0.05 steps and is clamped to [0.05, 1], so the screen
					// never goes fully dark.
					lp.screenBrightness += 0.05f;
					if (lp.screenBrightness > 1) {
						lp.screenBrightness = 1;
					}
					window.setAttributes(lp);
                    countX = 0;
                    countY = 0;
                    ((TextView) findViewById(R.id.volume)).setText(getString(R.string.brightness) + " : " + (int)(lp.screenBrightness * 100) + "%");
					findViewById(R.id.volume).setVisibility(View.VISIBLE);
				} else if (countX > 15) {
					changeingVolume = true;
					lp.screenBrightness -= 0.05f;
					if (lp.screenBrightness < 0.05) {
						lp.screenBrightness = 0.05f;
					}
					window.setAttributes(lp);
					countX = 0;
                    countY = 0;
                    ((TextView) findViewById(R.id.volume)).setText(getString(R.string.brightness) + " : " + (int)(lp.screenBrightness * 100) + "%");
					findViewById(R.id.volume).setVisibility(View.VISIBLE);
				}
				// Written whenever horizontal movement dominates, even if no step was taken this
				// event.
				SharedPreferences sp = MoviePlayNoCaptionActivity.this.getSharedPreferences("MOVIE_ENGLISH", 0);
				Editor editor = sp.edit();
				editor.putFloat("BRIGHTNESS", lp.screenBrightness);
				editor.commit();
		    }

			return true;
		}

		@Override
		public void onLongPress(MotionEvent arg0) {
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// Flings are ignored.
			return false;
		}
	};
}
