/*
 * Parses a SAMI-style subtitle file into timed text entries. It first guesses the file's charset
 * with ICU from byte samples, then reopens the file and decodes it line by line. Each line holding
 * "<SYNC" opens a new cue. The text gathered since the previous SYNC is cleaned and stored under
 * that earlier time. Entries are appended to the shared Comm.timeTextArray, which is also the
 * returned list, and each P class name seen is registered once in Comm.clsList.
 */
package com.solvino.movie.english.lite;

import com.ibm.icu.text.CharsetDetector;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.apache.commons.lang3.StringEscapeUtils;

public class SmiToTextNew {

	public static ArrayList<TimeText> getConvertedList(String fn) {
		String cls="";
		// This is the shared list itself, not a new one, so entries go after anything it already
		// holds.
		ArrayList<TimeText> timeTextArray=Comm.timeTextArray;
		FileInputStream fis = null;
		try {
	        CharsetDetector detector = new CharsetDetector();
	        fis = new FileInputStream(fn);
	        byte[] buf = new byte[2048];
	        // Only the first block of up to 2048 bytes feeds the first charset guess.
	        fis.read(buf, 0, 2048);
	        detector.setText(buf);
	        String strDetectName=detector.detect().getName();
	        DLog.d("Detector="+detector.detect().getName() );
	        // An ISO-8859 or Big5 guess triggers up to four more samples further into the file;
	        // the loop stops early at the first guess that is not ISO-8859. For an 80000-byte
	        // file, reading starts near 22048, then 44096 and 66144; the fourth skip passes the
	        // end, so its read is not used.
	        if (strDetectName.contains("ISO-8859") || strDetectName.contains("Big5")) {
		        long fileLength = new File(fn).length();
		        for (int i=0; i < 4; i++) {
		        	fis.skip(fileLength/4);
		        	if (fis.read(buf, 0, 2048) > 0) {
    			        detector.setText(buf);
    			        strDetectName=detector.detect().getName();
    			        DLog.d("Detector_"+i+" ="+detector.detect().getName() );
		        		if (strDetectName.contains("ISO-8859") == false) { 
		        			break;
		        		}
		        	}
		        }
	        }
	        DLog.d("Detector="+detector.detect().getName() );
	        // The stream is closed and reopened so decoding starts at byte 0 with the chosen
	        // charset.
	        fis.close();
	        
			fis = new FileInputStream(fn);
			BufferedReader in = new BufferedReader(new InputStreamReader(fis, strDetectName) );
			String line, prevWord="";
			int prevTime=0;
			int time=0;
			
			String timeStr;
			int timeIndex;
			// SYNCstart keeps any text before the first SYNC line out of the entries; ME_Player
			// turns off the timing adjustment below.
			boolean SYNCstart=false;
			boolean ME_Player=false;
			
	        while ((line = in.readLine()) != null) {
	        	if (line.contains("MePlayerMovie App")) ME_Player=true;
	        	// The offsets 13 and 18 are the lengths of tedDuration=" and tedIntroDuration=" in
	        	// the line. A non-numeric value leaves the old Comm value in place.
	        	if (line.contains("<meta tedDuration")){
	        		try {
		        		timeIndex=line.indexOf("tedDuration=\"")+13;
		        		timeIndex=line.indexOf("\"", timeIndex);
		        		Comm.tedDuration=Integer.parseInt(line.substring(line.indexOf("tedDuration=\"")+13,timeIndex));
		        		timeIndex=line.indexOf("tedIntroDuration=\"")+18;
		        		timeIndex=line.indexOf("\"", timeIndex);
		        		Comm.tedIntroDuration=Integer.parseInt(line.substring(line.indexOf("tedIntroDuration=\"")+18,timeIndex));
	        		} catch (NumberFormatException e) {}
	        	}

	        	if (line.toUpperCase().contains("<SYNC")) {
	        		SYNCstart=true;

	        		// A time of 0 means no cue is pending, so the very first SYNC flushes nothing.
	        		if (time!=0)  {
	        			try{
	        				// If the last entry is an empty clear marker and this cue comes less
	        				// than 1000 ms after it, the marker is dropped and the cue moves back
	        				// by half the gap (prevTime 5000, time 5600 gives 5300). Otherwise the
	        				// marker moves 200 ms later and the cue 200 ms earlier (5000 and 8000
	        				// become 5200 and 7800).
	        				if (!ME_Player && timeTextArray.size()>0) { //smi file time error adjustment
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
	        			}catch(Exception e){
	        				// Skipping here also skips parsing this line's time, so the pending
	        				// text carries on to the next SYNC.
	        				continue;
	        			}
	        			try{
		        			// &nbsp; is stripped before unescapeHtml4, so it becomes nothing
		        			// rather than a space character; other entities such as &amp; are then
		        			// decoded.
		        			prevWord = prevWord.replace("<br>", "\n");
		        			
					        if (prevWord.contains("<")) {
					        	prevWord = prevWord.replaceAll("<(/)?([a-zA-Z]*)(\\s[a-zA-Z]*=[^>]*)?(\\s)*(/)?>", "");
					        }
		        			if (prevWord.contains("&")) {
		        				prevWord = prevWord.replace("&nbsp;", "").replace("&nbsp", ""); //remove
		        			}
	        		        prevWord = StringEscapeUtils.unescapeHtml4( prevWord);
		        			prevWord = prevWord.trim(); //remove last line blank
		        			timeTextArray.add( new TimeText(time, prevWord, cls) ); //the collected text belongs to the previous sync time
		        			
		        			// A negative time also gets an empty entry at 0, and the gap for the
		        			// next cue is measured from 0.
		        			if (time < 0 ) {
		        				timeTextArray.add( new TimeText(0, "", cls)); //add an empty entry at time 0
		        				prevTime=0;
		        			} else {
		        				prevTime=time;
		        			}
		        			prevWord="";
	        			}catch(Exception e){
	        				prevTime=time;
	        				continue;
	        			}
	        		}
	        		try{
	        			// The time is the text between the first '=' and the first '>', e.g.
	        			// "1234" from <SYNC Start=1234><P Class=KRCC>.
	        			timeIndex = line.indexOf(">");
	        			try {
		        			timeStr = line.substring(line.indexOf("=")+1, timeIndex );
		        			time = Integer.parseInt( timeStr );
	        			} catch (NumberFormatException e) {//time is not a plain number; use the first run of digits
	        				DLog.d("line="+line);
	    		        	// Cutting the line at <SYNC keeps an '=' that appears earlier on the
	    		        	// line from being used.
	    		        	line = line.substring(line.toUpperCase().indexOf("<SYNC"));
	    		        	String tempStr = line.substring( line.indexOf("=")+1, line.indexOf(">") );
	    		        	// "1234 End=2000" and a quoted "1234" become "1234". A value with no digit
	    		        	// falls back to prevTime+1.
	    		        	tempStr = tempStr.replaceAll("[^0-9]", " ").trim();
	    		        	tempStr = tempStr.split(" ")[0];
	    		        	try {
	    		        		time = Integer.parseInt( tempStr );
	    		        	} catch (NumberFormatException e1) {
	    		        		time = prevTime+1;
	    		        	}
	        			}
	        		}catch(Exception e){
	        			continue;
	        		}
        			
        			try{
	        			// From <P Class=KRCC> the substring starts at "P Class=KRCC>", and the
	        			// part between its '=' and '>' gives "KRCC". A SYNC line without a P class
	        			// resets cls to empty.
	        			if (line.toUpperCase().contains("<P CLASS=")) {
	        				String tStr = line.substring( line.toUpperCase().indexOf("<P")+1 );
	        				if (tStr.indexOf("=") > 0) {
	        					cls = tStr.substring(tStr.indexOf("=")+1, tStr.indexOf(">") ); //indexof=1 to index of p only
	        					if (cls.length()>0) addCls( cls );
	        				}
	        			} else {
	        				cls="";
	        			}
		        		// Dropping everything up to the second '>' leaves the cue text that shares
		        		// the SYNC line, e.g. "Hello" after <SYNC Start=1234><P Class=KRCC>.
		        		prevWord = line.substring(line.indexOf(">")+1, line.length());
		        		prevWord = prevWord.substring(prevWord.indexOf(">")+1, prevWord.length());
	        		}catch(Exception e){}
	        	} else {
		        	if (SYNCstart) {
		        		if (line.toUpperCase().contains("<P CLASS=")) {
	        				String tStr = line.substring( line.toUpperCase().indexOf("<P")+1 );
	        				if (tStr.indexOf("=") > 0) {
	        					cls = tStr.substring(tStr.indexOf("=")+1, tStr.indexOf(">") ); //indexof=1 to index of p only
	        					if (cls.length()>0) addCls( cls );
	        				}
		        		}
		        		// Continuation lines are joined with no separator; line breaks come only
		        		// from <br> tags.
		        		prevWord+= line;
		        	}
	        	}
	        }
	        // An empty entry at the last parsed time closes the final cue.
	        timeTextArray.add( new TimeText(time, "", cls) );
			
	        in.close();
	        // "default" is added only when no class name was found at all.
	        if (Comm.clsList.size()==0) Comm.clsList.add("default");
			return timeTextArray;

		} catch (IOException e) {
			DLog.d("SmiToTextNew Exception"+e.getMessage() );
			// An IOException, which includes a detected charset name that InputStreamReader
			// rejects, ends the parse with null.
			return null;
		} finally {
			try {
				if (fis != null) fis.close();
			} catch (IOException e) {}
		}
	}


	/**
	 * Splits on ':', space and ',' and reads hours, minutes, seconds and milliseconds in that
	 * order. "01:02:03,450" gives 3600000+120000+3000+450 = 3723450. Fewer fields fill from hours
	 * down, and any non-numeric field returns -1.
	 */
	static int parseTime(String s) {
	    StringTokenizer tok = new StringTokenizer(s, ": ,");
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
	
	
	/**
	 * Registers a class name only if it is not already present, checked with a linear equals scan,
	 * so names keep the order in which they were first seen.
	 */
	static void addCls(String s) {
		for (int i=0; i< Comm.clsList.size(); i++) {
			if (Comm.clsList.get(i).equals(s)) return;
		}
		Comm.clsList.add( s );
	}
}
