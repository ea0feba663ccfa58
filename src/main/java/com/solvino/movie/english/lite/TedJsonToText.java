/*
 * Parses a JSON caption file into TimeText entries appended to the shared Comm.timeTextArray. It
 * stores the intro length and total duration in Comm and adds one language name per subtitle set
 * to Comm.clsList. Any failure returns null, unless its message contains "Permission", in which
 * case it is rethrown.
 */
package com.solvino.movie.english.lite;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TedJsonToText 
{	
	public static ArrayList<TimeText> getConvertedList(String path) throws Exception
	{
		ArrayList<TimeText> timeTextArray = Comm.timeTextArray;
		
		try
		{
			FileInputStream is = new FileInputStream(path);
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			StringBuffer sb = new StringBuffer();
			String line = null;

			while ((line = reader.readLine()) != null) 
			{
				sb.append(line);
				sb.append("\r\n");
			}

			reader.close();
			
			JSONObject json = new JSONObject(sb.toString());

			int introDuration = json.getInt("introDuration");
			Comm.tedIntroDuration = introDuration;
			Comm.tedDuration = json.has("duration") ? json.getInt("duration") : -1;

			JSONArray subtitle = json.getJSONArray("subtitle");
			int nextStart = 0;
			
			for(int i=0; i<subtitle.length(); i++)
			{
				JSONObject subTitle = (JSONObject) subtitle.get(i);
				JSONArray captions = subTitle.getJSONArray("captions");
				String cls = subTitle.getString("langDisplayName");
				Comm.clsList.add(cls);

				for(int ii=0; ii<captions.length(); ii++)
				{
					JSONObject c = (JSONObject) captions.get(ii);

					int startTime = introDuration + c.getInt("startTime");
					
					// insert an empty entry into long gaps between captions
					if( (startTime - nextStart) > 300 )
					{
						nextStart += 100;
						timeTextArray.add(new TimeText(nextStart, "", cls));
					}
					
					TimeText timeText = new TimeText(startTime, c.getString("content"), cls);
			    	timeTextArray.add(timeText);
			    	
			    	nextStart = startTime + c.getInt("duration");
				}
				
				// Closes each language with an empty entry 100 after its last caption ends.
				// nextStart is not reset, so it carries into the next language.
				timeTextArray.add(new TimeText(nextStart+100, "", cls));
			}
			
			Log.d("ME", "TedJsonToText OK OK");
		}
		catch(Exception e)
		{
			Log.d("ME", "TedJsonToText Exception" + e.getMessage());
			
			if( e.getMessage().contains("Permission") )
				throw e;
			
			return null;
		}
	    
	    return timeTextArray;
	}

	/**
	 * Adds cls to Comm.clsList only if no equal entry is already there.
	 */
	static void addCls(String cls)
	{
		for(int i=0; i<Comm.clsList.size(); i++)
		{
			if( Comm.clsList.get(i).equals(cls) )
				return;
		}
		
		Comm.clsList.add(cls);
	}
}
