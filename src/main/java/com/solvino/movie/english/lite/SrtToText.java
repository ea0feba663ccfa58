/*
 * Parses a SubRip subtitle file into timed text entries appended to the shared Comm.timeTextArray.
 * The charset is guessed from the first 1024 bytes and the file is reopened to decode. Each block
 * gives a start entry with its text and, when its end time is later, an empty end entry. The same
 * gap adjustment as the SMI parser merges or shifts empty markers. "SRT" is used as the class of
 * each entry.
 */
package com.solvino.movie.english.lite;

import android.util.Log;

import com.ibm.icu.text.CharsetDetector;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class SrtToText {
	
	public static ArrayList<TimeText> getConvertedList(String fn) throws IOException {
        CharsetDetector detector = new CharsetDetector();
        FileInputStream fis = new FileInputStream(fn);
        try {
        byte[] buf = new byte[1024];
        fis.read(buf, 0, 1024);
        detector.setText(buf);
        String charSetStr = detector.detect().getName();
        Log.d("ME","Detector="+detector.detect().getName() );
        fis.close();

		ArrayList<TimeText> timeTextArray=Comm.timeTextArray;

		fis = new FileInputStream(fn);
		BufferedReader in = new BufferedReader(new InputStreamReader(fis,charSetStr) );
		
		int time=0;
		int prevTime=0;
		int time2=0;

        String line;
        while ((line = in.readLine()) != null) {
        	if (line.trim().length()==0) continue;
        	try {
        		// A numeric line is treated as the cue index, and the line after it is taken as
        		// the time line; any other line is tested as a time line itself.
        		Integer.parseInt(line);	//read index
        		line = in.readLine();	//time line

        	} catch (NumberFormatException ne) {
        		
        	}

        	// A null line ends the pass: readLine has already hit the end of the file.
        	if (line == null || line.contains("->")==false) continue;
			// The delimiters are single characters (space, '-' and '>'), so "00:00:01,000 -->
			// 00:00:04,000" splits into exactly two time tokens.
			StringTokenizer tok = new StringTokenizer(line, " ->");
			if (tok.hasMoreTokens()) {
				time = parseTime(tok.nextToken());
				// A start of 0 or a parse failure (-1) skips the block. Its text lines then reach
				// the outer loop, which passes over them unless they contain "->".
				if (time <=0) continue;

				if (tok.hasMoreTokens()) {
					// Without a second token, time2 keeps its value from the previous block.
					time2 = parseTime(tok.nextToken());
				}
			}	
        	
        	String word="";
        	while ((line = in.readLine()) != null) {
        		if (line.equals("")) {
        			break;
        		}
        		word += "\n"+line;
        	}
        	word = word.trim(); //remove first return character which was added above.
        	// Empty-marker rule: a gap under 1000 ms drops the marker and pulls the cue back by
        	// half the gap; a wider gap moves the marker 200 ms later and the cue 200 ms earlier.
        	if (timeTextArray.size()>0) {
        		int diff = time-prevTime;
				if (diff <1000) {

					if (timeTextArray.get(timeTextArray.size()-1).text.length()==0) {
        				timeTextArray.remove( timeTextArray.size()-1 );
        				time = time - diff/2;
					}
				} else
					if (timeTextArray.get(timeTextArray.size()-1).text.length()==0) {
						timeTextArray.get(timeTextArray.size()-1).time +=200;
						time -= 200;
					}

        	}
        	
        	if (word.contains("<")) {
	        	word = word.replaceAll("<(/)?([a-zA-Z]*)(\\s[a-zA-Z]*=[^>]*)?(\\s)*(/)?>", "");
        	}
        	word = word.replace("{\\a6}", "");

	        timeTextArray.add( new TimeText(time , word, "SRT") );
	        // prevTime becomes the end time, so the next block's gap is measured from when this
	        // cue ends.
	        if ( time2 > time ) {
	        	timeTextArray.add( new TimeText(time2, "", "SRT") );
	        	prevTime = time2;
	        }
	        else prevTime = time;
        }
        in.close();
        Comm.clsList.add("SRT");
		return timeTextArray;
        } finally {
        	fis.close();
        }
	}

	/**
	 * Adds '.' as a separator, so both "00:00:04,500" and "00:00:04.500" give 4500.
	 */
	static int parseTime(String s) {
	    StringTokenizer tok = new StringTokenizer(s, ": ,.");
	    int time = 0;
	    try {
	        if(tok.hasMoreTokens()) {
	        	time += Integer.parseInt(tok.nextToken()) * 3600000;
	            if(tok.hasMoreTokens()) {
	            	time += Integer.parseInt(tok.nextToken()) * 60000;
	                if(tok.hasMoreTokens()) {
	                	time += Integer.parseInt(tok.nextToken()) * 1000;
	                    if(tok.hasMoreTokens())
	                    	time +=Integer.parseInt(tok.nextToken());
	                }
	            }
	        }
	    } catch(NumberFormatException e) {
	        return -1;
	    }
	    return time;
	}	

}
