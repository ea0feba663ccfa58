/*
 * Plays a local video next to its timed subtitle lines for language study: repeating lines, A-B or
 * checked-line loops, shadowing pauses with speech or voice recording, hidden-word drills and
 * dictionary lookup. onCreate resolves the video path, tries sibling subtitle files (.smi, TED
 * files, .srt, .ted, .html), sorts the lines and splits them by class into the lists held in Comm,
 * then binds the chosen list to the ListView through SmiAdapter. Playback is paced by mHandler:
 * mTimeRunnable fires at each next line's start and chooses between replaying, pausing for
 * shadowing (through mTTSRunnable or mRecordRunnableNew and mRecordPlayRunnable) and moving on.
 * Comm.curTextPos indexes the list in timeTextArray, so any seek must remove the pending
 * mTimeRunnable and post it again with a delay to the following line. Position, sync offset and
 * caption choice are kept per video in the "MOVIE_ENGLISH" preferences.
 */
package com.solvino.movie.english.lite;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupMenu.OnMenuItemClickListener;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;
import java.util.StringTokenizer;

/**
 * Acts as its own click listener for the transport buttons and as the popup menu's item listener;
 * most of the playback state it drives lives in static fields of Comm, which outlive this
 * instance, so onCreate reuses Comm.timeTextCur instead of reparsing when it is already set.
 */
public class MoviePlayActivity2 extends MeSoftBaseActivity implements
		OnClickListener, OnMenuItemClickListener {
	/**
	 * Refreshed from PowerManager in onPause and onStop; while false,
	 * moveListViewtoCurrentPosition returns at once, so subtitle and list updates are skipped
	 * while the screen is off.
	 */
	boolean isScreenOn = true;
	/**
	 * Milliseconds of study time not yet reported; added to by mTimeRunnable and list taps, sent
	 * to Comm.updateStudyTime once above 5000 ms (3000 ms in onPause) and then reset to 0.
	 */
	int studyTime = 0;
	static String TAG = "MEPLALER";
	// 1:Repeat Count Choice, 3:Caption_class Choice, 4:Back Key Pressed, 5:Set TTS Type
	private static final int DIALOG_RPT_CNT_CHOICE = 1, DIALOG_CAPTION_CLASS_CHOICE = 3, DIALOG_KEY_BACK = 4, DIALOG_SET_TTS = 5;
	/**
	 * Doubles as a request code checked in onActivityResult and as a dialog ID that
	 * onPrepareDialog removes, so that dialog is rebuilt each time.
	 */
	final static int SEARCH_DICTIONARY = 2;
	/**
	 * Index cycled by the caption button and handed to changeCaption: 0 first class, 1 second
	 * class, 2 all lines, 3 hidden. With one class the button skips 1, so it alternates 0 and 2,
	 * and 2 equals clsList.size() + 1, which hides captions.
	 */
	int witchButton = 0;
	VideoView videoView;

	ListView list;
	/**
	 * Seek bar in the control panel; its max is set to the video duration whenever the panel is
	 * shown, and mProgressRunnable moves it once a second.
	 */
	SeekBar progress;
	/**
	 * Thin progress line refreshed only inside showTimeText, so it moves when the current subtitle
	 * line changes rather than continuously.
	 */
	ProgressBar progressLine;
	/**
	 * Player handed over in onPrepared; it stays null until the video is prepared, which is why
	 * every speed change checks it before calling setPlaybackParams.
	 */
	MediaPlayer videoViewMp;
	/**
	 * Set while a scroll gesture is stepping volume or brightness, so the video's ACTION_UP only
	 * hides the volume label instead of being taken as a tap on a zone.
	 */
	boolean changeingVolume = false;
	GestureDetector mGesture;
	/**
	 * Loaded from USE_GESTURE in onResume; onTouchEvent feeds mGesture only while this is true.
	 */
	boolean use_gesture = false;
	HashMap<String, String> myHashAlarm = new HashMap<String, String>();
  /**
   * Left null when construction throws; every speak, stop and shutdown call checks for null first.
   */
  private TextToSpeech mTts;
	View layoutControl, layoutVideoCtrl, infoLayout;
	/**
	 * The list on screen: Comm.timeTextArray, Comm.timeTextArray2 or Comm.timeTextArrayAll.
	 * Comm.curTextPos is an index into whichever one this is, so after switching it the current
	 * position must be found again, as changeCaption does.
	 */
	ArrayList<TimeText> timeTextArray;
	SmiAdapter smiAdapter;
	TextView tvCurTimeText;
	TextView tvCurTimeText2;
	/**
	 * Running total of sync shifts in ms, shown in the sync panel and saved under the video path
	 * plus ".SYNC" by saveForStop.
	 */
	int syncValue = 0;
	/**
	 * Text that searchWordByDict splits into words; every caller sets it right before the call,
	 * and an empty string makes the search return without pausing.
	 */
	String curTextForDictionary;
	int delayTime = 0; // playing delay time on Listening Mode
	/**
	 * True while the current subtitle shows its hidden-word version; btn_check flips it and
	 * showTimeText reads it to choose which version to display.
	 */
	boolean check_word = true;
	boolean show_checkbtn = false;
	/**
	 * True while the video is shrunk to 1 x 1 by the full_list menu item; both next-line methods
	 * then pause instead of advancing.
	 */
	boolean full_list = false;
	/**
	 * Colors used by SmiAdapter; onResume overwrites all of these except colorTxtCurrent2 from
	 * LIST_BACK_COLOR before any list is drawn.
	 */
	int colorTxtNomal = 0xff555555, colorTxtCurrent = 0xff222222,
      colorTxtCurrent2 = 0xff2288bb, colorListBack = 0xffe7e7e7,
      colorListBackCurrent = 0xffffffff;

	int search_dic_pos = 0;

	/**
	 * Every timer in this screen runs on this handler; callers remove a runnable before posting it
	 * again so only one chain of each is pending.
	 */
	Handler mHandler = new Handler();
	AudioManager audioMgr;
	/**
	 * Plays of the current line counted against Comm.repeatCount in mTimeRunnable; reset to
	 * Comm.getRepeatCount() after each jump and to 0 when a line is left.
	 */
	int curRepeat = 1;
	/**
	 * isStudyingNow is true while playback runs under timer control and false after a pause, and
	 * startStopListener toggles on it. isPlaying is cleared while waiting after a line in
	 * shadowing mode, so the next mTimeRunnable goes on instead of pausing again.
	 */
	boolean isPlaying = false, isStudyingNow = true;

	/**
	 * Ends the current shadowing take and plays it back. The recorder is released and nulled so
	 * StopAllRecording will not stop it a second time, and mp3p is reset first because a
	 * MediaPlayer only accepts a new data source from its idle state.
	 */
	void RecordStopAndPlay() {
		findViewById(R.id.record).setVisibility(View.GONE);
		try {
			recorder.stop();
			recorder.release();
			recorder = null;
			this.mp3p.reset();
			this.mp3p.setDataSource(redordingFile);
			this.mp3p.prepare();
			this.mp3p.start();
		}
		catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		catch (IllegalStateException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies the study preferences into Comm. REPEAT_COUNT and HIDE_WORD are stored as strings and
	 * parsed here, so a non-numeric value throws NumberFormatException; the defaults give
	 * repeatCount -1 and hide_word 4. Called from onCreate when START_STUDYMODE is set and from
	 * the studymode menu item.
	 */
	public void setStudyMode() {
		SharedPreferences shrdPref = PreferenceManager.getDefaultSharedPreferences(this);
		Comm.repeatCount = Integer.parseInt(shrdPref.getString("REPEAT_COUNT", "-1"));
		Comm.isRepeatAfterMe = shrdPref.getBoolean("SHADOWING", true);
		Comm.tts_how = shrdPref.getInt("TTS_HOW", 1);
		Comm.rec_time = shrdPref.getInt("REC_TIME", 120);
		Comm.hide_word = Integer.parseInt(shrdPref.getString("HIDE_WORD", "4"));
		show_checkbtn = shrdPref.getBoolean("CHECKBTN_SHOW", true);
	}

	/**
	 * Created anew for each take by RecordPrepare and set back to null after it is stopped and
	 * released.
	 */
	MediaRecorder recorder;
	Boolean isRecordReady = false;
	/**
	 * Set lazily to meplay_recording.amr in the app's files directory; every take writes the same
	 * file, so each recording replaces the last.
	 */
	private String redordingFile = null;
	/**
	 * Plays back each shadowing take; released in onDestroy, and StopAllRecording stops it before
	 * the video resumes.
	 */
	public MediaPlayer mp3p = new MediaPlayer();
	private TextView tvSpeed;
	/**
	 * Offset between the touch point and the dragged view's margins taken at ACTION_DOWN, so the
	 * panel keeps the point where it was grabbed; the subtitle drag reuses _yDelta for the video
	 * height.
	 */
	private int _xDelta;
	private int _yDelta;
	/**
	 * Drag start and a flag that turns true once the finger has moved more than 10 dp; both drag
	 * listeners use it to tell a drag from a tap.
	 */
	int initX = 0;
	int initY = 0;
	boolean moved = false;

	/**
	 * Sets up the screen in this order: window flags, video path, saved per-video state, layout,
	 * subtitle loading and splitting, caption choice, then every listener, the video size, the
	 * control position and ad loading. The early finish() and return calls matter, since later
	 * steps dereference Comm.videoPath and the subtitle lists.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d("ME", "MovePlayActivity onCreate");
		super.onCreate(savedInstanceState);
		// Only records whether recording is allowed now; mRecordRunnableNew asks for RECORD_AUDIO
		// at the first shadowing pause if this is false.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)==PackageManager.PERMISSION_DENIED) {
			canRecord=false;
		}
		else
			canRecord=true;
		// Must run before setContentView, which comes later in this method; requesting a window
		// feature after content is set throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		final SharedPreferences shrdPref = PreferenceManager.getDefaultSharedPreferences(this);
		if (Build.VERSION.SDK_INT >= 21) {
			Window window = this.getWindow();
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(0xff051015);
		}

    // With no init listener the engine is not checked for readiness; if construction throws, mTts
    // stays null and speech is skipped wherever it is used.
    try {
      mTts = new TextToSpeech(this, null);
    }
    catch(Exception e)
    {

    }

		audioMgr = (AudioManager) getSystemService(AUDIO_SERVICE);
		// Makes the hardware volume keys change the music stream that the video plays on.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		Intent intent = getIntent();
		String intentData = intent.getDataString();
		if (intentData != null && intentData.length() > 0) {
			String str = intentData;
			str = str.replace("file://", "");
			try {
				str = URLDecoder.decode(str, "UTF-8");
			}
			catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			Comm.listPos = -1;
			Comm.clearMoviePlayData();
			Comm.title = intent.getStringExtra("title");
			Comm.videoPath = str;
			Comm.lastVideoPos = 0;
			Environment.getExternalStorageDirectory().getPath();
			// When MediaStore returns a row for the URI, its DATA path, title and duration replace
			// the decoded path; when the cursor is null the decoded path is kept.
			Cursor cursor = getContentResolver().query(intent.getData(),
				new String[]{
					MediaStore.Video.Media._ID,
					MediaStore.Video.Media.TITLE,
					MediaStore.Video.Media.DATA,
					MediaStore.Video.Media.DATE_ADDED,
					MediaStore.Video.Media.DISPLAY_NAME,
					MediaStore.Video.Media.SIZE,
					MediaStore.Video.Media.DURATION,
					MediaStore.Video.Media.MIME_TYPE
				},
				null, null, MediaStore.Video.Media.TITLE + " ASC");
			if (cursor != null) {
				cursor.getCount();
				cursor.moveToFirst();
				Comm.videoPath = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
				Comm.title = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.TITLE));
				Comm.media_type ="";
				Comm.duration = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));
				cursor.close();
			}
		}
		// Playback speed arrives as an intent extra, defaulting to 1.0; it is applied in
		// onPrepared and divides every timer delay.
		speed = intent.getFloatExtra("speed", 1.0f);
		// fromList is cleared at once so recreating the activity does not redo this block. A saved
		// resume point is used only when none is set yet and PLAY_CONTINUE is on; position and
		// caption class are stored under keys built from the video path.
		if (Comm.fromList == 1) {
			Comm.fromList = 0;
			boolean playContinue = shrdPref.getBoolean("PLAY_CONTINUE", true);
			SharedPreferences mPrefs = getSharedPreferences("MOVIE_ENGLISH", 0);
			if (Comm.lastVideoPos <= 0 && playContinue) {
				Comm.lastVideoPos = mPrefs.getInt(Comm.videoPath, 0);
			}
			Comm.clsCaption = mPrefs.getInt(Comm.videoPath + "clsCaption", 1);
			if (shrdPref.getBoolean("START_STUDYMODE", false))
				setStudyMode();
			Comm.tts_how = shrdPref.getInt("TTS_HOW", 1);
			// A stored brightness of -1 or less means none was saved, so the window keeps the
			// system brightness.
			float brightness = mPrefs.getFloat("BRIGHTNESS", -1);
			if (brightness > 0) {
				Window mywindow = getWindow();
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				lp.screenBrightness = brightness;
				mywindow.setAttributes(lp);
			}

			Editor ed = mPrefs.edit();
			ed.putString("LAST_PLAYED", Comm.videoPath);
			ed.commit();
		}
		// Points at the same list object as Comm.timeTextArray, so the emptiness checks below see
		// whatever the converters leave in that shared list.
		timeTextArray = Comm.timeTextArray;

		// The class's simple name picks the layout: names starting with "MoviePlayActivity" get
		// the portrait layout and a forced check button, any other subclass the landscape one. The
		// orientation letter suffixes the CTRL_POS keys, so each layout keeps its own control
		// position.
		if (this.getClass().getSimpleName().startsWith("MoviePlayActivity")) {
			setContentView(R.layout.movieplay_new2);
			orientation = "P";
      show_checkbtn = true;
    } else {
			orientation = "L";
      setContentView(R.layout.movieplay_land_new);
		}

		videoView = (VideoView) findViewById(R.id.video);
		// finish() alone does not stop this method, so the return keeps setVideoPath and
		// everything after it from running on a null path.
		if (Comm.videoPath == null) {
			finish();
			return;
		}
		videoView.setVideoPath(Comm.videoPath);
		Log.d("ME", "videoPath=" + Comm.videoPath);

		mGesture = new GestureDetector(this, mGestureListener);
		Comm.loadDictHistory(this);
		setRepeatButtonImage();

		list = (ListView) findViewById(R.id.list);
		tvCurTimeText = (TextView) findViewById(R.id.timetext);
		tvCurTimeText2 = (TextView) findViewById(R.id.timetext2);
		// Forwards the listed keys from the focused ListView to onKeyDown and returns true, so the
		// list does not use the arrows, Enter or Space for its own selection movement.
		list.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
						case KeyEvent.KEYCODE_SPACE:
						case KeyEvent.KEYCODE_ENTER:
						case KeyEvent.KEYCODE_FORWARD_DEL:
						case KeyEvent.KEYCODE_NUMPAD_9:
						case KeyEvent.KEYCODE_NUMPAD_DOT:
						case KeyEvent.KEYCODE_PAGE_UP:
						case KeyEvent.KEYCODE_PAGE_DOWN:
						case KeyEvent.KEYCODE_NUMPAD_0:
						case KeyEvent.KEYCODE_NUMPAD_1:
						case KeyEvent.KEYCODE_NUMPAD_3:
						case KeyEvent.KEYCODE_NUMPAD_4:
						case KeyEvent.KEYCODE_NUMPAD_6:
						case KeyEvent.KEYCODE_NUMPAD_7:
						case KeyEvent.KEYCODE_DPAD_UP:
						case KeyEvent.KEYCODE_DPAD_DOWN:
						case KeyEvent.KEYCODE_DPAD_LEFT:
						case KeyEvent.KEYCODE_DPAD_RIGHT:
						case KeyEvent.KEYCODE_MOVE_HOME:
						case KeyEvent.KEYCODE_MOVE_END:
						case KeyEvent.KEYCODE_INSERT:
							onKeyDown(keyCode, event);
							return true;
						default:
							return false;
					}
				}
				return false;
			}

		});

		// LIST_BACK_COLOR is stored as a string; "0" picks the light divider and any other number
		// the dark one.
		if (Integer.parseInt(shrdPref.getString("LIST_BACK_COLOR", "0")) == 0) {
			list.setDivider(this.getResources().getDrawable(R.drawable.light_gray));
			list.setDividerHeight(1);
    } else {
			list.setDivider(this.getResources().getDrawable(R.drawable.dark_gray));
			list.setDividerHeight(1);
    }

		// A null Comm.timeTextCur means the subtitles for this video have not been loaded yet;
		// otherwise the cached list is reused in the else branch below.
		if (Comm.timeTextCur == null) {
			if (Comm.videoPath == null) {
				finish();
				return;
			}
			else if (Comm.videoPath.length() == 0) {
				finish();
				return;
			}
      // Sibling file names come from swapping the extension text: for "/sdcard/a.mp4" the
      // extension is ".mp4" and the first candidate is "/sdcard/a.smi". A path with no dot makes
      // lastIndexOf return -1 and substring throw.
      String extension = Comm.videoPath.substring(Comm.videoPath.lastIndexOf("."));
      String smi = Comm.videoPath.replace(extension, ".smi");
      Log.d("ME", "smi=" + smi);
      if (new File(smi).exists()) {
        SmiToTextNew.getConvertedList(smi);
      } else if (smi.contains("://download.ted")) {
        // convert .ted file
        String tedFile = Comm.videoPath.replace(extension, ".ted");
        // For paths containing "://download.ted" the subtitle is looked up in the "TED ME" folder
        // under external storage by file name: ".../talks/X.mp4" becomes "<external>/TED
        // ME/X.ted". When that is missing, the .html version is tried, followed by an .en.html
        // second subtitle.
        tedFile = Environment.getExternalStorageDirectory() + "/TED ME" + tedFile.substring(tedFile.lastIndexOf("/"));
        if (new File(tedFile).exists()) {
          try {
            TedJsonToText.getConvertedList(tedFile);
          } catch (Exception e) {
          }
        } else {
          tedFile = Comm.videoPath.replace(extension, ".html");
          tedFile = Environment.getExternalStorageDirectory() + "/TED ME" + tedFile.substring(tedFile.lastIndexOf("/"));
          if (new File(tedFile).exists()) {
            try {
              TedHtmlToText.getConvertedList(tedFile);
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
          // support second subtitle file
          String tedFile2 = tedFile.replace(".html", ".en.html");
          Log.d("ME", "2nd Subtitle=" + tedFile2);
          if (new File(tedFile2).exists()) {
            try {
              TedHtmlToText.getConvertedList(tedFile2);
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
        }
      }

			// The .srt is also tried when fewer than two caption classes have been found, not only
			// when there are no lines.
			if (timeTextArray == null || timeTextArray.size() == 0 || Comm.clsList == null || Comm.clsList.size() <= 1) {
				String srt = Comm.videoPath.replace(extension, ".srt");
				if (new File(srt).exists()) {
					try {
						SrtToText.getConvertedList(srt);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// Further fallbacks run only while the shared list is still empty, first a sibling
			// .ted file, then a sibling .html plus its .en.html companion.
			if (timeTextArray == null || timeTextArray.size() == 0) {
				String tedFile = Comm.videoPath.replace(extension, ".ted");
				if (new File(tedFile).exists()) {
					try {
						TedJsonToText.getConvertedList(tedFile);
					} catch (Exception e) {
					}
				}
			}
			if (timeTextArray == null || timeTextArray.size() == 0) {
				String tedFile = Comm.videoPath.replace(extension, ".html");
				Log.d("ME", "First Subtitle=" + tedFile);
				if (new File(tedFile).exists()) {
					try {
						TedHtmlToText.getConvertedList(tedFile);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// support second subtitle file
				String tedFile2 = Comm.videoPath.replace(extension, ".en.html");
				Log.d("ME", "2nd Subtitle=" + tedFile2);
				if (new File(tedFile2).exists()) {
					try {
						TedHtmlToText.getConvertedList(tedFile2);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			// With no subtitle lines at all, playback moves to a no-caption activity, landscape
			// when START_LAND is set, and this one finishes.
			if (timeTextArray == null) {
        if (shrdPref.getBoolean("START_LAND", false)) {
          startActivity(new Intent(this, MoviePlayNoCaptionLandscapeActivity.class));
        } else {
          startActivity(new Intent(this, MoviePlayNoCaptionActivity.class));
        }
				finish();
				return;
			}
			else if (timeTextArray.size() == 0) {
        if (shrdPref.getBoolean("START_LAND", false)) {
          startActivity(new Intent(this, MoviePlayNoCaptionLandscapeActivity.class));
        } else {
          startActivity(new Intent(this, MoviePlayNoCaptionActivity.class));
        }
				finish();
				return;
			}
			else {
				Log.d("ME", "TimeText Size= " + timeTextArray.size());
				Log.d("ME", "337=" + System.currentTimeMillis());
				// Lines are sorted with MyComparator and all go into timeTextArrayAll. With two or
				// more classes each line goes to Comm.timeTextArray if its cls equals the first
				// class, otherwise to timeTextArray2; for lines E1(en), K1(ko), E2(en) that gives
				// [E1, E2] and [K1]. With one class the lines return to timeTextArray and All is
				// emptied.
				int len = timeTextArray.size();
				TimeText[] tmp = new TimeText[len];
				timeTextArray.toArray(tmp);
				Arrays.sort(tmp, new MyComparator());
				timeTextArray.clear();
				for (int i=0; i < len; i++) {
					TimeText time1 = tmp[i];
					Comm.timeTextArrayAll.add(time1);
				}
				Log.d("ME", "347=" + System.currentTimeMillis());
				if (Comm.clsList.size() > 1) {
					for (int i=0;i < Comm.timeTextArrayAll.size(); i++) {
						TimeText time1 = Comm.timeTextArrayAll.get(i);
						if (Comm.clsList.get(0).equals(time1.cls))
							Comm.timeTextArray.add(time1);
						else
							Comm.timeTextArray2.add(time1);
					}
				}
				else {
					timeTextArray.addAll(Comm.timeTextArrayAll);
					Comm.timeTextArrayAll.clear();
				}
				Log.d("ME", "373=" + System.currentTimeMillis());
				Comm.timeTextCur = timeTextArray;
				// A blank line at time 0 is put at index 0 of each list, so real lines start at
				// index 1; saveForStop treats a position of 0 or less as nothing to resume.
				Comm.timeTextArrayAll.add(0, new TimeText(0, "", ""));
				Comm.timeTextArray.add(0, new TimeText(0, "", ""));
				Comm.timeTextArray2.add(0, new TimeText(0, "", ""));

				// The saved offset is replayed through adjustSync, which shifts the line times and
				// brings syncValue from 0 to the saved value, so later saves write the same total
				// back.
				int sync = getSharedPreferences("MOVIE_ENGLISH", 0).getInt(Comm.videoPath + ".SYNC", 0);
				if (sync != 0) {
					adjustSync(sync);
				}
			}
		}
		else {
			timeTextArray = Comm.timeTextCur;
		}
		// 0:no caption, 1~ : caption class
		if (Comm.clsCaption == 0) {
			Comm.isShowCaption = false;
			tvCurTimeText.setVisibility(View.GONE);
			tvCurTimeText2.setVisibility(View.GONE);
			Comm.caption_class = Comm.clsList.size() + 1;
		}
		else if (Comm.clsCaption == 1) {
			Comm.caption_class = 0;
			tvCurTimeText.setVisibility(View.VISIBLE);
			tvCurTimeText2.setVisibility(View.INVISIBLE);
		}
		else if (Comm.clsCaption == 2) {
			Comm.caption_class = 1;
			if (Comm.clsList.size() > 1) {
				timeTextArray = Comm.timeTextArray2;
				tvCurTimeText.setVisibility(View.VISIBLE);
				tvCurTimeText2.setVisibility(View.INVISIBLE);
			}
		}
		else if (Comm.clsCaption == 3) {
			Comm.caption_class = 1;
			if (Comm.clsList.size() > 1) {
				Comm.caption_class = 2;
				timeTextArray = Comm.timeTextArrayAll;
				tvCurTimeText.setVisibility(View.VISIBLE);
				tvCurTimeText2.setVisibility(View.VISIBLE);
			}
		}
		// Stored back so a later onCreate reuses the chosen list without reparsing.
		Comm.timeTextCur = timeTextArray;
		if (Comm.title == null) {
			Comm.title = Comm.videoPath;
		}
		((TextView) findViewById(R.id.txt_filename)).setText(Comm.title);

		smiAdapter = new SmiAdapter(this, timeTextArray);
		list.setAdapter(smiAdapter);
		// Returning false leaves a playback error to VideoView's default handling.
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				return false;
			}
		});
		// Runs once the video can play: registers media and headset receivers, hides the loading
		// spinner, seeks to the resume point and keeps the player for speed changes. Returning
		// from the dictionary leaves playback paused; otherwise it starts and posts mTimeRunnable
		// after the current line's length, e.g. lines at 12000 and 15500 ms give 3500 ms.
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp1) {
				Log.d("ME", "onPrepared");
				m_moviePlayActivity = MoviePlayActivity2.this;
				mRemoteControlResponder = new ComponentName(getPackageName(),
						RemoteControlReceiver.class.getName());
				initializeRemoteControlRegistrationMethods();
				registerRemoteControl();
				findViewById(R.id.progress_02).setVisibility(View.GONE);
				videoView.seekTo(Comm.lastVideoPos);
				videoViewMp = mp1;
				if (fromDictionaryActivity) {
					fromDictionaryActivity = false;
					return;
				}
				else {
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						videoViewMp.setPlaybackParams(new PlaybackParams().setSpeed(speed));
					}
					if (isStudyingNow) {
						videoView.start();
						isPlaying = true;
						if (Comm.curTextPos < timeTextArray.size() - 1)
							mHandler.postDelayed(mTimeRunnable,
							timeTextArray.get(Comm.curTextPos + 1).time
								- timeTextArray.get(Comm.curTextPos).time);
					}
				}
				showTimeText();
			}
		});
		// Clock and info strip hidden at start; taps on the lock overlay show it and
		// pannelRunnable hides it again after 3 seconds.
		infoLayout = findViewById(R.id.info_layout);
		infoLayout.setVisibility(View.GONE);

		this.currentDateTime = (TextView) findViewById(R.id.txt_time);
		String formattedDate = DateUtils.formatDateTime(getBaseContext(),
			System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE).toString();
		if (currentDateTime != null)
			currentDateTime.setText(formattedDate);
		// While locked, a tap only shows the clock strip for 3 seconds, and does nothing while it
		// is already visible.
		final View lockScreen = findViewById(R.id.lock_screen);
		lockScreen.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (infoLayout.isShown())
					return;
				String formattedDate = DateUtils.formatDateTime(getBaseContext(),
					System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE).toString();

				if (currentDateTime != null)
					currentDateTime.setText(formattedDate);
				infoLayout.setVisibility(View.VISIBLE);
				mHandler.postDelayed(pannelRunnable, 3000);
			}
		});
		btnLock = (ImageView) findViewById(R.id.lock);
		// Toggles the lock overlay. Locking when the video is not playing toggles
		// startStopListener once, which resumes playback when isStudyingNow is false; the
		// landscape class also hides ctrl1. The panel hides half a second later either way.
		btnLock.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (lockScreen.getVisibility() == View.VISIBLE) {
					lockScreen.setVisibility(View.GONE);
					btnLock.setImageResource(R.drawable.btn_video_lock_off);
				}
				else {
					if (!videoView.isPlaying())
						startStopListener.onClick(null);
					lockScreen.setVisibility(View.VISIBLE);
					btnLock.setImageResource(R.drawable.btn_video_lock_on);
					if (getClass().getSimpleName().startsWith("MoviePlayLandscapeActivity"))
						findViewById(R.id.ctrl1).setVisibility(View.GONE);
				}
				mHandler.postDelayed(pannelRunnable, 500);
			}
		});
		layoutControl = findViewById(R.id.control);
		layoutControl.setVisibility(View.GONE);
		// Any touch on the control panel pushes its automatic hiding back to 3 seconds; returning
		// true keeps the touch from reaching views behind it.
		layoutControl.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				mHandler.removeCallbacks(pannelRunnable);
				mHandler.postDelayed(pannelRunnable, 3000);
				return true;
			}
		});
		// Touching the list pauses auto-scroll: the counter of 4 is decremented once a second by
		// mProgressRunnable and once per line change, and scrolling only resumes at 0. Returning
		// false lets the list scroll normally.
		list.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				autoScrollRockCount = 4;
				mHandler.removeCallbacks(mProgressRunnable);
				mHandler.postDelayed(mProgressRunnable, 1000);
				if (ABRepeatHow == 0)
					list.setFastScrollEnabled(true);
				else
					list.setFastScrollEnabled(false);
				return false;
			}
		});
		layoutVideoCtrl = findViewById(R.id.video_ctrl);
		layoutVideoCtrl.setVisibility(View.INVISIBLE);
		// LIST_PLAY_NEXT 1 restarts the same video from 0. Otherwise the resume point is cleared
		// (curTextPos -1 makes saveForStop remove it); value 2 with a next entry in
		// MovieListActivity.moviesList opens that video, and in every other case a loaded
		// interstitial is shown, whose dismissal finishes the activity.
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
				SharedPreferences shrdPref = PreferenceManager.getDefaultSharedPreferences(MoviePlayActivity2.this);
				int list_play_next = Integer.parseInt(shrdPref.getString("LIST_PLAY_NEXT", "0"));
				if (list_play_next == 1) {
					Comm.lastVideoPos = 0;
					videoView.stopPlayback();
					videoView.setVideoPath(Comm.videoPath);
					videoView.seekTo(0);
					videoView.start();
					Comm.curTextPos = 0;
					list.setSelection(Comm.curTextPos);
					return;
				}
				Comm.curTextPos = -1;
				saveForStop();
				videoView.stopPlayback();
				if (Comm.listPos >= 0 && Comm.listPos < MovieListActivity.moviesList.size() - 1) {
					if (list_play_next == 2) { // play Next Media
						Comm.clearMoviePlayData();
						Comm.listPos += 1;
						MovieInfo movie = MovieListActivity.moviesList.get(Comm.listPos);
						Comm.videoPath = movie.data;
						Comm.title = movie.title;
						Comm.media_type = "";
						Comm.duration = movie.duration;
						MovieListActivity.lastPlayed = Comm.videoPath;
						Intent intent = new Intent(MoviePlayActivity2.this, MoviePlayActivity.class);
						startActivity(intent);
						finish();
					} else {
						if (mInterstitialAd != null) {
							CommLite.lastInterstitialAdShowTime=System.currentTimeMillis();
							mInterstitialAd.show(MoviePlayActivity2.this);
						}
					}
				} else {
					if (mInterstitialAd != null) {
						CommLite.lastInterstitialAdShowTime=System.currentTimeMillis();
						mInterstitialAd.show(MoviePlayActivity2.this);
					}
        }
			}
		});
		// PlaybackParams needs API 23, so older devices hide the speed controls. Each tap steps
		// speed by 0.1 within 0.5 to 2.0 and the label shows one decimal, e.g. "x1.2".
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (shrdPref.getBoolean("SHOW_SPEEDCTRL", true)) {
				findViewById(R.id.speed_ctrl).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.speed_ctrl).setVisibility(View.GONE);
			}
			tvSpeed = (TextView) findViewById(R.id.speed_txt);
			tvSpeed.setText("x" + String.format("%.1f", speed));
			findViewById(R.id.speed_txt).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (findViewById(R.id.speed_plus).getVisibility() == View.VISIBLE) {
						findViewById(R.id.speed_plus).setVisibility(View.GONE);
						findViewById(R.id.speed_slow).setVisibility(View.GONE);
					} else {
						findViewById(R.id.speed_plus).setVisibility(View.VISIBLE);
						findViewById(R.id.speed_slow).setVisibility(View.VISIBLE);
					}
				}
			});
			findViewById(R.id.speed_plus).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (speed < 2f)
						speed = speed + 0.1f;
					tvSpeed.setText("x" + String.format("%.1f", speed));
					if (videoViewMp != null)
						videoViewMp.setPlaybackParams(new PlaybackParams().setSpeed(speed));
				}
			});
			findViewById(R.id.speed_slow).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (speed > 0.5f)
						speed = speed - 0.1f;
					tvSpeed.setText("x" + String.format("%.1f", speed));
					if (videoViewMp != null)
						videoViewMp.setPlaybackParams(new PlaybackParams().setSpeed(speed));
				}
			});
		}
		else
			findViewById(R.id.speed_ctrl).setVisibility(View.GONE);

		// Tap zones by thirds of the view, e.g. at 1080 px wide: left of 360 steps back (top third
		// via moveBackward(0)), right of 720 steps forward. The middle toggles play and pause,
		// after either hiding the panel when paused or, while playing, refreshing the list (top
		// third) or showing the panels with times for 5 seconds. ACTION_DOWN returns true so the
		// UP arrives here.
		videoView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					countY = 0;
					countX = 0;
					v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
					changeingVolume = false;
					return true;
				}
				else if (event.getAction() == MotionEvent.ACTION_UP) {
					if (changeingVolume) {
						findViewById(R.id.volume).setVisibility(View.GONE);
						return true;
					}
					countY = 0;
					countX = 0;
					if (event.getX() < videoView.getWidth() / 3) {
						layoutVideoCtrl.setVisibility(View.INVISIBLE);
						if (event.getY() < videoView.getHeight() * 1 / 3) {
							moveBackward(0);
						}
						else
							moveBackward(1);
					}
					else if (event.getX() > videoView.getWidth() * 2 / 3) {
						layoutVideoCtrl.setVisibility(View.INVISIBLE);
						moveForward();
					}
					else {
						if (!isStudyingNow) {
							if (layoutControl.isShown()) {
								mHandler.removeCallbacks(pannelRunnable);
								mHandler.post(pannelRunnable);
							}
						}
						else {
							if (event.getY() < videoView.getHeight() * 1 / 3) {
								smiAdapter.notifyDataSetChanged();
								mHandler.postDelayed(pannelRunnableAllHide, 1000);
							}
							else {
								String formattedDate = DateUtils.formatDateTime(getBaseContext(),
									System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE).toString();
								if (currentDateTime != null)
									currentDateTime.setText(formattedDate);
								TextView tv = (TextView) findViewById(R.id.curtime);
								tv.setText(Comm.getDuration(videoView
									.getCurrentPosition() / 1000));
								tv = (TextView) findViewById(R.id.duration);
								tv.setText(Comm
									.getDuration(videoView.getDuration() / 1000));
								layoutControl.setVisibility(View.VISIBLE);
								progress.setMax(videoView.getDuration());
								progress.setProgress(videoView.getCurrentPosition());
								mHandler.postDelayed(mProgressRunnable, 1000);
								infoLayout.setVisibility(View.VISIBLE);
								findViewById(R.id.ctrl1).setVisibility(View.VISIBLE);
								mHandler.removeCallbacks(pannelRunnable);
								mHandler.postDelayed(pannelRunnable, 5000);
							}
						}
						startStopListener.onClick(null);
					}
				}
				return false;
			}
		});
		// Only tells the user that horizontal playback is not available in this screen.
		ImageView ivExpand = (ImageView) findViewById(R.id.btn_fullmovie);
		ivExpand.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        Toast.makeText(MoviePlayActivity2.this, R.string.horizontal_not_allowed, Toast.LENGTH_SHORT).show();
			}
		});
		// Shadowing toggle; the flag lives in Comm, so mTimeRunnable picks the change up at the
		// next line boundary.
		final ImageView btn_afterme = (ImageView) findViewById(R.id.btn_afterme);
		if (Comm.isRepeatAfterMe)
			btn_afterme.setImageResource(R.drawable.rptafter_on);
		else
			btn_afterme.setImageResource(R.drawable.rptafter_off);
		btn_afterme.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				if (Comm.isRepeatAfterMe) {
					Comm.isRepeatAfterMe = false;
					btn_afterme.setImageResource(R.drawable.rptafter_off);
					Toast.makeText(MoviePlayActivity2.this,
							getString(R.string.shadowing_off),
							Toast.LENGTH_SHORT).show();
				}
				else {
					Comm.isRepeatAfterMe = true;
					btn_afterme.setImageResource(R.drawable.rptafter_on);
					Toast.makeText(MoviePlayActivity2.this,
							getString(R.string.shadowing_on),
							Toast.LENGTH_SHORT).show();
				}
				mHandler.removeCallbacks(pannelRunnable);
				mHandler.postDelayed(pannelRunnable, 3000);
			}
		});

		ImageView btn_rpt = (ImageView) findViewById(R.id.btn_rpt);
		// Pauses before the repeat-count dialog; choosing a count or cancelling calls
		// startStopListener, which resumes.
		btn_rpt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				stopListener.onClick(null);
				showDialog(DIALOG_RPT_CNT_CHOICE);
			}
		});

		btn_abrpt = (ImageView) findViewById(R.id.btn_abrpt);
		// Icon follows Comm.abrpt_state: 0 nothing set, 2 A set, 3 A and B set.
		if (Comm.abrpt_state == 0)
			btn_abrpt.setImageResource(R.drawable.abrpt_0);
		else if (Comm.abrpt_state == 2)
			btn_abrpt.setImageResource(R.drawable.abrpt_a);
		else if (Comm.abrpt_state == 3)
			btn_abrpt.setImageResource(R.drawable.abrpt_b);
		// With ABRepeatHow 0 each tap steps A-B repeat: no point or state 1 sets A to the current
		// line; state 2 sets B, swapping when needed so A is not after B (A 12, tap at 8 gives A
		// 8, B 12); state 3 or a second B clears both. With checkboxes, a tap clears every checked
		// line, or checks the current line when none is checked and it is not blank.
		btn_abrpt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (ABRepeatHow == 0) {
					mHandler.removeCallbacks(pannelRunnable);
					mHandler.postDelayed(pannelRunnable, 5000);
					if (Comm.abrpt_state == 0) {
						Comm.abrpt_state = 2;
						Comm.abrpt_a = Comm.curTextPos;
						btn_abrpt.setImageResource(R.drawable.abrpt_a);
					} else if (Comm.abrpt_state == 1) {
						Comm.abrpt_state = 2;
						Comm.abrpt_a = Comm.curTextPos;
						btn_abrpt.setImageResource(R.drawable.abrpt_a);
					} else if (Comm.abrpt_state == 2) {
						if (Comm.abrpt_b < 0) {
							Comm.abrpt_b = Comm.curTextPos;
							if (Comm.abrpt_a >= Comm.abrpt_b) {
								Comm.abrpt_b = Comm.abrpt_a;
								Comm.abrpt_a = Comm.curTextPos;
								Comm.abrpt_state = 3;
								btn_abrpt.setImageResource(R.drawable.abrpt_b);
							} else {
								btn_abrpt.setImageResource(R.drawable.abrpt_b);
								Comm.abrpt_state = 3;
							}
						} else {
							Comm.abrpt_b = -1;
							Comm.abrpt_a = -1;
							btn_abrpt.setImageResource(R.drawable.abrpt);
							Comm.abrpt_state = 0;
						}
					} else{
						Comm.abrpt_state = 0;
						Comm.abrpt_a = -1;
						Comm.abrpt_b = -1;
						btn_abrpt.setImageResource(R.drawable.abrpt_0);
					}
					smiAdapter.notifyDataSetChanged();
				} else {
					for (int i = 0; i < timeTextArray.size(); i++) {
						if (timeTextArray.get(i).isRepeat) {
							for (int j=0; j < timeTextArray.size(); j++) timeTextArray.get(j).isRepeat=false;
							btn_abrpt.setImageResource(R.drawable.abrpt_0);
							smiAdapter.notifyDataSetChanged();
              return;
						}
					}
					if (timeTextArray.get(Comm.curTextPos).text.length() > 0) {
						timeTextArray.get(Comm.curTextPos).isRepeat = true;
						btn_abrpt.setImageResource(R.drawable.abrpt_b);
						smiAdapter.notifyDataSetChanged();
					}
				}
			}
		});
		// Cycles the caption choice described at witchButton and shows its name in a toast;
		// clsList.get(1) is only read when there are at least two classes, since case 1 is skipped
		// otherwise.
		ImageView btnSelectClass = (ImageView) findViewById(R.id.btn_select_caption);
		btnSelectClass.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				witchButton++;
				if (witchButton > Comm.clsList.size() + 1) {
					witchButton = 0;
				}
				if (witchButton == 1 && Comm.clsList.size() == 1) {
					witchButton++;
				}

				switch (witchButton) {
					case 0:
						Toast.makeText(
								MoviePlayActivity2.this,
								getResources().getString(R.string.subtitle) + Comm.clsList.get(0),
								Toast.LENGTH_SHORT).show();
						break;
					case 1:
						Toast.makeText(
								MoviePlayActivity2.this,
								getResources().getString(R.string.subtitle) + Comm.clsList.get(1),
								Toast.LENGTH_SHORT).show();
						break;
					case 2:
						if (Comm.clsList.size() >= 2) {
							Toast.makeText(MoviePlayActivity2.this,
									getResources().getString(R.string.subtitle_all),
									Toast.LENGTH_SHORT).show();
						}
						else
							Toast.makeText(
									MoviePlayActivity2.this,
									getResources().getString(
											R.string.subtitle_off),
									Toast.LENGTH_SHORT).show();
						break;
					case 3:
						Toast.makeText(
								MoviePlayActivity2.this,
								getResources().getString(
										R.string.subtitle_off),
								Toast.LENGTH_SHORT).show();
						break;
				}

				tvCurTimeText.setText(null);
				tvCurTimeText2.setText(null);
				changeCaption(witchButton);
				// Zeroing the lock lets the list jump to the current line in the newly chosen list
				// at once.
				autoScrollRockCount = 0;
				moveListViewtoCurrentPosition(false);
			}

		});

		findViewById(R.id.btn_more).setOnClickListener(this);
		progress = (SeekBar) findViewById(R.id.progress);
		// Dragging stops panel hiding and progress updates so the thumb is not pulled back. On
		// release it seeks, finds the line for the new position, resets the repeat count and
		// restarts the progress updates; mTimeRunnable is removed and not posted again here.
		progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
				mHandler.removeCallbacks(pannelRunnable);
				mHandler.postDelayed(pannelRunnable, 3000);
				mHandler.removeCallbacks(mTimeRunnable);
				mHandler.postDelayed(mProgressRunnable, 1000);
				videoView.seekTo(seekBar.getProgress());
				Comm.findCurTextPosByVideoPosition(videoView
						.getCurrentPosition());
				moveListViewtoCurrentPosition(false);
				curRepeat = Comm.getRepeatCount();
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
				mHandler.removeCallbacks(pannelRunnable);
				mHandler.removeCallbacks(mProgressRunnable);
			}

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				TextView tv = (TextView) findViewById(R.id.curtime);
				tv.setText(Comm.getDuration(progress / 1000));
			}
		});

		progressLine = (ProgressBar) findViewById(R.id.progressLine);

		// Plays the tapped line. Study time counts the gap since the last check only when under 60
		// seconds. The next boundary is scaled by speed: next line at 20000 ms, position 18000 ms,
		// speed 1.5 gives a delay of 1333 ms. While setting A-B points, the tap also supplies A or
		// B with the same swap as the button.
		list.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				if (videoView.isPlaying()) {
					if (System.currentTimeMillis() - lastCheckTime < 60000) {
						studyTime += (System.currentTimeMillis() - lastCheckTime);
					}
					if (studyTime > 5000) {
						Comm.updateStudyTime(Comm.videoPath, studyTime);
						studyTime = 0;
					}
					lastCheckTime = System.currentTimeMillis();
				}

				isStudyingNow = true;
				isPlaying = true;
				mHandler.removeCallbacks(mTimeRunnable);
				StopAllRecording();
				Comm.curTextPos = position;
				TimeText time = timeTextArray.get(position);
				videoView.seekTo(time.time);

				videoView.start();
				if (Comm.curTextPos < timeTextArray.size() - 1)
					mHandler.postDelayed(
							mTimeRunnable,
							(long) ((timeTextArray.get(Comm.curTextPos + 1).time - videoView
									.getCurrentPosition()) / speed));

				isStudyingNow = true;
				tvCurTimeText.setText(null);
				tvCurTimeText2.setText(null);
				moveListViewtoCurrentPosition(false);
				curRepeat = Comm.getRepeatCount();
				layoutVideoCtrl.setVisibility(View.INVISIBLE);

				if (Comm.abrpt_state >= 1) { // setting a-b repeat
					if (Comm.abrpt_a < 0) { // like state 0
						Comm.abrpt_a = Comm.curTextPos;
						btn_abrpt.setImageResource(R.drawable.abrpt_a);
						Comm.abrpt_state = 2;
					}
					else if (Comm.abrpt_b < 0) { // like state 2
						Comm.abrpt_b = Comm.curTextPos;
						if (Comm.abrpt_a >= Comm.abrpt_b) {
							Comm.abrpt_b = Comm.abrpt_a;
							Comm.abrpt_a = Comm.curTextPos;
							Comm.abrpt_state = 3;
							btn_abrpt.setImageResource(R.drawable.abrpt_b);
						}
						else {
							btn_abrpt.setImageResource(R.drawable.abrpt_b);
							Comm.abrpt_state = 3;
						}
					}
					else { // like state 0
						Comm.abrpt_a = Comm.curTextPos;
						Comm.abrpt_b = -1;
						btn_abrpt.setImageResource(R.drawable.abrpt_a);
						Comm.abrpt_state = 2;
					}
					smiAdapter.notifyDataSetChanged();
				}
			}
		});
		// A long press searches the dictionary with that row's full text; returning true keeps the
		// tap from also starting playback.
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				curTextForDictionary = timeTextArray.get(position).text;
				searchWordByDict();
				return true;
			}
		});
		// While words are hidden and not in all-lines mode, the dictionary gets the line's full
		// text from the list rather than the masked text on screen; otherwise it gets the
		// displayed text.
		tvCurTimeText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (check_word && Comm.clsCaption < 3)
					curTextForDictionary = timeTextArray.get(Comm.curTextPos).text;
				else
					curTextForDictionary = ((TextView) v).getText().toString();
				searchWordByDict();
			}
		});
		tvCurTimeText2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				curTextForDictionary = ((TextView) v).getText().toString();
				searchWordByDict();
			}
		});
		// The sync buttons shift every line by 100 ms per tap: rew makes lines appear earlier, ff
		// later.
		findViewById(R.id.sync_rew).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				adjustSync(-100);
			}
		});
		findViewById(R.id.sync_ff).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				adjustSync(100);
			}
		});
		final ImageView btnCheck = (ImageView) findViewById(R.id.btn_check);
		if (Comm.hide_word == 0)
			btnCheck.setVisibility(View.GONE);

		if (!show_checkbtn)
			btnCheck.setImageBitmap(null);

		// Reveals or hides the missing words. The tag holds the other version of the line:
		// revealing stores the masked text and shows the full line; hiding restores the tag, or
		// calls showTimeText to build a new mask when the tag holds the plain line. A null tag
		// raises NullPointerException, which is ignored. In all-lines mode the button only clears
		// its image.
		btnCheck.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (Comm.clsCaption >= 3) {
					btnCheck.setImageBitmap(null);
					return;
				}
				if (check_word) {
					check_word = false;
					tvCurTimeText.setTag(tvCurTimeText.getText());
					tvCurTimeText.setText(timeTextArray.get(Comm.curTextPos).text);
					if (show_checkbtn)
						btnCheck.setImageResource(R.drawable.btn_check_on_disable_focused);
				}
				else {
					check_word = true;
					try {
						if (timeTextArray.get(Comm.curTextPos).text.equals(tvCurTimeText
								.getTag())) {
							showTimeText();
						}
						else {
							tvCurTimeText.setText(tvCurTimeText.getTag().toString());
						}
						if (show_checkbtn)
							btnCheck.setImageResource(R.drawable.btn_check_on);
					}
					catch (NullPointerException e) { }
				}
			}
		});
		// The layout may lack this view, hence the null check; tapping it only shows a toast.
		if (findViewById(R.id.popup_play) != null) {
			findViewById(R.id.popup_play).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
          Toast.makeText(MoviePlayActivity2.this, R.string.popup_not_allowed, Toast.LENGTH_SHORT).show();
				}
			});
		}
		findViewById(R.id.btn_11).setOnClickListener(this);
		findViewById(R.id.btn_22).setOnClickListener(this);
		findViewById(R.id.btn_33).setOnClickListener(this);

		btnStartStop = ((ImageView) findViewById(R.id.btn_22));
		// Sizes the video to the full screen width at 16:9, capped at three fifths of the screen
		// height: 1080 x 2280 px gives 607 px high, while 2280 x 1080 px gives 1282, capped to
		// 648.
		Configuration config = getResources().getConfiguration();
		float density = getResources().getDisplayMetrics().density;
		int widthPx = (int) (config.screenWidthDp * density);
		int heightPx = (int) (config.screenHeightDp * density);
		ViewGroup.LayoutParams params = videoView.getLayoutParams();
		params.width = widthPx;
		params.height = widthPx * 9 / 16;
		if (params.height > heightPx * 3 / 5)
			params.height = heightPx * 3 / 5;
		videoView.setLayoutParams(params);

		final View videoCtrl2 = findViewById(R.id.video_ctrl2);
		// Drags the floating video_ctrl2 panel; it is also set on the panel's three buttons, so a
		// drag starting on a button moves the panel. It returns false except at the end of a real
		// drag, so plain taps still reach the buttons' click handling.
		touchForMove = new View.OnTouchListener() {
      DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
			int layoutHeight, layoutWidth;
      private View selectedView;

			@Override
			public boolean onTouch(View view, MotionEvent event) {
        int X = (int) event.getRawX();
        int Y = (int) event.getRawY();
        // Lowest allowed top margin: the touch frame height minus 50 dp, so at density 3 a 1500 px
        // frame allows at most 1350.
        int diffY = findViewById(R.id.touch_frame).getHeight() - (int) ((dm.density * 50));

				switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
						moved=false;
            initX = X;
            initY = Y;
						RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) videoCtrl2.getLayoutParams();
						_xDelta = X - lParams.leftMargin;
						_yDelta = Y - lParams.topMargin;
						break;

					case MotionEvent.ACTION_UP:
            // Only a real drag saves the panel position, under keys suffixed by orientation such
            // as "CTRL_POS_XP", and consumes the UP so the button under the finger does not click.
            if (moved) {
  						RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoCtrl2.getLayoutParams();
              SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MoviePlayActivity2.this).edit();
              editor.putInt("CTRL_POS_X"+orientation, layoutParams.leftMargin);
              editor.putInt("CTRL_POS_Y"+orientation, layoutParams.topMargin);
              editor.commit();
						moved = false;
						return true;
            }
						moved=false;
						break;
					case MotionEvent.ACTION_POINTER_DOWN:
						break;

					case MotionEvent.ACTION_POINTER_UP:
						break;

					case MotionEvent.ACTION_MOVE:
            // Movement counts as a drag once the Manhattan distance exceeds 10 dp, i.e. 30 px at
            // density 3.
            if (Math.abs(X-initX)+Math.abs(Y-initY)>(dm.density*10)) moved=true;

            if (!moved) return false;

						RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoCtrl2.getLayoutParams();
						layoutParams.leftMargin = X - _xDelta;
            if (layoutParams.leftMargin<0) layoutParams.leftMargin=0;
            // The left margin stops 250 dp short of the right edge: on a 1080 px screen at density
            // 3 it cannot exceed 330.
            if (layoutParams.leftMargin>dm.widthPixels-(dm.density*250)) layoutParams.leftMargin=(int)(dm.widthPixels-(dm.density*250));
						layoutParams.topMargin = Y - _yDelta;
            if (layoutParams.topMargin<0) layoutParams.topMargin=0;
            if (layoutParams.topMargin>diffY) layoutParams.topMargin=diffY;

						videoCtrl2.setLayoutParams(layoutParams);
						break;
				}
				return false;
			}
		};

		findViewById(R.id.video_ctrl2).setOnTouchListener(touchForMove);
		findViewById(R.id.btn_11).setOnTouchListener(touchForMove);
		findViewById(R.id.btn_22).setOnTouchListener(touchForMove);
		findViewById(R.id.btn_33).setOnTouchListener(touchForMove);

    // dragging the subtitle text resizes the video height
    View.OnTouchListener timetextTouchForMove = new View.OnTouchListener() {
			DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();

			@Override
			public boolean onTouch(View view, MotionEvent event) {
        int Y = (int) event.getRawY();

				switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
            moved=false;
            initY = Y;
  					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
  					// Storing rawY minus the current height makes the video's bottom edge follow
  					// the finger from where it was touched.
  					_yDelta = Y - layoutParams.height;
						break;
					case MotionEvent.ACTION_UP:
            if (moved) {
						layoutParams = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
						moved = false;
						return true;
            }
						moved=false;
						break;
					case MotionEvent.ACTION_MOVE:
            if (Math.abs(Y-initY)> (dm.density*10) ) moved=true;
            if (moved==false) return false;
  					layoutParams = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
  					// The new height is clamped between one dp and half the screen: touched at 900
  					// with height 600, moving to 1000 gives 700, capped at 1140 on a 2280 px
  					// screen.
  					layoutParams.height = Y - _yDelta;
            if (layoutParams.height>dm.heightPixels/2) layoutParams.height=dm.heightPixels/2;
            if (layoutParams.height<=dm.density) layoutParams.height=(int)(dm.density);
  					videoView.setLayoutParams(layoutParams);
						return true;
				}
				return false;
			}
		};
    findViewById(R.id.timetext).setOnTouchListener(timetextTouchForMove);

		// Restores the panel position saved for this orientation, starting at 200 by 300 px when
		// none was saved.
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoCtrl2.getLayoutParams();
		layoutParams.leftMargin=shrdPref.getInt("CTRL_POS_X"+orientation, 200);
		layoutParams.topMargin=shrdPref.getInt("CTRL_POS_Y"+orientation, 300);
		videoCtrl2.setLayoutParams(layoutParams);

		findViewById(R.id.bookmark).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bookMark();
			}
		});
		// Shown on each creation of the activity; its OK button only closes it.
		new AlertDialog.Builder(this).
			setTitle(R.string.notice).
			setMessage(R.string.not_mp4).
			setPositiveButton(R.string.alert_dialog_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).create().show();

		// The interstitial is loaded on each creation; on failure mInterstitialAd stays null, and
		// the exit paths in onBackPressed and onCompletion then skip it.
		AdRequest adRequest = new AdRequest.Builder().build();
		InterstitialAd.load(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", adRequest,
				new InterstitialAdLoadCallback() {
          @Override
          public void onAdLoaded(InterstitialAd interstitialAd) {
            // The mInterstitialAd reference will be null until
            // an ad is loaded.
            mInterstitialAd = interstitialAd;
            setInterstitialAdFullscreenCallback();
            Log.i(TAG, "onAdLoaded");
          }

          @Override
          public void onAdFailedToLoad(LoadAdError loadAdError) {
            Log.i(TAG, loadAdError.getMessage());
            mInterstitialAd = null;
          }
        });
    CommLite.addAdView(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		Log.d("ME", "End onCreate");
	}

  /**
   * Links the loaded ad to the activity's exit: dismissing it finishes the activity, so showing it
   * is how those exit paths close the screen. No-op when no ad is loaded.
   */
  private void setInterstitialAdFullscreenCallback() {
    if (mInterstitialAd == null) return;
    mInterstitialAd.setFullScreenContentCallback(
      new FullScreenContentCallback() {
        @Override
        public void onAdDismissedFullScreenContent() {
          // Called when fullscreen content is dismissed.
          Log.d("TAG", "The ad was dismissed.");
          CommLite.lastInterstitialAdShowTime=System.currentTimeMillis();
					finish();
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
          // Called when fullscreen content failed to show.
          Log.d("TAG", "The ad failed to show.");
        }

        @Override
        public void onAdShowedFullScreenContent() {
          // Called when fullscreen content is shown.
          // Make sure to set your reference to null so you don't
          // show it a second time.
          mInterstitialAd = null;
          Log.d("TAG", "The ad was shown.");
        }
      });
  }

	InterstitialAd mInterstitialAd;

	/**
	 * Opens the bookmark dialog prefilled with the current line's time and text. On dismissal a
	 * negative pos means no jump; otherwise playback seeks there, finds the line and restarts the
	 * timer chain, as a list tap does.
	 */
	public void bookMark() {
		final BookmarkAddDialog bkDlg = new BookmarkAddDialog(this);
		BookmarkItem bookmark = new BookmarkItem();
		bookmark.mark_point = timeTextArray.get(Comm.curTextPos).time;
		bookmark.example = timeTextArray.get(Comm.curTextPos).text;
		bookmark.movie_file = Comm.videoPath;
		bkDlg.bookmark = bookmark;
		bkDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		bkDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				BookmarkAddDialog bkDlg = (BookmarkAddDialog)dialogInterface;
				if (bkDlg.pos < 0) return;
				videoView.seekTo((int) bkDlg.pos);
				Comm.findCurTextPosByVideoPosition(videoView.getCurrentPosition());
				isStudyingNow = true;
				isPlaying = true;
				mHandler.removeCallbacks(mTimeRunnable);
				StopAllRecording();
				videoView.start();
				if (Comm.curTextPos < timeTextArray.size() - 1)
					mHandler.postDelayed(
						mTimeRunnable,
						(long) ((timeTextArray.get(Comm.curTextPos + 1).time - videoView
							.getCurrentPosition()) / speed));

				isStudyingNow = true;
				moveListViewtoCurrentPosition(false);
				curRepeat = Comm.getRepeatCount();
				layoutVideoCtrl.setVisibility(View.INVISIBLE);
			}
		});
		bkDlg.show();
	}

	/**
	 * Adds msec to every line time in all three lists and keeps the running total in syncValue.
	 * For example, two presses of -100 show "-200ms". With two or more classes, timeTextArray and
	 * timeTextArray2 hold the lines of timeTextArrayAll, so only their blank first entry is moved
	 * with them.
	 */
	public void adjustSync(int msec) {
		int i = 0;
		for (; i < Comm.timeTextArrayAll.size(); i++) {
			Comm.timeTextArrayAll.get(i).time += msec;
		}
		// With one class, Comm.timeTextArray holds every real line and timeTextArrayAll only its
		// blank entry, so every entry here shifts: -100 moves a line at 5000 ms to 4900.
		for (i = 0; i < Comm.timeTextArray.size() && (i == 0 || Comm.clsList.size() <= 1); i++) {
			Comm.timeTextArray.get(i).time += msec;
		}
		for (i = 0; i < Comm.timeTextArray2.size() && (i == 0 || Comm.clsList.size() <= 1); i++) {
			Comm.timeTextArray2.get(i).time += msec;
		}

		syncValue += msec;
		((TextView) findViewById(R.id.txt_sync)).setText(getString(R.string.sync) + " : " + syncValue + "ms");
	}

	/**
	 * Set on the first back press and cleared 2 seconds later by a CountDownTimer, so only a
	 * second press within that window exits.
	 */
	boolean isTwoClickClose = false;
	Toast toast = null;

	/**
	 * Swallows the Space key's release so only its press reaches onKeyDown, where it toggles
	 * playback.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_SPACE
				&& event.getAction() == KeyEvent.ACTION_UP) {
			DLog.d("onKeyDown dispatchKeyEvent=" + event);
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Playback rate; timer delays divide the remaining media time by it, since media time runs
	 * faster than real time at higher speeds.
	 */
	private float speed = 1.0f;
	ImageView btnStartStop;
	/**
	 * 0 selects the A-B button mode, 1 checkbox mode with moveToNextLineNew; onResume reads it
	 * from the "ABRepeatHow" preference with default "0", replacing this initial 1.
	 */
	private int ABRepeatHow = 1;
	/**
	 * Registered for call-state changes in onStart and unregistered in onDestroy.
	 */
	MyPhoneStateListener myPhoneStateListener = new MyPhoneStateListener();
	private boolean fromDictionaryActivity = false;
	/**
	 * Event time of the last play or speed-reset key; a repeat arriving within 2 ms of it is
	 * ignored.
	 */
	long lastKeyEvent = 0;
	TextView currentDateTime;
	ImageView btnLock;
	View.OnTouchListener touchForMove;
	private String orientation="";

	/**
	 * The first switch handles line stepping and speed, sharing the 0.5 to 2.0 bounds of the
	 * on-screen buttons; the second toggles playback and marks lines: Home or keypad 7 checks the
	 * current line, End or keypad 1 unchecks it, Insert or keypad 0 clears every check. Other keys
	 * go to the superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		DLog.d("onKeyDown code=" + keyCode + ", Ev=" + event);
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_NUMPAD_4:
				moveBackward(1);
				return true;

			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_NUMPAD_6:
				moveForward();
				return true;
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_PAGE_UP:
				if (speed < 2) speed += 0.1f;
				tvSpeed.setText("x" + String.format("%.1f", speed));
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && videoViewMp != null) {
					videoViewMp.setPlaybackParams(new PlaybackParams().setSpeed(speed));
				}
				return true;
			case KeyEvent.KEYCODE_NUMPAD_9:
				if (speed < 2)
					speed = speed + 0.1f;
				tvSpeed.setText("x" + String.format("%.1f", speed));
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && videoViewMp != null) {
					videoViewMp.setPlaybackParams(new PlaybackParams().setSpeed(speed));
				}
				return true;
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_PAGE_DOWN:
				if (speed > 0.5)
					speed -= 0.1f;
				tvSpeed.setText("x" + String.format("%.1f", speed));
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && videoViewMp != null) {
					videoViewMp.setPlaybackParams(new PlaybackParams().setSpeed(speed));
				}
				return true;
			case KeyEvent.KEYCODE_NUMPAD_3:
				if (speed > 0.5)
					speed = speed - 0.1f;
				tvSpeed.setText("x" + String.format("%.1f", speed));
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && videoViewMp != null) {
					videoViewMp.setPlaybackParams(new PlaybackParams().setSpeed(speed));
				}
				return true;
			case KeyEvent.KEYCODE_FORWARD_DEL:
			case KeyEvent.KEYCODE_NUMPAD_DOT:
				if (event.getEventTime() - lastKeyEvent > 2) {
					speed = 1f;
					tvSpeed.setText("x" + String.format("%.1f", speed));
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && videoViewMp != null) {
						videoViewMp.setPlaybackParams(new PlaybackParams().setSpeed(speed));
					}
				}
				lastKeyEvent = event.getEventTime();
				return true;

			default:
				break;
		}

		switch (keyCode) {
			case KeyEvent.KEYCODE_SPACE:
			case KeyEvent.KEYCODE_ENTER:
				// ignore a repeated key event arriving within 2 ms
				if (event.getEventTime() - lastKeyEvent > 2) {
					// The icon shows the state after the toggle: the play image when the video is
					// about to pause.
					if (videoView.isPlaying())
						btnStartStop.setImageResource(R.drawable.ic_media_play_a);
					else
						btnStartStop.setImageResource(R.drawable.ic_media_pause_a);
					startStopListener.onClick(null);
				}
				lastKeyEvent = event.getEventTime();
					return true;

			case KeyEvent.KEYCODE_MOVE_HOME:
			case KeyEvent.KEYCODE_NUMPAD_7:
				timeTextArray.get(Comm.curTextPos).isRepeat = true;
				btn_abrpt.setImageResource(R.drawable.abrpt_b);
				smiAdapter.notifyDataSetChanged();
				return true;

			case KeyEvent.KEYCODE_MOVE_END:
			case KeyEvent.KEYCODE_NUMPAD_1:
				timeTextArray.get(Comm.curTextPos).isRepeat = false;
				smiAdapter.notifyDataSetChanged();
				return true;

			case KeyEvent.KEYCODE_INSERT:
			case KeyEvent.KEYCODE_NUMPAD_0:
				for (int i = 0; i < timeTextArray.size(); i++) {
					if (timeTextArray.get(i).isRepeat) {
						for (int j=0; j < timeTextArray.size(); j++) timeTextArray.get(j).isRepeat=false;
						btn_abrpt.setImageResource(R.drawable.abrpt_0);
						smiAdapter.notifyDataSetChanged();
					}
				}
				return true;
			default:
				break;

		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Back is handled in order: while locked it only shows the clock; an open sync panel closes;
	 * with STOP_NO_DIALOG off a confirmation dialog opens; otherwise a first press arms the
	 * 2-second double-press window. A second press stops playback and shows a loaded interstitial,
	 * whose dismissal finishes, or falls back to the default back action.
	 */
	@Override
	public void onBackPressed() {
		if (findViewById(R.id.lock_screen).getVisibility() == View.VISIBLE) {
			String formattedDate = DateUtils.formatDateTime(getBaseContext(),
					System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE)
					.toString();
			if (currentDateTime != null)
				currentDateTime.setText(formattedDate);
			infoLayout.setVisibility(View.VISIBLE);
			mHandler.postDelayed(pannelRunnable, 3000);
			return;
		}
		if (findViewById(R.id.sync_layout).isShown()) {
			findViewById(R.id.sync_layout).setVisibility(View.GONE);
			return;
		}
		SharedPreferences shrdPref = PreferenceManager.getDefaultSharedPreferences(this);
		if (!shrdPref.getBoolean("STOP_NO_DIALOG", true)) {
			showDialog(DIALOG_KEY_BACK);
			return;
		}
		if (!isTwoClickClose) {
			toast = Toast.makeText(this, R.string.twoClickClose,
					Toast.LENGTH_SHORT);
			toast.show();
			isTwoClickClose = true;
			new CountDownTimer(2000, 1500) {
				@Override
				public void onFinish() {
					isTwoClickClose = false;
				}

				@Override
				public void onTick(long millisUntilFinished) {
				}
			}.start();
			return;
		}

		videoView.stopPlayback();
		if (toast != null)
			toast.cancel();
		if (mInterstitialAd != null) {
			CommLite.lastInterstitialAdShowTime=System.currentTimeMillis();
			mInterstitialAd.show(MoviePlayActivity2.this);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * The menu key is consumed while the lock overlay is visible, so it cannot open anything
	 * behind the lock.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_MENU
				|| findViewById(R.id.lock_screen).getVisibility() != View.VISIBLE)
			return super.onKeyUp(keyCode, event);
		return true;
	}

	/**
	 * Pauses playback and shows the lock overlay when a call rings or is answered, and removes the
	 * overlay when the phone goes idle. isStudyingNow is forced true first so startStopListener
	 * always takes its pause branch.
	 */
	private class MyPhoneStateListener extends PhoneStateListener {

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			DLog.d("onCallStateChanged ;" + state + "," + incomingNumber);
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				findViewById(R.id.lock_screen).setVisibility(View.GONE);
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
			case TelephonyManager.CALL_STATE_RINGING:
				isStudyingNow = true;
				btnStartStop.setImageResource(R.drawable.ic_media_play_a);
				startStopListener.onClick(null);
				findViewById(R.id.lock_screen).setVisibility(View.VISIBLE);
			default:
				break;
			}
		}
	}

	/**
	 * how 0 restarts the current line, or goes to the previous one when less than 1 second in
	 * (line at 30000 ms, position 30600 ms, so previous); how 1 goes back one line. In all-lines
	 * mode it steps twice, showing the line passed over. The index is clamped at 0, the timer
	 * reposted and playback started if paused.
	 */
	public void moveBackward(int how) {
		isStudyingNow = true;
		isPlaying = true;
		mHandler.removeCallbacks(mTimeRunnable);
		mHandler.removeCallbacks(mTTSRunnable);
		if (how == 0
				&& videoView.getCurrentPosition() - timeTextArray.get(Comm.curTextPos).time < 1000)
			how = 1;
		Comm.curTextPos -= how;
		if (timeTextArray == Comm.timeTextArrayAll) {
			if (Comm.curTextPos >= 0)
				showTimeText();
			Comm.curTextPos -= how;
		}
		if (Comm.curTextPos < 0)
			Comm.curTextPos = 0;
		videoView.seekTo(timeTextArray.get(Comm.curTextPos).time);
		if (Comm.curTextPos < timeTextArray.size() - 1)
			mHandler.postDelayed(
					mTimeRunnable,
					(long) ((timeTextArray.get(Comm.curTextPos + 1).time - videoView
							.getCurrentPosition()) / speed));
		if (!videoView.isPlaying()) {
			StopAllRecording();
			videoView.start();
		}
		curRepeat = Comm.getRepeatCount();
		if (how > 0) {
			moveListViewtoCurrentPosition(true);
		}
	}

	/**
	 * Goes to the next line and schedules the boundary after it; at the last line it skips 10
	 * seconds ahead instead, unless that would pass the end. Paused playback restarts after
	 * stopping any recording.
	 */
	public void moveForward() {
		isStudyingNow = true;
		isPlaying = true;
		mHandler.removeCallbacks(mTimeRunnable);
		mHandler.removeCallbacks(mTTSRunnable);
		if (Comm.curTextPos < timeTextArray.size() - 1) {
			Comm.curTextPos++;
			videoView.seekTo(timeTextArray.get(Comm.curTextPos).time);
			if (Comm.curTextPos < timeTextArray.size() - 1)
				mHandler.postDelayed(
						mTimeRunnable,
						(long) ((timeTextArray.get(Comm.curTextPos + 1).time - videoView
								.getCurrentPosition()) / speed));
			moveListViewtoCurrentPosition(true);
			curRepeat = Comm.getRepeatCount();
		}
		else {
			int value = videoView.getCurrentPosition() + 10000;
			if (value < videoView.getDuration()) {
				videoView.seekTo(value);
			}
		}
		if (!videoView.isPlaying()) {
			StopAllRecording();
			videoView.start();
		}
	}

	/**
	 * Advances one line in A-B mode (checkbox mode goes to moveToNextLineNew). Passing B returns
	 * to A and seeks there: with A 10 and B 14, reaching 15 goes back to 10. A blank line with
	 * blank skip on is passed by moveForward; otherwise the list scrolls and the next boundary is
	 * posted.
	 */
	public void moveToNextLine() {
		if (ABRepeatHow == 1) {
			moveToNextLineNew();
			return;
		}
		if (full_list) {
			stopListener.onClick(null);
			return;
		}
		Comm.curTextPos += 1;
		if (Comm.abrpt_b > 0 && Comm.abrpt_b < Comm.curTextPos) {
			Comm.curTextPos = Comm.abrpt_a;
			mHandler.removeCallbacks(mTimeRunnable);
			videoView.pause();
			TimeText time = timeTextArray.get(Comm.abrpt_a);
			videoView.seekTo(time.time);
      videoView.start();
		}
		if (Comm.blankSkip && timeTextArray.get(Comm.curTextPos).text.length() == 0) {
			moveForward();
			return;
		}
		curRepeat = Comm.getRepeatCount();
		moveListViewtoCurrentPosition(true);
		if (Comm.curTextPos < timeTextArray.size() - 1)
			mHandler.postDelayed(
					mTimeRunnable,
					(long) ((timeTextArray.get(Comm.curTextPos + 1).time - videoView
							.getCurrentPosition()) / speed));
	}

	public void moveToNextLineNew() {
		if (full_list) {
			stopListener.onClick(null);
			return;
		}
		TimeText time = timeTextArray.get(Comm.curTextPos);
		boolean foundRepeat = false;
		// unless a repeated line is followed by its other-class line, jump to the next line marked for repeat
		if (!time.isRepeat || Comm.curTextPos + 1 >= timeTextArray.size()
				|| timeTextArray.get(Comm.curTextPos + 1).cls.equalsIgnoreCase(time.cls)) {
			for (int i = Comm.curTextPos + 1; i < timeTextArray.size(); i++) {
				TimeText time1 = timeTextArray.get(i);
				if (time1.isRepeat) {
					if (i > Comm.curTextPos + 1) {
						videoView.seekTo(time1.time);
						videoView.start();
					}
					Comm.curTextPos = i;
					foundRepeat = true;
					break;
				}
			}
			if (!foundRepeat) {
				for (int i = 0; i <= Comm.curTextPos; i++) {
					TimeText time1 = timeTextArray.get(i);
					if (time1.isRepeat) {
						videoView.seekTo(time1.time);
						videoView.start();
						Comm.curTextPos = i;
						foundRepeat = true;
						break;
					}
				}
			}
		}
		if (!foundRepeat)
			Comm.curTextPos += 1;
		if (Comm.abrpt_b > 0 && Comm.abrpt_b < Comm.curTextPos) {
			Comm.curTextPos = Comm.abrpt_a;
			mHandler.removeCallbacks(mTimeRunnable);
			videoView.pause();
			TimeText time1 = timeTextArray.get(Comm.abrpt_a);
			videoView.seekTo(time1.time);
			videoView.start();
		}
		if (Comm.blankSkip && timeTextArray.get(Comm.curTextPos).text.length() == 0) {
			moveForward();
			return;
		}
		curRepeat = Comm.getRepeatCount();
		moveListViewtoCurrentPosition(true);
		if (Comm.curTextPos < timeTextArray.size() - 1)
			mHandler.postDelayed(
					mTimeRunnable,
					(long) ((timeTextArray.get(Comm.curTextPos + 1).time - videoView
							.getCurrentPosition()) / speed));
	}

	/**
	 * Starts a shadowing take. Without permission it asks through TedPermission and returns; a
	 * denial sets tts_how to 0 so later pauses only wait. Otherwise the take lasts delayTime *
	 * rec_time / 100 + 300 ms, at least 2000: a 3000 ms line with rec_time 120 records for 3900
	 * ms. delayTime keeps that value for mRecordPlayRunnable.
	 */
	Runnable mRecordRunnableNew = new Runnable() {
		@Override
		public void run() {
      if (!canRecord) {
        PermissionListener permissionListener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
          canRecord=true;
        }

        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
          Toast.makeText(getApplicationContext(), getString(R.string.permission_denied), Toast.LENGTH_SHORT).show();
          Comm.tts_how = 0;
        }
        };

        new TedPermission(getApplicationContext())
            .setPermissionListener(permissionListener)
            .setRationaleMessage(getString(R.string.rec_permission_message))
            .setDeniedMessage(getString(R.string.denied_message))
            .setGotoSettingButtonText(getString(R.string.setting))
            .setPermissions(Manifest.permission.RECORD_AUDIO)
            .check();
        return;
      }
			RecordStart();
			findViewById(R.id.record).setVisibility(View.VISIBLE);
			if (delayTime>0 && delayTime<10000) Comm.updateStudyTime(Comm.videoPath, delayTime);
			delayTime = delayTime * Comm.rec_time / 100 + 300;
      if (delayTime<2000) delayTime=2000;
      mHandler.postDelayed(mRecordPlayRunnable, delayTime);
		}
	};
	/**
	 * Raises the music volume by record_play_gain for the playback, then plays the take.
	 * preAudioVolume stays 0 when volume was already 0, so nothing is restored then. The next step
	 * waits delayTime + 200 ms, e.g. 4100 ms after a 3900 ms take.
	 */
	Runnable mRecordPlayRunnable = new Runnable() {
		@Override
		public void run() {
			preAudioVolume = audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC);
			if (preAudioVolume > 0)
				audioMgr.setStreamVolume(AudioManager.STREAM_MUSIC, preAudioVolume+record_play_gain, 0);
			RecordStopAndPlay();
			if (isStudyingNow)
				mHandler.postDelayed(mTimeRunnable, delayTime+200);
		}
	};
	long lastCheckTime = 0;

	/**
	 * Runs at each line boundary. It adds study time, restores any boosted volume and, if the next
	 * line is still over 100 ms away (after a seek), waits for the rest. In shadowing mode the
	 * first arrival pauses through waitThisLine and the second carries on. Then the line replays
	 * while curRepeat is below Comm.repeatCount, so the -1 default never replays; otherwise
	 * playback moves to the next line.
	 */
	Runnable mTimeRunnable = new Runnable() {
		@Override
		public void run() {
			if (Comm.curTextPos <= timeTextArray.size() -1) {
				if (System.currentTimeMillis() - lastCheckTime > 400)
					studyTime += (videoView.getCurrentPosition() - timeTextArray.get(Comm.curTextPos).time);
				lastCheckTime = System.currentTimeMillis();
			}
			if (studyTime > 5000) {
				Comm.updateStudyTime(Comm.videoPath, studyTime);
				studyTime = 0;
			}
			if (preAudioVolume > 0) {
				audioMgr.setStreamVolume(AudioManager.STREAM_MUSIC, preAudioVolume, 0);
				preAudioVolume = 0;
			}
			if (Comm.curTextPos < timeTextArray.size() - 1) {
				int delay = timeTextArray.get(Comm.curTextPos + 1).time
						- videoView.getCurrentPosition();
				if (delay > 100) {
					mHandler.postDelayed(mTimeRunnable, delay);
					return;
				}
			}

			if (Comm.isRepeatAfterMe) {
				if (isPlaying) {
					waitThisLine();
          return;
				}
				else
					isPlaying = true;
			}
			if (curRepeat < Comm.repeatCount) {
				playAgainThisLine();
			}
			else {
				videoView.start();
				curRepeat = 0;
				moveToNextLine();
			}
		}
	};

  /**
   * Speaks the current line after removing a leading dash in its first two characters ("- Hello"
   * becomes " Hello") and replacing brackets, asterisks and "..." with spaces. The next step
   * follows tts_how: 2 records after 500 + 1.2 x delayTime, 3 continues after 1.2 x delayTime,
   * others after 2 x delayTime; for 2500 ms that is 3500, 3000 or 5000 ms.
   */
  Runnable mTTSRunnable = new Runnable() {
    @Override
    public void run() {
			String text = timeTextArray.get(Comm.curTextPos).text;
			// check - mark
			if ((text.indexOf("-")>=0) && text.indexOf("-")<2) text=text.replaceFirst("-", "");
			text = text.replace("[", " ").replace("]", " ").replace("*", " ").replace("...", " ");
      if (mTts!=null) mTts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
      mHandler.removeCallbacks(mTimeRunnable);
      if (Comm.tts_how==2) mHandler.postDelayed(mRecordRunnableNew, (long)(500+delayTime*1.2));
      else if (Comm.tts_how==3) mHandler.postDelayed(mTimeRunnable, (long)(delayTime*1.2));
      else mHandler.postDelayed(mTimeRunnable, delayTime*2);
    }
  };

	/**
	 * Reposts itself every second until some caller removes it (saveForStop, onUserLeaveHint, seek
	 * bar drag, onResume); it also counts down the auto-scroll lock and turns fast scroll off when
	 * the lock runs out.
	 */
	Runnable mProgressRunnable = new Runnable() {
		@Override
		public void run() {
			autoScrollRockCount--;
			if (autoScrollRockCount <= 0) {
				list.setFastScrollEnabled(false);
			}
			progress.setProgress(videoView.getCurrentPosition());
			mHandler.postDelayed(this, 1000);
			TextView tv = (TextView) findViewById(R.id.curtime);
			tv.setText(Comm.getDuration(videoView.getCurrentPosition() / 1000));
		}
	};
	int autoScrollRockCount = 0;

	/**
	 * Redraws the subtitle and list, then scrolls when auto-scroll is on and not locked: within 10
	 * rows of the last visible row it scrolls smoothly to two rows past the current one (current
	 * 40, last visible 35, target 42); further away it jumps so the current line sits three rows
	 * from the top. The last line never scrolls.
	 */
	public void moveListViewtoCurrentPosition(boolean smooth) {
		if (! isScreenOn) return;
		showTimeText();
		smiAdapter.notifyDataSetChanged();
		if (!Comm.autoScroll)
			return;
		if (autoScrollRockCount <= 0) {
			if (Comm.curTextPos < timeTextArray.size() - 1) {
				if (smooth && Build.VERSION.SDK_INT >= 8) {
					if (Math.abs(list.getLastVisiblePosition() - Comm.curTextPos) < 10)
						list.smoothScrollToPosition(Comm.curTextPos + 2);
					else
						list.setSelection(Comm.curTextPos - 3);
				}
				else {
					list.setSelection(Comm.curTextPos - 3);
				}
			}
		}
		else {
			autoScrollRockCount--;
		}
	}

	/**
	 * Outside all-lines mode, shows the masked version while words are hidden and check_word is
	 * on, keeping the full text in the tag, or the reverse otherwise, so btn_check can swap them.
	 * In all-lines mode each line goes to the text view of its class, and the other view keeps its
	 * last line, so both languages stay visible.
	 */
	public void showTimeText() {
		String str;
		if (progressLine != null) {
			progressLine.setMax(videoView.getDuration());
			progressLine.setProgress(videoView.getCurrentPosition());
		}
		if (Comm.curTextPos >= timeTextArray.size()) {
			tvCurTimeText.setText(null);
			tvCurTimeText2.setText(null);
			return;
		}
		str = timeTextArray.get(Comm.curTextPos).text;
		if (Comm.clsCaption < 3) {
			if (Comm.hide_word > 0 && check_word) {
				tvCurTimeText.setText(hideWordsNew(str));
				tvCurTimeText.setTag(str);
			} else {
				tvCurTimeText.setText(str);
				tvCurTimeText.setTag(hideWordsNew(str));
			}
    }
		else {
			if (timeTextArray == Comm.timeTextArrayAll) {
				if (timeTextArray.get(Comm.curTextPos).cls.equals(Comm.clsList.get(0)))
					tvCurTimeText.setText(timeTextArray.get(Comm.curTextPos).text);
				else
					tvCurTimeText2.setText(timeTextArray.get(Comm.curTextPos).text);
			} else { // change timeTextArray
				tvCurTimeText.setText(timeTextArray.get(Comm.curTextPos).text);
			}
		}
	}

	Random ran = new Random();
	int level = 5;

	public String hideWordsNew(String str) {
		if (Comm.hide_word == 0) return str;
		StringBuilder s = new StringBuilder();
		boolean isWord = false;
		boolean isHide = false;

		for (int i = 0; i < str.length(); i++) {
			char ch = str.charAt(i);
			if ( (" ,.-!?+\t\n\r\"[]()".indexOf(ch)) >= 0 ) {
				if (isWord!=false) isWord = false;
				s.append(ch);
			} else {  // word
				if (isWord!=true) {
					isWord=true;
					isHide=ran.nextInt(10)<Comm.hide_word;
				}
				if (isHide) {
					if (ch<256) s.append("_");
          else s.append("O");
				} else {
					s.append(ch);
				}
			}
    }
		return s.toString();
  }

	/**
	 * In all-lines mode delayTime becomes the gap to the next line, and lines under 1000 ms are
	 * not replayed. A non-blank line is restarted from its start, its boundary posted, and
	 * curRepeat increased; a blank line resets the count and moves on.
	 */
	public void playAgainThisLine() {
		if (Comm.clsCaption == 3) {
			if (Comm.curTextPos < timeTextArray.size() - 1)
				delayTime = timeTextArray.get(Comm.curTextPos + 1).time - timeTextArray.get(Comm.curTextPos).time;
			if ( delayTime < 1000) {
        curRepeat=0;
				moveToNextLine();
				return;
			}
		}

		if (timeTextArray.get(Comm.curTextPos).text.length() > 0) {
			videoView.pause();
			videoView.seekTo(timeTextArray.get(Comm.curTextPos).time);
			videoView.start();
			if (Comm.curTextPos < timeTextArray.size() - 1)
				mHandler.postDelayed(
						mTimeRunnable,
						(long) ((timeTextArray.get(Comm.curTextPos + 1).time - videoView
								.getCurrentPosition()) / speed));
			curRepeat++;
		}
		else {
			curRepeat = 0;
			moveToNextLine();
		}
	}

	/**
	 * Pauses after a line for the learner to repeat it, for as long as the line lasted: a line
	 * from 12000 to 15500 ms gives 3500 ms. tts_how 0 waits silently; 1 records after 500 ms; 2 to
	 * 4 speak at once; 5 speaks after delayTime. A delayTime of 0 or less schedules nothing, so
	 * playback stays paused until the user resumes it. A blank line is not waited on.
	 */
	public void waitThisLine() {
		if (Comm.clsCaption == 3) {
			if (Comm.curTextPos < timeTextArray.size() - 1)
				delayTime = timeTextArray.get(Comm.curTextPos + 1).time - timeTextArray.get(Comm.curTextPos).time;
			if (delayTime < 1000) {
				moveToNextLine();
				isPlaying = true;
				return;
			}
		}
		if (timeTextArray.get(Comm.curTextPos).text.length() > 0) {
			isPlaying = false;
			videoView.pause();
			if (Comm.curTextPos < timeTextArray.size() - 1)
				delayTime = timeTextArray.get(Comm.curTextPos + 1).time
								- timeTextArray.get(Comm.curTextPos).time;
			if (delayTime <= 0) {
        return;
      }
			if (Comm.tts_how==0) mHandler.postDelayed(mTimeRunnable, delayTime);
      else if (Comm.tts_how>=1) { // text to speech
				if (mTts!=null) mTts.stop();
        if (Comm.tts_how==1) mHandler.postDelayed(mRecordRunnableNew, 500);
        else if (Comm.tts_how==2) mHandler.post(mTTSRunnable);
        else if (Comm.tts_how==3) mHandler.post(mTTSRunnable);
        else if (Comm.tts_how==4) mHandler.post(mTTSRunnable);
        else if (Comm.tts_how==5) {
          mHandler.removeCallbacks(mTTSRunnable);
          mHandler.postDelayed(mTTSRunnable, delayTime);
        }
      }
		}
		else {
			moveToNextLine();
			isPlaying = true;
		}
	}

	/**
	 * Saves the start time of the current line rather than the exact position, so resuming begins
	 * at a line start: current line at 42000 ms stores 42000 under the video path. A position of 0
	 * or less removes the key. The sync offset is saved either way.
	 */
	void saveForStop() {
		mHandler.removeCallbacks(mTimeRunnable);
		mHandler.removeCallbacks(mProgressRunnable);
		SharedPreferences mPrefs = getSharedPreferences("MOVIE_ENGLISH", 0);
		Editor ed = mPrefs.edit();
		if (Comm.curTextPos <= 0)
			ed.remove(Comm.videoPath);
		else {
			Comm.lastVideoPos = timeTextArray.get(Comm.curTextPos).time;
			ed.putInt(Comm.videoPath, Comm.lastVideoPos);
		}
		ed.putInt(Comm.videoPath + ".SYNC", syncValue);
		ed.commit();
	}

	/**
	 * Pauses playback when the user leaves the screen, e.g. with the Home button.
	 */
	@Override
	protected void onUserLeaveHint() {
		mHandler.removeCallbacks(mProgressRunnable);
		stopListener.onClick(null);
		super.onUserLeaveHint();
	}

	/**
	 * Study time above 3 seconds is reported. Recording stops only when the screen is still on, so
	 * with the screen off the shadowing chain is left running; any boosted volume is restored.
	 */
	@Override
	protected void onPause() {
		DLog.d("MovePlayActivity onPause");
		if (studyTime > 3000) {
			Comm.updateStudyTime(Comm.videoPath, studyTime);
			studyTime = 0;
			lastCheckTime = System.currentTimeMillis();
		}
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		isScreenOn = true;
		if (Build.VERSION.SDK_INT > 20) isScreenOn = powerManager.isInteractive(); else isScreenOn = powerManager.isScreenOn();
    DLog.d("MovePlayActivity isScreenOn=" +isScreenOn);
    if (isScreenOn) StopAllRecording();
		if (preAudioVolume > 0)
			audioMgr.setStreamVolume(AudioManager.STREAM_MUSIC, preAudioVolume, 0);
		super.onPause();

	}

	/**
	 * Position and sync are saved only while the screen is on, so turning the screen off does not
	 * overwrite the resume point.
	 */
	@Override
	protected void onStop() {
		DLog.d("MovePlayActivity onStop");
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		isScreenOn = true;
		if (Build.VERSION.SDK_INT > 20) isScreenOn = powerManager.isInteractive(); else isScreenOn = powerManager.isScreenOn();
		DLog.d("MovePlayActivity isScreenOn=" +isScreenOn);
		if (isScreenOn) saveForStop();
		super.onStop();
	}

	/**
	 * Media-button and headset receivers are unregistered only when the static instance pointer
	 * still refers to this activity; the phone listener is stopped with any exception ignored.
	 */
	@Override
	protected void onDestroy() {
		Log.d("ME", "MoviePlayActivity onDestroy");
    if (mTts!=null) mTts.shutdown();
		mp3p.release();
		if (m_moviePlayActivity == this) {
			m_moviePlayActivity = null;
			unregisterRemoteControl();
		}
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
		try {
			telephonyManager.listen(myPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
		catch (Exception e) {
		}
		super.onDestroy();
	}

	/**
	 * Re-reads the display and study preferences, which the config screen may have changed: font
	 * size, floating panel, subtitle background, gestures, blank skip, auto-scroll, vibration,
	 * colors, record gain and repeat mode. If the video is playing, the current line is found
	 * again and mTimeRunnable is restarted after 1 second.
	 */
	@Override
	protected void onResume() {
		Log.d("ME", "MovePlayActivity onResume");
		isScreenOn = true;
    if (mTts!=null) mTts.stop();
		m_moviePlayActivity = this;
		mRemoteControlResponder = new ComponentName(getPackageName(),
				RemoteControlReceiver.class.getName());
		initializeRemoteControlRegistrationMethods();
		registerRemoteControl();
		SharedPreferences shrdPref = PreferenceManager.getDefaultSharedPreferences(this);

		// FONT_SIZE_PORT is stored as a string, so it is parsed before use.
		textSizePort = Integer.parseInt(shrdPref.getString("FONT_SIZE_PORT", "18"));
		tvCurTimeText.setTextSize(textSizePort);
		tvCurTimeText2.setTextSize(textSizePort);
		if (shrdPref.getBoolean("SHOW_SUB_CONTROL", false)) {
			findViewById(R.id.video_ctrl2).setVisibility(View.VISIBLE);
		}
		else {
			findViewById(R.id.video_ctrl2).setVisibility(View.GONE);
		}
		if (shrdPref.getBoolean("USE_SUBTITLE_BACKGROUND", false)) {
			tvCurTimeText2.setBackgroundColor(0x77000000);
		}
		else {
			tvCurTimeText2.setBackgroundColor(0x00000000);
		}
		use_gesture = shrdPref.getBoolean("USE_GESTURE", false);
		Comm.blankSkip = shrdPref.getBoolean("BLANK_SKIP", false);
		Comm.autoScroll = shrdPref.getBoolean("AUTO_SCROLL", true);
		Comm.vibrate = shrdPref.getBoolean("VIBRATE", true);
		show_checkbtn = shrdPref.getBoolean("CHECKBTN_SHOW", true);
    // Portrait always shows the check button, whatever CHECKBTN_SHOW says.
    if ((getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT)) show_checkbtn=true;
		if (Integer.parseInt(shrdPref.getString("LIST_BACK_COLOR", "0")) == 0) {
			this.colorTxtNomal = 0xff555555;
			this.colorTxtCurrent = 0xff222222;
			this.colorListBack = 0xffffffff;
			this.colorListBackCurrent = 0xfff0f0e0;
		}
		else {
			this.colorTxtNomal = 0xffaaaaaa;
			this.colorTxtCurrent = 0xffbbbbbb;
			this.colorListBack = 0xff000000;
			this.colorListBackCurrent = 0xff303030;
		}
		this.record_play_gain = Integer.parseInt(shrdPref.getString("RECORD_VOLUME", "0"));
		ABRepeatHow = Integer.parseInt(shrdPref.getString("ABRepeatHow", "0"));

		ImageView btnCheck = (ImageView) findViewById(R.id.btn_check);
		if (Comm.hide_word == 0) {
			btnCheck.setVisibility(View.GONE);
			show_checkbtn=false;
		}
		else {
			btnCheck.setVisibility(View.VISIBLE);
      if ((getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE)) {
        if (show_checkbtn==false) btnCheck.setImageBitmap(null);
        else btnCheck.setImageResource(R.drawable.btn_check_on);
      }
    }
		if (Comm.clsCaption >= 3)
			btnCheck.setVisibility(View.GONE);

		// Both timers are cleared before one is reposted, so no duplicate chain stays pending.
		mHandler.removeCallbacks(mTimeRunnable);
		mHandler.removeCallbacks(mProgressRunnable);
		if (null != videoView && videoView.isPlaying()) {
			Comm.findCurTextPosByVideoPosition(videoView.getCurrentPosition());
			moveListViewtoCurrentPosition(false);
			mHandler.postDelayed(mTimeRunnable, 1000);
		}
		super.onResume();
		Log.d("ME", "MovePlayActivity onResume End");
	}

	/**
	 * Stops any background MediaPlayer in Comm.mp, taking over its position when it was playing
	 * this same video, and stops Mp3Service. Then it finds the line for the resume point, fills
	 * the time labels and schedules the panel to hide after 5 seconds. A SecurityException from
	 * the call-state listener is ignored.
	 */
	@Override
	protected void onStart() {
		Log.d("ME", "onStart start");
		isScreenOn = true;
		if (Comm.mp != null && Comm.mp.isPlaying()) {
			if (Comm.mp3Path.equals(Comm.videoPath))
				Comm.lastVideoPos = Comm.mp.getCurrentPosition();
			Comm.mp.stop();
			Comm.mp.release();
		}
		Comm.mp = null;
		Comm.mp3Path = "";
		NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNM.cancel(111);
		stopService(new Intent(this, Mp3Service.class));
		Comm.findCurTextPosByVideoPosition(Comm.lastVideoPos);
		moveListViewtoCurrentPosition(false);
		((TextView) findViewById(R.id.curtime)).setText(Comm
				.getDuration(videoView.getCurrentPosition() / 1000));
		((TextView) findViewById(R.id.duration)).setText(Comm
				.getDuration(Comm.duration / 1000));
		mHandler.postDelayed(pannelRunnable, 5000);
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
		try {
			telephonyManager.listen(myPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		}
		catch (SecurityException e) {
		}
		super.onStart();
	}

	/**
	 * Hides the control panel and the clock strip; posted with delays after most interactions.
	 */
	Runnable pannelRunnable = new Runnable() {
		public void run() {
			layoutControl.setVisibility(View.GONE);
			infoLayout.setVisibility(View.GONE);
		}
	};
	/**
	 * Also hides the paused-state video controls.
	 */
	Runnable pannelRunnableAllHide = new Runnable() {
		public void run() {
			layoutControl.setVisibility(View.GONE);
			infoLayout.setVisibility(View.GONE);
			layoutVideoCtrl.setVisibility(View.INVISIBLE);
		}
	};

	/**
	 * Scroll distance summed since the last volume or brightness step; reset on touch down and
	 * after each step.
	 */
	float countY = 0, countX = 0;
	int textSizePort = 17;
	/**
	 * Vertical scrolls change volume by one step and horizontal scrolls brightness by 5 percent
	 * once over 15 px in that direction and 30 px in total. distanceY is previous minus current,
	 * so a finger moving up raises volume and one moving right brightens. Brightness starts from
	 * 0.5 when the window uses the system value and is clamped to 0.05 to 1; horizontal scrolls
	 * save it under BRIGHTNESS.
	 */
	GestureDetector.OnGestureListener mGestureListener = new GestureDetector.OnGestureListener() {
		@Override
		public boolean onSingleTapUp(MotionEvent event) {
			changeingVolume = false;
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent event1, MotionEvent event2,
								float distanceX, float distanceY) {
			countY += distanceY;
			countX += distanceX;
			// The first scroll event of a gesture leaves the sums equal to its own distances and
			// is ignored unless a change is already under way.
			if (!changeingVolume && countY == distanceY && countX == distanceX)
				return false;
			if ((Math.abs(countY) + Math.abs(countX)) < 30)
				return false;
			if (Math.abs(countY) > Math.abs(countX)) {
				if (countY > 15) {
					changeingVolume = true;
					audioMgr.setStreamVolume(AudioManager.STREAM_MUSIC,
							audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC) + 1, 0);
					countY = 0;
					countX = 0;
					((TextView) findViewById(R.id.volume)).setText(getString(R.string.volume)
							+ " : "
							+ audioMgr
									.getStreamVolume(AudioManager.STREAM_MUSIC));
					findViewById(R.id.volume).setVisibility(View.VISIBLE);
				}
				else if (countY < -15) {
					changeingVolume = true;
					audioMgr.setStreamVolume(
							AudioManager.STREAM_MUSIC,
							audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC) - 1,
							0);
					countY = 0;
					countX = 0;
					((TextView) findViewById(R.id.volume)).setText(getString(R.string.volume) + " : " + audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC));
					findViewById(R.id.volume).setVisibility(View.VISIBLE);
				}
			}
			else {
				Window mywindow = getWindow();
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				if (lp.screenBrightness < 0)
					lp.screenBrightness = 0.5f;
				if (countX < -15) {
					changeingVolume = true;
					lp.screenBrightness += 0.05f;
					if (lp.screenBrightness > 1)
						lp.screenBrightness = 1;
					mywindow.setAttributes(lp);
					countX = 0;
					countY = 0;
					((TextView) findViewById(R.id.volume)).setText(getString(R.string.brightness)
							+ " : "
							+ (int) (lp.screenBrightness * 100)
							+ "%");
					findViewById(R.id.volume).setVisibility(View.VISIBLE);
				}
				else if (countX > 15) {
					changeingVolume = true;
					lp.screenBrightness -= 0.05f;
					if (lp.screenBrightness < 0.05)
						lp.screenBrightness = 0.05f;
					mywindow.setAttributes(lp);
					countX = 0;
					countY = 0;
					((TextView) findViewById(R.id.volume)).setText(getString(R.string.brightness)
							+ " : "
							+ (int) (lp.screenBrightness * 100)
							+ "%");
					findViewById(R.id.volume).setVisibility(View.VISIBLE);
				}
				SharedPreferences mPrefs = getSharedPreferences("MOVIE_ENGLISH", 0);
				Editor ed = mPrefs.edit();
				ed.putFloat("BRIGHTNESS", lp.screenBrightness);
				ed.commit();
			}
			return true;
		}

		@Override
		public boolean onDown(MotionEvent event) {
			countY = 0;
			countX = 0;
			return true;
		}

		@Override
		public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent event) {
		}

		@Override
		public void onShowPress(MotionEvent event) {
		}
	};

	/**
	 * Gesture handling runs only when USE_GESTURE was on at the last onResume.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		if (use_gesture) {
			if (mGesture.onTouchEvent(event))
				return true;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Stores the current position first, so screens opened from the menu can resume from it. The
	 * hide-word dialog maps choice n to hide_word n * 2 and preselects hide_word / 2. Full list
	 * shrinks the video to 1 x 1 and back. Study mode reloads the preferences and runs onResume to
	 * refresh the screen. The speed-controls entry falls through to return false.
	 */
	@Override
	public boolean onMenuItemClick(MenuItem menuItem) {
		Comm.lastVideoPos = videoView.getCurrentPosition();
		switch (menuItem.getItemId()) {
			case R.id.dictionary:
				Intent intent = new Intent(this, DictHistoryActivity.class);
				intent.putExtra("FROM_PLAY", 1);
				startActivity(intent);
				return true;
			case R.id.hide_word:
				new AlertDialog.Builder(MoviePlayActivity2.this).
					setTitle(R.string.hide_word).
					setSingleChoiceItems(R.array.sel_hide_word, Comm.hide_word/2, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							dialog.dismiss();
							Comm.hide_word = item*2;
							SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MoviePlayActivity2.this).edit();
							editor.putString("HIDE_WORD", String.valueOf(Comm.hide_word));
							editor.commit();
							ImageView btnCheck = (ImageView) findViewById(R.id.btn_check);
							if (Comm.hide_word == 0)
								btnCheck.setVisibility(View.GONE);
							else
								btnCheck.setVisibility(View.VISIBLE);
							smiAdapter.notifyDataSetChanged();
            }
						}).create().show();
				return true;
      case R.id.full_list:
        ViewGroup.LayoutParams params = videoView.getLayoutParams();
        Log.d("ME", "h, w="+ params.height + "," +params.width);
        // Shrinking the video to 1 × 1 enables full-list mode; showing it again lets it wrap its
        // content.
        if(!full_list){
          params.height = 1;
          params.width = 1;
          videoView.setLayoutParams(params);
          menuItem.setTitle(R.string.show_video);
          full_list = true;
        } else {
          params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
          params.width = ViewGroup.LayoutParams.MATCH_PARENT;
          videoView.setLayoutParams(params);
          menuItem.setTitle(R.string.hide_video);
          full_list = false;
        }
        return true;
      case R.id.studymode:
				setStudyMode();
				onResume();
				setRepeatButtonImage();
				final ImageView btn_afterme = (ImageView) findViewById(R.id.btn_afterme);
				if (Comm.isRepeatAfterMe)
					btn_afterme.setImageResource(R.drawable.rptafter_on);
				else
					btn_afterme.setImageResource(R.drawable.rptafter_off);
				return true;
			case R.id.config:
				Intent intent2 = new Intent(this, ConfigActivity.class);
				intent2.putExtra("SCREEN_ORIENTATION", getResources().getConfiguration().orientation);
				intent2.putExtra("FROM_PLAY", 1);
				startActivity(intent2);
				return true;
			case R.id.bookmark:
				bookMark();
				return true;
			case R.id.tts:
				showDialog(DIALOG_SET_TTS);
				return true;
			case R.id.sync:
				((TextView) findViewById(R.id.txt_sync)).setText(getString(R.string.sync) + " : " + syncValue + "ms");
				findViewById(R.id.sync_layout).setVisibility(View.VISIBLE);
				return true;
			case R.id.playback_speed:
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					View view = findViewById(R.id.speed_ctrl);
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
					if (view.getVisibility() == View.VISIBLE) {
						view.setVisibility(View.GONE);
						editor.putBoolean("SHOW_SPEEDCTRL",false);
						editor.commit();
					} else {
						view.setVisibility(View.VISIBLE);
						findViewById(R.id.speed_plus).setVisibility(View.VISIBLE);
						findViewById(R.id.speed_slow).setVisibility(View.VISIBLE);
						editor.putBoolean("SHOW_SPEEDCTRL",true);
						editor.commit();
					}
				} else {
					Toast.makeText(MoviePlayActivity2.this, "Available with Android 6.0 or above", Toast.LENGTH_SHORT).show();
				}
				break;
		}
		return false;
	}

	/**
	 * Routes the transport buttons; btn_1 to btn_3 and btn_11 to btn_33 share handlers, so either
	 * layout's buttons work.
	 */
	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
			case R.id.btn_more:
				PopupMenu popup = new PopupMenu(this, v);
				MenuInflater inflater = getMenuInflater();
				inflater.inflate(R.menu.menu_play, popup.getMenu());
				popup.setOnMenuItemClickListener(this);
				popup.show();
				break;
			case R.id.btn_1:
			case R.id.btn_11:
				moveBackward(1);
				layoutVideoCtrl.setVisibility(View.INVISIBLE);
				break;
			case R.id.btn_2:
			case R.id.btn_22:
				if (videoView.isPlaying())
					btnStartStop.setImageResource(R.drawable.ic_media_play_a);
				else
					btnStartStop.setImageResource(R.drawable.ic_media_pause_a);
				startStopListener.onClick(null);
				break;
			case R.id.btn_3:
			case R.id.btn_33:
				moveForward();
				layoutVideoCtrl.setVisibility(View.INVISIBLE);
				break;
		}
	}

	/**
	 * Toggles on isStudyingNow: pausing shows the paused controls and cancels the line timer;
	 * resuming stops any recording, starts the video and posts the next boundary scaled by speed.
	 */
	OnClickListener startStopListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (isStudyingNow) {
				layoutVideoCtrl.setVisibility(View.VISIBLE);
				mHandler.removeCallbacks(mTimeRunnable);
				videoView.pause();
				isStudyingNow = false;
			}
			else {
				StopAllRecording();
				layoutVideoCtrl.setVisibility(View.INVISIBLE);
				videoView.start();
				if (Comm.curTextPos < timeTextArray.size() - 1)
					mHandler.postDelayed(
						mTimeRunnable,
						(long) ((timeTextArray.get(Comm.curTextPos + 1).time - videoView.getCurrentPosition()) / speed));
				isStudyingNow = true;
			}
		}
	};
	/**
	 * Unlike startStopListener this only pauses, so calling it twice keeps playback paused; any
	 * exception is ignored.
	 */
	OnClickListener stopListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				if (layoutVideoCtrl != null)
					layoutVideoCtrl.setVisibility(View.VISIBLE);
				mHandler.removeCallbacks(mTimeRunnable);
				videoView.pause();
				isStudyingNow = false;
				smiAdapter.notifyDataSetChanged();
			}
			catch (Exception e) {
			}
		}
	};

	/**
	 * Builds each managed dialog when it is first shown. The TTS dialog's index equals the tts_how
	 * value and is saved as TTS_HOW; the repeat dialog preselects the entry whose value matches
	 * Comm.repeatCount, else the fourth; the caption dialog lists the classes, "All", then hide,
	 * matching changeCaption's positions.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		int repeatCountItem = 3;
		Dialog dialog = null;
		switch (id) {
			case DIALOG_SET_TTS:
				return new AlertDialog.Builder(this).
          setTitle(R.string.tts_setting_title).
          setSingleChoiceItems(R.array.sel_tts, Comm.tts_how, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dlgInf, int which) {
                dlgInf.dismiss();
                Comm.tts_how = which;
                startStopListener.onClick(null);
                SharedPreferences shrdPref = PreferenceManager.getDefaultSharedPreferences(MoviePlayActivity2.this);
            		Editor ed = shrdPref.edit();
            		ed.putInt("TTS_HOW", which);
            		ed.commit();
              }
            }).create();
			case DIALOG_RPT_CNT_CHOICE:
				final int[] repeatValue = getResources().getIntArray(R.array.rpt_count_value_int);
				for (int i = 0; i < repeatValue.length; i++) {
					if (Comm.repeatCount == repeatValue[i]) {
						repeatCountItem = i;
						break;
					}
				}
				Log.d(TAG, "rpt count=" + Comm.repeatCount);
				return new AlertDialog.Builder(this).
						setTitle(R.string.rpt_count).
						setSingleChoiceItems(R.array.select_dialog_items2, repeatCountItem, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								Comm.repeatCount = getResources().getIntArray(R.array.rpt_count_value_int)[item];
								Log.d(TAG, "rpt count=" + Comm.repeatCount);
								dialog.dismiss();
								setRepeatButtonImage();
								startStopListener.onClick(null);
							}
						}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int whichButton) {
											startStopListener.onClick(null);
										}
									}).create();
			// The exit dialog's middle button hands playback to Mp3Service from the start of the
			// current line, using the foreground start needed from Android O on; OK finishes,
			// cancel resumes.
			case DIALOG_KEY_BACK:
				stopListener.onClick(null);
				return new AlertDialog.Builder(MoviePlayActivity2.this)
            .setTitle(R.string.want_to_exit)
            .setMessage(R.string.click_soundplay_btn)
            .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog,
                            int whichButton) {
                    MoviePlayActivity2.this.finish();
                  }
                }
              )
							.setNeutralButton(R.string.play_sound, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int whichButton) {
                    mHandler.removeCallbacks(mTimeRunnable);
                    mHandler.removeCallbacks(mProgressRunnable);
                    Comm.lastVideoPos = videoView.getCurrentPosition();
                    finish();
                    videoView.stopPlayback();
                    Comm.lastVideoPos = timeTextArray.get(Comm.curTextPos).time;
                    Comm.mp3Path = Comm.videoPath;

                    Intent intent = new Intent(MoviePlayActivity2.this, Mp3Service.class);
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                      startForegroundService(intent);
                    } else {
                      startService(intent);
                    }
                  }
                }
              )
              .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int whichButton) {
                    startStopListener.onClick(null);
                  }
                }
              )
            .create();
			case DIALOG_CAPTION_CLASS_CHOICE:
        String items[] = new String[Comm.clsList.size() + 2];
        int i = 0;
        for (; i < Comm.clsList.size(); i++)
          items[i] = Comm.clsList.get(i);
        items[Comm.clsList.size()] = "All";
        items[Comm.clsList.size() + 1] = getString(R.string.hide_caption);
        return new AlertDialog.Builder(this)
          .setTitle(R.string.select_caption_dlg)
          .setSingleChoiceItems(items, Comm.caption_class, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();
                changeCaption(item);
              }
            }
          )
          .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int whichButton) {
                startStopListener.onClick(null);
              }
            }
          )
          .create();
    }
		return dialog;
	}

	/**
	 * Runs before every managed dialog appears: pauses, stores the position and cancels the line
	 * timer. The dictionary and exit dialogs are removed from the cache here so they are rebuilt
	 * the next time.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		stopListener.onClick(null);
		Comm.lastVideoPos = videoView.getCurrentPosition();
		mHandler.removeCallbacks(mTimeRunnable);
		switch (id) {
			case SEARCH_DICTIONARY:
				removeDialog(SEARCH_DICTIONARY);
				break;
			case DIALOG_KEY_BACK:
				removeDialog(DIALOG_KEY_BACK);
				break;
		}
		super.onPrepareDialog(id, dialog);
	}

	/**
	 * Draws one subtitle row per line with its time. With hide_word on, every non-space character
	 * after the first is masked, so "Hello there" shows as "H____ _____". The current row is
	 * highlighted, and the row before it too when the current line is of another class; A-B range
	 * rows are orange.
	 */
	class SmiAdapter extends ArrayAdapter<TimeText> {
		public SmiAdapter(Context context, ArrayList<TimeText> posts) {
			super(context, 0, posts);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			MyDataViewHolder holder;
			LayoutInflater inflater = LayoutInflater.from(getContext());
			final TimeText tt = getItem(position);
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.caption, null);
				holder = new MyDataViewHolder();
				holder.caption = (TextView) convertView.findViewById(R.id.word);
				holder.checkRepeat = (CheckBox) convertView.findViewById(R.id.checkBox1);
				convertView.setBackgroundColor(colorListBack);
				holder.caption.setTextColor(colorTxtNomal);
				holder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
				convertView.setTag(holder);
			} else {
				holder = (MyDataViewHolder) convertView.getTag();
			}
			if (Comm.hide_word != 0) {
        if (tt.text.length()>1) {
          String str = ("" + tt.text.charAt(0));
          holder.caption.setText(str+tt.text.substring(1).replaceAll("[^ ]", "_"));
        } else {
          holder.caption.setText(tt.text);
        }
      } else
			  holder.caption.setText(tt.text);
			holder.tvTime.setText(Comm.getDuration(tt.time / 1000));
			if (position == Comm.curTextPos) {
				holder.caption.setTextColor(colorTxtCurrent);
				convertView.setBackgroundColor(colorListBackCurrent);
			} else {
				holder.caption.setTextColor(colorTxtNomal);
				convertView.setBackgroundColor(colorListBack);
			}

			if (position == (Comm.curTextPos - 1) && position < timeTextArray.size() - 1) {
				TimeText time1 = getItem(position + 1);
				if (! tt.cls.equalsIgnoreCase(time1.cls)) convertView.setBackgroundColor(colorListBackCurrent);
			}
			if (tt.cls.equalsIgnoreCase(Comm.clsList.get(0)))
				holder.caption.setTextColor(colorTxtCurrent);
			else
				holder.caption.setTextColor(colorTxtCurrent2);
			if (Comm.abrpt_a == position)
				holder.caption.setTextColor(0xfff6781b);
			if (Comm.abrpt_a <= position && position <= Comm.abrpt_b)
				holder.caption.setTextColor(0xfff6781b);
			holder.caption.setTextSize(textSizePort);

			if (ABRepeatHow == 0){
        holder.checkRepeat.setVisibility(View.GONE);
        holder.tvTime.setVisibility(View.VISIBLE);
      } else {
				holder.checkRepeat.setVisibility(View.VISIBLE);
				final MyDataViewHolder finalHolder = holder;
				// Toggles this row's check; when this makes exactly two checked lines, every
				// non-blank line between them is checked as well: 5 checked, then tapping 9 checks
				// 6 to 8. The counting loop stops at the third check, so larger sets are left as
				// they are.
				holder.checkRepeat.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						tt.isRepeat = ! tt.isRepeat;
						finalHolder.checkRepeat.setChecked(tt.isRepeat);
						int setCnt = 0, lastPos=-1;
						for (int i=0; i < timeTextArray.size(); i++) {
							if (timeTextArray.get(i).isRepeat) {
								setCnt++;
								if (i != position) lastPos = i;
								if (setCnt>=3) break;
							}
						}
						if (tt.isRepeat && setCnt==2) { // already set one more
							if (position<lastPos) {
								for (int i=position; i < lastPos; i++) {
									if (timeTextArray.get(i).text.length()>0)
										timeTextArray.get(i).isRepeat=true;
								}
							} else {
								for (int i=lastPos; i < position; i++) {
									if (timeTextArray.get(i).text.length()>0)
										timeTextArray.get(i).isRepeat=true;
								}
							}
							notifyDataSetChanged();
						}
						if (setCnt>=1) btn_abrpt.setImageResource(R.drawable.abrpt_b);
						else btn_abrpt.setImageResource(R.drawable.abrpt_0);
					}
				});
				String txt = tt.text;
				holder.checkRepeat.setChecked(tt.isRepeat);
				if (txt.length() == 0)
					holder.checkRepeat.setVisibility(View.GONE);
				else
					holder.checkRepeat.setVisibility(View.VISIBLE);
			}
			return convertView;
		}

		/**
		 * Holds a row's views in the row's tag, so recycled rows skip the findViewById calls.
		 */
		class MyDataViewHolder {
			TextView caption;
			CheckBox checkRepeat;
			TextView tvTime;
		}
	}

	/**
	 * Pauses and offers the words of the current text for lookup. "- " is removed first, then the
	 * text splits on spaces and punctuation: "- Where's the car?" gives "Where's", "the", "car".
	 * Picking a word passes it with the whole sentence to Comm.addNewWord; "search all" joins
	 * every word with spaces; cancel resumes.
	 */
	public void searchWordByDict() { // for dictionary
		Comm.lastVideoPos = videoView.getCurrentPosition();
		if (curTextForDictionary.length() == 0)
			return;
		mHandler.removeCallbacks(mTimeRunnable);

		stopListener.onClick(null);
		StringTokenizer tokens = new StringTokenizer(curTextForDictionary.replace("- ", ""),
				" ,_[]().!?+*@#$%^&*\t\n\r\"");
		final String[] items = new String[tokens.countTokens()];
		int i = 0;
		while (tokens.hasMoreTokens()) {
			items[i] = tokens.nextToken();
			i++;
		}
		new AlertDialog.Builder(this).setTitle(R.string.search_dictionary).
                setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                Intent intent = new Intent(MoviePlayActivity2.this,
                                        DictionaryActivity.class);
                                intent.putExtra("SCREEN_ORIENTATION",
                                        getResources().getConfiguration().orientation);
                                Comm.addNewWord(items[item], curTextForDictionary);
                                startActivity(intent);
                            }
                        }).setPositiveButton(R.string.search_all,
                        new DialogInterface.OnClickListener() {
                            @Override
              public void onClick(DialogInterface dialog, int which) {
                curTextForDictionary = "";
                for (int j=0; j < items.length; j++)
                	curTextForDictionary += (items[j] + " ");
                Intent intent = new Intent(MoviePlayActivity2.this, DictionaryActivity.class);
                intent.putExtra("SCREEN_ORIENTATION", getResources().getConfiguration().orientation);
                Comm.addNewWord(curTextForDictionary, "");
                startActivity(intent);
              }
            }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                	startStopListener.onClick(null);
                }
              }).create().show();
	}

	/**
	 * Headset-plug receiver created once in registerRemoteControl and unregistered in
	 * unregisterRemoteControl.
	 */
	private RemoteControlReceiver headsetReceiver;
	/**
	 * Looks up AudioManager's media-button registration methods by reflection once and caches them
	 * statically; if they are missing the fields stay null and registration skips that step.
	 */
	private static void initializeRemoteControlRegistrationMethods() {
		try {
			if (mRegisterMediaButtonEventReceiver == null)
				mRegisterMediaButtonEventReceiver = AudioManager.class.getMethod("registerMediaButtonEventReceiver", new Class[] { ComponentName.class});

			if (mUnregisterMediaButtonEventReceiver == null)
				mUnregisterMediaButtonEventReceiver = AudioManager.class.getMethod("unregisterMediaButtonEventReceiver", new Class[] { ComponentName.class});
		}
		catch (NoSuchMethodException e) {
		}
	}

	private ComponentName mRemoteControlResponder;
	/**
	 * Registers the headset-plug receiver, then the media-button component through the cached
	 * method. A failure inside the invoked method is rethrown as its original runtime exception or
	 * error.
	 */
	private void registerRemoteControl() {
		try {
			if (headsetReceiver == null) {
				headsetReceiver = new RemoteControlReceiver();
			}
			IntentFilter filter = new IntentFilter( Intent.ACTION_HEADSET_PLUG );
			registerReceiver(headsetReceiver, filter);

			if (mRegisterMediaButtonEventReceiver == null) return;
			mRegisterMediaButtonEventReceiver.invoke(audioMgr, mRemoteControlResponder);
		}
		catch (InvocationTargetException ite) {
			Throwable cause = ite.getCause();
			if (cause instanceof RuntimeException) throw (RuntimeException) cause;
			else if (cause instanceof Error) throw (Error) cause;
			else throw new RuntimeException(ite);
		}
		catch (IllegalAccessException ie) {
			Log.e("MyApp", "unexpected " + ie);
		}
	}

	/**
	 * Counterpart of registerRemoteControl, called from onDestroy only for the instance held in
	 * m_moviePlayActivity.
	 */
	private void unregisterRemoteControl() {
		try {
			if (headsetReceiver != null) {
				unregisterReceiver(headsetReceiver);
			}

			if (mUnregisterMediaButtonEventReceiver == null) return;
			mUnregisterMediaButtonEventReceiver.invoke(audioMgr, mRemoteControlResponder);
		}
		catch (InvocationTargetException ite) {
			Throwable cause = ite.getCause();
			if (cause instanceof RuntimeException) throw (RuntimeException) cause;
			else if (cause instanceof Error) throw (Error) cause;
			else throw new RuntimeException(ite);
		}
		catch (IllegalAccessException ie) {
			System.err.println("unexpected " + ie);
		}
	}

	private static Method mRegisterMediaButtonEventReceiver;
	private static Method mUnregisterMediaButtonEventReceiver;
	/**
	 * Static pointer to the active instance, set in onPrepared and onResume and cleared in
	 * onDestroy only when it still points there.
	 */
	public static MoviePlayActivity2 m_moviePlayActivity = null;

	/**
	 * Coming back from the dictionary while studying: isStudyingNow is set false first so the
	 * toggle takes its resume branch.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == SEARCH_DICTIONARY && isStudyingNow) {
			isStudyingNow = false;
			startStopListener.onClick(null);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Counts -2 to 0 share one icon; values not listed leave the current image in place.
	 */
	public void setRepeatButtonImage() {
		ImageView imgRpt = (ImageView) findViewById(R.id.btn_rpt);
		switch (Comm.repeatCount) {
		case 0:
		case -1:
		case -2:
			imgRpt.setImageResource(R.drawable.rpta);
			break;
		case 1:
			imgRpt.setImageResource(R.drawable.rpt);
			break;
		case 2:
			imgRpt.setImageResource(R.drawable.rpt2);
			break;
		case 3:
			imgRpt.setImageResource(R.drawable.rpt3);
			break;
		case 4:
			imgRpt.setImageResource(R.drawable.rpt4);
			break;
		case 5:
			imgRpt.setImageResource(R.drawable.rpt5);
			break;
		case 6:
			imgRpt.setImageResource(R.drawable.rpt6);
			break;
		case 10:
		case 20:
		case 30:
		case 50:
		case 100:
			imgRpt.setImageResource(R.drawable.rpt_999);
			break;
	    }
	}

	/**
	 * pos is the caption dialog index: clsList.size() + 1 hides captions and saves clsCaption 0.
	 * Picking the current class only shows the caption again. Otherwise A-B points are cleared,
	 * clsCaption becomes pos + 1, and with two or more classes the list, adapter and current line
	 * are rebuilt; with classes [en, ko], pos 2 shows all lines and hides the check button.
	 */
	public void changeCaption(int pos) {
		if (pos == Comm.clsList.size() + 1) {
			Comm.isShowCaption = false;
			tvCurTimeText.setVisibility(View.GONE);
			tvCurTimeText2.setVisibility(View.GONE);
			Comm.clsCaption = 0;
			SharedPreferences mPrefs = getSharedPreferences("MOVIE_ENGLISH", 0);
			Editor ed = mPrefs.edit();
			ed.putInt(Comm.videoPath + "clsCaption", Comm.clsCaption);
			ed.commit();
			return;
		}
		tvCurTimeText.setVisibility(View.VISIBLE);
		Comm.isShowCaption = true;
		if (Comm.caption_class == pos)
			return;
		Comm.abrpt_state = 0;
		Comm.abrpt_a = -1;
		Comm.abrpt_b = -1;
		if (ABRepeatHow == 0) {
			btn_abrpt.setImageResource(R.drawable.abrpt_0);
			smiAdapter.notifyDataSetChanged();
		}
		Comm.caption_class = pos;
		Comm.clsCaption = pos + 1;
		if (Comm.hide_word != 0)
			findViewById(R.id.btn_check).setVisibility(View.VISIBLE);

		if (Comm.clsList.size() > 1) {
			if (pos == 0) {
				timeTextArray = Comm.timeTextArray;
				tvCurTimeText.setVisibility(View.VISIBLE);
				tvCurTimeText2.setVisibility(View.INVISIBLE);
				Comm.clsCaption = 1;
			}
			else if (pos == 1) {
				timeTextArray = Comm.timeTextArray2;
				tvCurTimeText.setVisibility(View.VISIBLE);
				tvCurTimeText2.setVisibility(View.INVISIBLE);
				Comm.clsCaption = 2;
			}
			else if (pos == 2) {
				timeTextArray = Comm.timeTextArrayAll;
				tvCurTimeText.setVisibility(View.VISIBLE);
				tvCurTimeText2.setVisibility(View.VISIBLE);
				Comm.clsCaption = 3;
				findViewById(R.id.btn_check).setVisibility(View.GONE);
			}
			Comm.timeTextCur = timeTextArray;
			if (ABRepeatHow == 1) {
				boolean isRepeat = false;
				for (int i=0; i< timeTextArray.size(); i++) {
						if (timeTextArray.get(i).isRepeat) {
							 btn_abrpt.setImageResource(R.drawable.abrpt_b);
							 isRepeat=true;
							 break;
						}
				}
				if (! isRepeat) {
					btn_abrpt.setImageResource(R.drawable.abrpt_0);
				}
			}
			smiAdapter = new SmiAdapter(this, timeTextArray);
			list.setAdapter(smiAdapter);
			Comm.findCurTextPosByVideoPosition(videoView.getCurrentPosition());
			moveListViewtoCurrentPosition(false);
		}
		SharedPreferences mPrefs = getSharedPreferences("MOVIE_ENGLISH", 0);
		Editor ed = mPrefs.edit();
		ed.putInt(Comm.videoPath + "clsCaption", Comm.clsCaption);
		ed.commit();
	}

	/**
	 * Replaces the subtitles with the given .smi or .srt file: every shared list and the class
	 * list are cleared, the file is parsed, and the lines are sorted and split as in onCreate,
	 * with a blank entry at 100 ms at the head of each list. The caption then goes back to the
	 * first class.
	 */
	public void loadSubtitle(String smi) {
		if (new File(smi).exists() == false)
			return;
		if (Comm.timeTextArray != null)
			Comm.timeTextArray.clear();
		if (Comm.timeTextArray2 != null)
			Comm.timeTextArray2.clear();
		if (Comm.timeTextArrayAll != null)
			Comm.timeTextArrayAll.clear();
		Comm.timeTextCur = null;
		if (Comm.clsList != null)
			Comm.clsList.clear();
		if (smi.endsWith(".smi")) {
			SmiToTextNew.getConvertedList(smi);
		}
		else if (smi.endsWith(".srt")) {
			try {
				SrtToText.getConvertedList(smi);
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		int len = timeTextArray.size();
		TimeText tmp[] = new TimeText[len];
		timeTextArray.toArray(tmp);
		Arrays.sort(tmp, new MyComparator());
		timeTextArray.clear();
		for (int i = 0; i < len; i++) {
			TimeText time1 = tmp[i];
			Comm.timeTextArrayAll.add(time1);
		}
		if (Comm.clsList.size() > 1)
			for (int i = 0; i < Comm.timeTextArrayAll.size(); i++) {
				TimeText time1 = Comm.timeTextArrayAll.get(i);
				if (Comm.clsList.get(0).equals(time1.cls))
					Comm.timeTextArray.add(time1);
				else
					Comm.timeTextArray2.add(time1);
			}
		else {
			timeTextArray.addAll(Comm.timeTextArrayAll);
			Comm.timeTextArrayAll.clear();
		}
		Comm.timeTextCur = timeTextArray;
		Comm.timeTextArrayAll.add(0, new TimeText(100, "", ""));
		Comm.timeTextArray.add(0, new TimeText(100, "", ""));
		Comm.timeTextArray2.add(0, new TimeText(100, "", ""));
		smiAdapter.notifyDataSetChanged();
		witchButton = 0;
		tvCurTimeText.setText(null);
		tvCurTimeText2.setText(null);
		changeCaption(witchButton);
		autoScrollRockCount = 0;
		moveListViewtoCurrentPosition(false);
	}

	/**
	 * Volume steps added to the music stream while a recording plays back, read from RECORD_VOLUME
	 * in onResume.
	 */
	int record_play_gain=0;
	/**
	 * Volume before that boost; 0 means nothing needs restoring.
	 */
	int preAudioVolume=0;
	boolean canRecord = false;
	/**
	 * Makes a new recorder for each take. The calls follow the order MediaRecorder requires:
	 * source, output format, encoder, output file, then prepare; a failure only logs and leaves
	 * isRecordReady unchanged.
	 */
	void RecordPrepare() {
		try {
			if (this.redordingFile == null) this.redordingFile = new File(getFilesDir(), "meplay_recording.amr").getPath();
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
			recorder.setOutputFile(redordingFile);
			recorder.prepare();
			isRecordReady = true;
		}
		catch (IllegalStateException e) {
			Log.d("ME", "IllegalStateError");
			e.printStackTrace();
		}
		catch (IOException e) {
			Log.d("ME", "IllegalStateError");
			e.printStackTrace();
		}
	}

	/**
	 * Prepares and starts a take, then vibrates for 80 ms as a cue when vibration is on.
	 */
	void RecordStart() {
		try {
			RecordPrepare();
			recorder.start();
		}
		catch (IllegalStateException e) {
			e.printStackTrace();
			isRecordReady = false;
		}
    if (Comm.vibrate) try {
      ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(80);
    } catch(Exception e) {

    }
	}

  ImageView btn_abrpt;

	/**
	 * Cancels any pending record or playback step, hides the recording indicator and stops both
	 * the playback and the recorder, ignoring state errors; called before any path that resumes
	 * the video.
	 */
	void StopAllRecording() {
		mHandler.removeCallbacks(mRecordPlayRunnable);
    mHandler.removeCallbacks(mRecordRunnableNew);
		findViewById(R.id.record).setVisibility(View.GONE);
		try {
			if (mp3p != null)
				mp3p.stop();
		}
		catch (IllegalStateException e) {
		}
		try {
			if (recorder != null) {
				recorder.stop();
				recorder.release();
				recorder = null;
			}
		}
		catch (IllegalStateException e) {
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

}
