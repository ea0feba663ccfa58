package com.solvino.movie.english.lite;

/**
 * A folder holding videos; data is its path.
 */
public class Folder {
	String data;

	Folder(String data) {
		this.data = data;
	}
}
