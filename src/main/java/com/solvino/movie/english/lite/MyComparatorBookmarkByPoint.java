/*
 * Sorts bookmarks by ascending mark_point, logging each comparison; the difference is cast to int.
 */
package com.solvino.movie.english.lite;

import android.util.Log;

import java.util.Comparator;

class MyComparatorBookmarkByPoint implements Comparator<BookmarkItem>{

	@Override
	public int compare(BookmarkItem lhs, BookmarkItem rhs) {
		Log.d("ME", "sortBookmark by Point");
		return (int)(lhs.mark_point-rhs.mark_point);
			
	}

}
