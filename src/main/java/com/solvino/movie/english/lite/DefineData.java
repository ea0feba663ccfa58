/*
 * An interface of string constants, one key value and six short names, that classes implementing
 * it can use without qualification.
 */
package com.solvino.movie.english.lite;

public interface DefineData {
    // for flurry Analytics
    final String FLURRY_APP_KEY = "YOUR_FLURRY_APP_KEY";

    final String FLURRY_SUBTITLE_TYPE = "SUBTITLE_TYPE";
    final String FLURRY_VIDEO_LIST = "VIDEO_LIST";
    final String FLURRY_LIST_COUNT = "LIST_COUNT";
    final String FLURRY_VIDEO_PLAY = "VIDEO_PLAY";
    final String FLURRY_ADD_BOOKMARK = "ADD_BOOKMARK";
    final String FLURRY_SEARCH_DICTIONARY = "SEARCH_DICT";
}
