/*
 * A SeekBar subclass with only the attribute-set constructor, adding no behavior.
 */
package com.solvino.movie.english.lite;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class MySeekBar extends SeekBar {
  	  public MySeekBar(Context context, AttributeSet attrs) {
  	        super(context, attrs);
  	    }
  	}
