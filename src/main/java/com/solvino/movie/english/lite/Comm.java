package com.solvino.movie.english.lite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.MediaPlayer;
import android.provider.MediaStore;
import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * State shared by all screens: the caption lists of the video being played, the playback and
 * study values, the video, folder, bookmark and word lists, and the database behind them.
 */
public class Comm {
	// captions of the current video
	static ArrayList<TimeText> timeTextArray = new ArrayList<TimeText>();
	static ArrayList<TimeText> timeTextArray2 = new ArrayList<TimeText>();
	static ArrayList<TimeText> timeTextArrayAll = new ArrayList<TimeText>();
	static ArrayList<TimeText> timeTextCur = null;
	static ArrayList<String> clsList = new ArrayList<String>();
	static int tedDuration = 0, tedIntroDuration = 0;

	static ArrayList<MovieInfo> moviesList = new ArrayList<MovieInfo>();
	static ArrayList<MovieInfo> showList = new ArrayList<MovieInfo>();
	static ArrayList<Folder> foldersList = new ArrayList<Folder>();
	static ArrayList<BookmarkItem> bookmarksList = new ArrayList<BookmarkItem>();
	/** Looked-up words, newest first: {word, sentence}. */
	static ArrayList<String[]> wordsList = new ArrayList<String[]>();

	// the video being played, and the audio-only player of Mp3Service
	static MediaPlayer mp = null;
	static String mp3Path = "";
	static String videoPath, title, media_type = "";
	static int duration = 0, lastVideoPos = 0, listPos = -1, curTextPos = 0;
	/** 1 once the list has chosen a video: the player then loads its saved values once. */
	static int fromList = 0;

	// study values: plain playback (repeatCount -1: no repeat) until setStudyMode loads them
	static int abrpt_a = -1, abrpt_b = -1, abrpt_state = 0;
	static int repeatCount = -1;
	static boolean isRepeatAfterMe = false;
	static int tts_how = 1, rec_time = 120, hide_word = 0;
	static int clsCaption = 1, caption_class = 0;
	static boolean isShowCaption = true, blankSkip = false, autoScroll = true, vibrate = true;

	static SQLiteDatabase db = null;

	public static void clearMoviePlayData() {
		timeTextArray.clear();
		timeTextArray2.clear();
		timeTextArrayAll.clear();
		clsList.clear();
		timeTextCur = null;
		curTextPos = 0;
		abrpt_a = -1;
		abrpt_b = -1;
		abrpt_state = 0;
		fromList = 1;
	}

	/**
	 * Every video of the MediaStore into moviesList, and the folders holding them into
	 * foldersList.
	 */
	public static void loadMoviesList(Context context) {
		moviesList.clear();
		foldersList.clear();
		Cursor c = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Video.Media._ID, MediaStore.Video.Media.TITLE,
						MediaStore.Video.Media.DATA, MediaStore.Video.Media.DATE_ADDED,
						MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DURATION },
				null, null, MediaStore.Video.Media.TITLE + " ASC");
		if (c == null) return;
		ArrayList<String> flds = new ArrayList<String>();
		while (c.moveToNext()) {
			MovieInfo m = new MovieInfo();
			m.id = c.getInt(0);
			m.title = c.getString(1);
			m.data = c.getString(2);
			m.date = c.getString(3);
			m.displayName = c.getString(4);
			m.duration = c.getInt(5);
			moviesList.add(m);
			String fld = m.data.substring(0, Math.max(0, m.data.lastIndexOf("/")));
			if (!flds.contains(fld)) {
				flds.add(fld);
				foldersList.add(new Folder(fld));
			}
		}
		c.close();
	}

	/** 75 gives "01:15", 3725 gives "1:02:05". */
	public static String getDuration(int sec) {
		if (sec >= 3600)
			return String.format("%d:%02d:%02d", sec / 3600, sec / 60 % 60, sec % 60);
		return String.format("%02d:%02d", sec / 60, sec % 60);
	}

	/** The short weekday name of a yyyy-MM-dd date, or "" if it does not parse. */
	public static String getDateDay(String date, Context context) {
		try {
			Date d = new SimpleDateFormat("yyyy-MM-dd").parse(date);
			return DateUtils.formatDateTime(context, d.getTime(), DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY);
		} catch (Exception e) {
			return "";
		}
	}

	/** The play count a line starts with: the play just begun. */
	public static int getRepeatCount() {
		return 1;
	}

	/** curTextPos becomes the last line of timeTextCur that starts at or before ms. */
	public static void findCurTextPosByVideoPosition(int ms) {
		if (timeTextCur == null) return;
		int pos = 0;
		for (int i = 0; i < timeTextCur.size(); i++) {
			if (timeTextCur.get(i).time > ms) break;
			pos = i;
		}
		curTextPos = pos;
	}

	// database
	static class DBHelper extends SQLiteOpenHelper {
		DBHelper(Context context) {
			super(context, "meplayer.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE study (path TEXT, day TEXT, time INTEGER, PRIMARY KEY(path, day))");
			db.execSQL("CREATE TABLE words (word TEXT, sentence TEXT)");
			db.execSQL("CREATE TABLE bookmarks (movie_file TEXT, mark_point INTEGER, example TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	public static void openDatabase(Context context) {
		if (db == null || !db.isOpen())
			db = new DBHelper(context.getApplicationContext()).getWritableDatabase();
	}

	public static void closeDatabase() {
		if (db != null) db.close();
		db = null;
	}

	static String today() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	/** Adds ms to today's study time of the video. */
	public static void updateStudyTime(String path, int ms) {
		if (db == null || path == null) return;
		String[] args = { path, today() };
		db.execSQL("INSERT OR IGNORE INTO study (path, day, time) VALUES (?, ?, 0)", args);
		db.execSQL("UPDATE study SET time = time + ? WHERE path = ? AND day = ?", new Object[] { ms, path, args[1] });
	}

	/** The video's study time of all days, in ms. */
	public static int getStudyTime(String path) {
		return (int) sum("SELECT SUM(time) FROM study WHERE path = ?", new String[] { path });
	}

	public static long getStudyTimeSum() {
		return sum("SELECT SUM(time) FROM study", null);
	}

	static long sum(String sql, String[] args) {
		if (db == null) return 0;
		Cursor c = db.rawQuery(sql, args);
		long sum = c.moveToFirst() ? c.getLong(0) : 0;
		c.close();
		return sum;
	}

	public static void DeleteStudyTime(String path) {
		if (db != null) db.delete("study", "path = ?", new String[] { path });
	}

	/** One item a day, newest first; null while the database is closed. */
	public static ArrayList<StudyItem> getStudyHistoryAll() {
		return studyHistory("SELECT day, SUM(time) FROM study GROUP BY day ORDER BY day DESC", null);
	}

	/** The days in [from, to), newest first; null while the database is closed. */
	public static ArrayList<StudyItem> getStudyHistoryByDatel(String from, String to) {
		return studyHistory("SELECT day, SUM(time) FROM study WHERE day >= ? AND day < ? GROUP BY day ORDER BY day DESC",
				new String[] { from, to });
	}

	static ArrayList<StudyItem> studyHistory(String sql, String[] args) {
		if (db == null) return null;
		ArrayList<StudyItem> list = new ArrayList<StudyItem>();
		Cursor c = db.rawQuery(sql, args);
		while (c.moveToNext()) {
			StudyItem si = new StudyItem(c.getString(0));
			si.studyTime = c.getInt(1);
			list.add(si);
		}
		c.close();
		return list;
	}

	/** Opens the database if needed and loads the looked-up words, newest first. */
	public static void loadDictHistory(Context context) {
		openDatabase(context);
		wordsList.clear();
		Cursor c = db.rawQuery("SELECT word, sentence FROM words ORDER BY rowid DESC", null);
		while (c.moveToNext()) wordsList.add(new String[] { c.getString(0), c.getString(1) });
		c.close();
	}

	/** Stores a looked-up word with the sentence it came from; it becomes the first of wordsList. */
	public static void addNewWord(String word, String sentence) {
		ContentValues v = new ContentValues();
		v.put("word", word);
		v.put("sentence", sentence);
		if (db != null) db.insert("words", null, v);
		wordsList.add(0, new String[] { word, sentence });
	}

	public static void addBookmark(BookmarkItem bookmark) {
		ContentValues v = new ContentValues();
		v.put("movie_file", bookmark.movie_file);
		v.put("mark_point", bookmark.mark_point);
		v.put("example", bookmark.example);
		if (db != null) db.insert("bookmarks", null, v);
		bookmarksList.add(bookmark);
	}

	/** Loads every stored bookmark into bookmarksList. */
	public static void loadBookmarks(Context context) {
		openDatabase(context);
		bookmarksList.clear();
		Cursor c = db.rawQuery("SELECT movie_file, mark_point, example FROM bookmarks", null);
		while (c.moveToNext()) {
			BookmarkItem b = new BookmarkItem();
			b.movie_file = c.getString(0);
			b.mark_point = c.getLong(1);
			b.example = c.getString(2);
			bookmarksList.add(b);
		}
		c.close();
	}
}
