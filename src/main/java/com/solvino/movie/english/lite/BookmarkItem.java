package com.solvino.movie.english.lite;

/**
 * A bookmark: the video's path, the point in ms and the caption line it was taken at.
 */
public class BookmarkItem {
	String movie_file;
	long mark_point;
	String example;
}
