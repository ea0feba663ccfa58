package com.solvino.movie.english.lite;

/**
 * One caption line: its start time in ms, its text and its caption class. isRepeat marks the line
 * for the marked-lines repeat.
 */
public class TimeText {
	int time;
	String text;
	String cls;
	boolean isRepeat = false;

	TimeText(int time, String text, String cls) {
		this.time = time;
		this.text = text;
		this.cls = cls;
	}
}
