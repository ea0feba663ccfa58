/*
 * Sorts bookmarks by movie_file ignoring case, then by ascending mark_point, the difference cast
 * to int.
 */
package com.solvino.movie.english.lite;

import java.util.Comparator;

class MyComparatorBookmark implements Comparator<BookmarkItem>{

	@Override
	public int compare(BookmarkItem lhs, BookmarkItem rhs) {
		if(lhs.movie_file.compareToIgnoreCase(rhs.movie_file)==0) return (int)(lhs.mark_point-rhs.mark_point);
		else return lhs.movie_file.compareToIgnoreCase(rhs.movie_file);
			
	}

}
