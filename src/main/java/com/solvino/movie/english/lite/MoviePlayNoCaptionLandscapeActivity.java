package com.solvino.movie.english.lite;

/**
 * The player without captions in landscape; MoviePlayNoCaptionActivity picks the landscape layout
 * by this class's name.
 */
public class MoviePlayNoCaptionLandscapeActivity extends MoviePlayNoCaptionActivity {
}
