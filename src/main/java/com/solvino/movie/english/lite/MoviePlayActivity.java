package com.solvino.movie.english.lite;

/**
 * The caption player in portrait; MoviePlayActivity2 picks the layout by this class's name.
 */
public class MoviePlayActivity extends MoviePlayActivity2 {
}
