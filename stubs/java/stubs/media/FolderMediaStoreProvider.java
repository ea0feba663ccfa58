// Stand-in for the device's MediaStore (host only): answers MediaStore.Video.Media queries from the video files under one folder.
package stubs.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Register it with Robolectric.setupContentProvider(FolderMediaStoreProvider.class, "media") after
 * setFolder(dir). Each query scans dir afresh (recursively) for video files by extension. A row's _id
 * is taken from its absolute path, so it stays the same between scans. DURATION (ms) comes from an
 * optional durations.properties in dir (file name = ms), else 0. delete() of a row URI hides that row;
 * the file itself is left alone. Other MediaStore URIs (thumbnails, audio, files) answer null.
 */
public class FolderMediaStoreProvider extends ContentProvider {
	private static final String[] COLUMNS = {
		MediaStore.Video.Media._ID,
		MediaStore.Video.Media.TITLE,
		MediaStore.Video.Media.DATA,
		MediaStore.Video.Media.DATE_ADDED,
		MediaStore.Video.Media.DISPLAY_NAME,
		MediaStore.Video.Media.SIZE,
		MediaStore.Video.Media.DURATION,
		MediaStore.Video.Media.MIME_TYPE
	};
	private static final Map<String, String> MIME_TYPES = new HashMap<String, String>();
	static {
		MIME_TYPES.put("mp4", "video/mp4");
		MIME_TYPES.put("m4v", "video/x-m4v");
		MIME_TYPES.put("mkv", "video/x-matroska");
		MIME_TYPES.put("avi", "video/avi");
		MIME_TYPES.put("3gp", "video/3gpp");
		MIME_TYPES.put("webm", "video/webm");
		MIME_TYPES.put("mov", "video/quicktime");
		MIME_TYPES.put("wmv", "video/x-ms-wmv");
		MIME_TYPES.put("flv", "video/x-flv");
		MIME_TYPES.put("mpg", "video/mpeg");
		MIME_TYPES.put("mpeg", "video/mpeg");
		MIME_TYPES.put("ts", "video/mp2ts");
	}
	private static final int VIDEOS = 1;
	private static final int VIDEO_ID = 2;
	private static final Pattern EQUALS_ARG = Pattern.compile("\\s*(\\w+)\\s*=\\s*\\?\\s*");

	private static File folder;

	private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
	private final Set<String> deleted = Collections.synchronizedSet(new HashSet<String>());

	/** The folder whose video files the provider answers with; null answers no rows. */
	public static void setFolder(File dir) {
		folder = dir;
	}

	@Override
	public boolean onCreate() {
		matcher.addURI(MediaStore.AUTHORITY, "*/video/media", VIDEOS);
		matcher.addURI(MediaStore.AUTHORITY, "*/video/media/#", VIDEO_ID);
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int match = matcher.match(uri);
		if (match == UriMatcher.NO_MATCH)
			return null;
		String[] columns = projection != null ? projection : COLUMNS;
		for (String column : columns) {
			if (!Arrays.asList(COLUMNS).contains(column))
				throw new IllegalArgumentException("Column " + column + " is not served by " + getClass().getSimpleName());
		}
		List<Object[]> rows = rows(match == VIDEO_ID ? Long.parseLong(uri.getLastPathSegment()) : -1);
		Matcher m = selection != null ? EQUALS_ARG.matcher(selection) : null;
		// Any selection other than a single "column = ?" with one argument, or one naming an
		// unlisted column, is ignored and all rows are returned, whereas MediaStore applies the
		// full SQL WHERE clause.
		if (m != null && m.matches() && selectionArgs != null && selectionArgs.length == 1) {
			int col = Arrays.asList(COLUMNS).indexOf(m.group(1));
			if (col >= 0) {
				for (int i = rows.size() - 1; i >= 0; i--) {
					if (!String.valueOf(rows.get(i)[col]).equals(selectionArgs[0]))
						rows.remove(i);
				}
			}
		}
		// Only plain column names with an optional ASC or DESC are understood, and any other term
		// throws, unlike an SQL ORDER BY, which accepts expressions.
		if (sortOrder != null)
			sort(rows, sortOrder);
		MatrixCursor cursor = new MatrixCursor(columns, rows.size());
		for (Object[] row : rows) {
			Object[] values = new Object[columns.length];
			for (int i = 0; i < columns.length; i++)
				values[i] = row[Arrays.asList(COLUMNS).indexOf(columns[i])];
			cursor.addRow(values);
		}
		return cursor;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// A collection URI or a selection removes nothing and gives 0, whereas MediaStore deletes
		// every matching row.
		if (matcher.match(uri) != VIDEO_ID)
			return 0;
		List<Object[]> rows = rows(Long.parseLong(uri.getLastPathSegment()));
		for (Object[] row : rows)
			deleted.add((String) row[2]);
		return rows.size();
	}

	@Override
	public String getType(Uri uri) {
		int match = matcher.match(uri);
		if (match == VIDEOS)
			return "vnd.android.cursor.dir/video";
		if (match == VIDEO_ID) {
			List<Object[]> rows = rows(Long.parseLong(uri.getLastPathSegment()));
			return rows.isEmpty() ? null : (String) rows.get(0)[7];
		}
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Always answers null and adds no row, unlike MediaStore, which inserts the row and
		// returns its URI.
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Changes nothing and reports 0 rows, whereas MediaStore updates the matching rows.
		return 0;
	}

	/** The rows in COLUMNS order, in path order; only the row with that id when id >= 0. */
	private List<Object[]> rows(long id) {
		List<Object[]> rows = new ArrayList<Object[]>();
		if (folder == null || !folder.isDirectory())
			return rows;
		List<File> files = new ArrayList<File>();
		scan(folder, files);
		Collections.sort(files);
		Properties durations = new Properties();
		File durationsFile = new File(folder, "durations.properties");
		if (durationsFile.isFile()) {
			try (InputStream in = new FileInputStream(durationsFile)) {
				durations.load(in);
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		for (File file : files) {
			String path = file.getAbsolutePath();
			long rowId = path.hashCode() & 0x7fffffffL;
			if (deleted.contains(path) || (id >= 0 && rowId != id))
				continue;
			String name = file.getName();
			int dot = name.lastIndexOf('.');
			rows.add(new Object[] {
				rowId,
				name.substring(0, dot),
				path,
				file.lastModified() / 1000,
				name,
				file.length(),
				Long.parseLong(durations.getProperty(name, "0").trim()),
				MIME_TYPES.get(name.substring(dot + 1).toLowerCase(Locale.ROOT))
			});
		}
		return rows;
	}

	private static void scan(File dir, List<File> files) {
		File[] children = dir.listFiles();
		if (children == null)
			return;
		for (File child : children) {
			String name = child.getName();
			int dot = name.lastIndexOf('.');
			if (child.isDirectory())
				scan(child, files);
			else if (dot > 0 && MIME_TYPES.containsKey(name.substring(dot + 1).toLowerCase(Locale.ROOT)))
				files.add(child);
		}
	}

	/** Sorts by "column [ASC|DESC]" terms, comma-separated, as SQL's ORDER BY would. */
	private static void sort(List<Object[]> rows, String sortOrder) {
		final List<int[]> keys = new ArrayList<int[]>();
		for (String term : sortOrder.split(",")) {
			String[] words = term.trim().split("\\s+");
			int col = Arrays.asList(COLUMNS).indexOf(words[0]);
			if (col < 0)
				throw new IllegalArgumentException("Cannot sort by " + words[0]);
			boolean desc = words.length > 1 && words[words.length - 1].equalsIgnoreCase("DESC");
			keys.add(new int[] {col, desc ? -1 : 1});
		}
		Collections.sort(rows, new Comparator<Object[]>() {
			@Override
			@SuppressWarnings("unchecked")
			public int compare(Object[] a, Object[] b) {
				for (int[] key : keys) {
					Comparable<Object> x = (Comparable<Object>) a[key[0]];
					Object y = b[key[0]];
					int c = x == null ? (y == null ? 0 : -1) : (y == null ? 1 : x.compareTo(y));
					if (c != 0)
						return c * key[1];
				}
				return 0;
			}
		});
	}
}
