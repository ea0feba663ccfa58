package com.solvino.movie.english.lite;

/**
 * One video of the MediaStore: id is its _ID, data its path, date its DATE_ADDED as text,
 * duration in ms. subtitleType is filled later from the sidecar file ("smi", "srt", "ted").
 */
public class MovieInfo {
	int id;
	String title;
	String data;
	String displayName;
	String date;
	String subtitleType = "";
	int duration;
}
