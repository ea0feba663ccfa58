package com.solvino.movie.english.lite;

/**
 * The caption player in landscape; MoviePlayActivity2 picks the landscape layout by this class's
 * name.
 */
public class MoviePlayLandscapeActivity extends MoviePlayActivity2 {
}
