/*
 * Reads a UTF-8 caption file whose first line is the title and whose anchor lines hold a numeric
 * time and caption text. It appends one TimeText per anchor to the shared Comm.timeTextArray,
 * which is not cleared first, and finally adds the title to Comm.clsList.
 */
package com.solvino.movie.english.lite;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class TedHtmlToText 
{
	public static ArrayList<TimeText> getConvertedList(String path) throws IOException
	{
		ArrayList<TimeText> timeTextArray = Comm.timeTextArray;
		
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));

		try {
		String titl = in.readLine();
		// An empty file has no title and no captions.
		if( titl == null )
			return timeTextArray;
		titl = titl.trim();
		String src = null;
		int timeStamp = 0;
		
	    while ((src = in.readLine()) != null) 
	    {
	    	if( src.trim().length() == 0 )
	    		continue;
	    	
	    	if( src!=null && src.contains("<a href") == false )
	    		continue;
	    	
			// Example: <a href="#1200">Hello</a> gives "#1200", then 1200, then a time of 16500
			// and the text "Hello". An unparsable number keeps the previous time.
			int pos = src.indexOf("\"") + 1;
			int pos2 = src.indexOf("\"", pos+1);
			
			try
			{
				String txt = src.substring(pos, pos2);
				txt = txt.replace("#", "");
				timeStamp = 15300 + Integer.parseInt(txt);	// fixed time offset
			}
			catch(NumberFormatException e)
			{
			}
			
			pos = src.indexOf(">", pos) + 1;
			pos2 = src.indexOf("</a>", pos);	
			
			// caption spans several lines: collect until the closing tag
			if( pos<=0 || pos2<=0 )
			{
				String content = src.substring(pos);
				// If the file ends before a closing tag, the partial caption is dropped.
				while ((src = in.readLine()) != null) 
			    {
					pos2 = src.indexOf("</a>", 0);
					if( pos2 >= 0 )
					{
						content = content + "\n" + src.substring(0, pos2);
						
						TimeText timeText = new TimeText(timeStamp, content, titl);
				    	timeTextArray.add(timeText);
						
						break;
					}
					else
					{
						content = content + "\n" + src;
					}
			    }
			}
			else
			{
				TimeText timeText = new TimeText(timeStamp, src.substring(pos, pos2), titl);
		    	timeTextArray.add(timeText);
			}
	    }
	    
	    Comm.clsList.add(titl);
		
	    return timeTextArray;
		} finally {
			in.close();
		}
	}
}
