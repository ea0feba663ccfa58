/*
 * Shows daily study time as a list with a bar per day. The spinner picks all history (position 0)
 * or one calendar month (position 1), and in month mode the prev and next buttons move calDisplay
 * by a month. Each change reloads studyItemList from Comm and calls displayStudyHistory, which
 * computes the total and the largest day, fills empty days of the month, sorts and sets a new
 * adapter. The adapter reads maxStudyTime from the activity to scale each bar, so this value must
 * be set before the adapter is attached.
 */
package com.solvino.movie.english.lite;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class StudyHistoryActivity extends MeSoftBaseActivity implements View.OnClickListener {
    ArrayList<StudyItem> studyItemList=null;
	StudyListAdapter slAdapter; 
	
	/**
	 * Scale for bar widths, recomputed on every display from at least one hour and limited to at
	 * most four hours.
	 */
	int maxStudyTime=1*60*60*1000; //in ms;
	long totalStudyTime=0; //in ms;
	String strToday;
	TextView tvDateOrMonth;
	int displayType=0; //0: all 1: month
	/**
	 * In month mode, this holds the first day of the month being shown.
	 */
	Calendar calDisplay=Calendar.getInstance();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DLog.d("onCreate called" );
		setContentView(R.layout.activity_study_history);

		// Used to show today's row in bold.
		strToday = new SimpleDateFormat("yyyy-MM-dd").format(System.currentTimeMillis()); 
		tvDateOrMonth=(TextView) findViewById(R.id.tvDateOrMonth);
		
		Spinner spinerViewType = (Spinner) findViewById(R.id.spinerViewType);
		spinerViewType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				displayType=position;
				if (position==0) {
					findViewById(R.id.btnPre).setVisibility( View.GONE );
					findViewById(R.id.btnNext).setVisibility( View.GONE );
					
					studyItemList = Comm.getStudyHistoryAll();
			        displayStudyHistory(false);						
				} else if (position==1) { // only month
					findViewById(R.id.btnPre).setVisibility( View.VISIBLE );
					findViewById(R.id.btnNext).setVisibility( View.VISIBLE );

					// The literal 01 in the pattern gives the first of a month; the range runs
					// from this month's first to next month's first.
					SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-01");
					Calendar cal = Calendar.getInstance();				
					cal.setTime(new Date());

					String str1 = sdf1.format(cal.getTime());
					calDisplay.setTime(cal.getTime());
					// Keeping calDisplay on day 1 means month steps never land on a clamped day
					// such as the 31st.
					calDisplay.set(Calendar.DAY_OF_MONTH, 1);

					cal.add(Calendar.MONTH, 1);
					String str2 = sdf1.format(cal.getTime());
					
					DLog.d("study date from="+str1 );
					DLog.d("study date to ="+str2 );
					
					studyItemList = Comm.getStudyHistoryByDatel(str1, str2);
					displayStudyHistory(true);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}

			});
		
		findViewById(R.id.btnPre).setOnClickListener(this);
		findViewById(R.id.btnNext).setOnClickListener(this);
		
		// The list is always null at this point, so the all-history view loads first.
		if (studyItemList == null) {
			studyItemList = Comm.getStudyHistoryAll();
	        displayStudyHistory(false);
		}
		
        AdView adView = (AdView) findViewById(R.id.adView);        
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
		
	}
	
	public void displayStudyHistory(boolean bMonth) {

		totalStudyTime=0;
        maxStudyTime=1*60*60*1000; //in ms;
		TextView tvTotalStudyTime=(TextView) findViewById(R.id.tvTotalStudyTime);

        // A null list opens the database instead and leaves the views unchanged.
        if ( studyItemList != null ) {
			for (int i=0; i<studyItemList.size(); i++ ) {
				if ( maxStudyTime < studyItemList.get(i).studyTime) maxStudyTime=studyItemList.get(i).studyTime;
				totalStudyTime += studyItemList.get(i).studyTime;
			}		
	
			// Formatting and reparsing calDisplay drops the time of day, so it compares equal to
			// item dates parsed at midnight. Each day of the month with no item gets an empty
			// StudyItem, and the list is then sorted newest first. A parse exception stops the
			// filling early, but the sort still runs.
			if (bMonth && displayType>0) {
				try {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					Calendar startDateCal = Calendar.getInstance();
					startDateCal.setTime(sdf.parse( sdf.format(calDisplay.getTime()) ));
					
					Calendar calNext = Calendar.getInstance();
					calNext.setTime(startDateCal.getTime());
					calNext.add(Calendar.MONTH, 1);
					
					boolean bFindStudyDate=false;
					int iCount=0;
					while (startDateCal.compareTo(calNext) < 0) {
						bFindStudyDate=false;
						for (int i=0; i< studyItemList.size(); i++) {
							Calendar cal = Calendar.getInstance();
							cal.setTime(sdf.parse(studyItemList.get(i).date));
							if (cal.compareTo(startDateCal) == 0 ) {
								bFindStudyDate=true;
								break;
							}
						}
						
						if (bFindStudyDate==false) { //add empty StudyItemObject to display
							studyItemList.add(iCount, new StudyItem( sdf.format(startDateCal.getTime()) ) );

						}
						startDateCal.add(Calendar.DATE, 1);
						iCount++;
					}
					
				} catch (Exception e) {}
				
				Collections.sort(studyItemList, new MyComparator() );
			}
			
			if ( maxStudyTime < (30*60*1000) ) maxStudyTime =30*60*1000;
			else if ( maxStudyTime > (4*60*60*1000) ) maxStudyTime =4*60*60*1000;
			// totalStudyTime is in ms, and the label takes seconds.
			tvTotalStudyTime.setText(""+getStudyTimeStr( (int)(totalStudyTime/1000) ));
	
			slAdapter = new StudyListAdapter( this, studyItemList);
			((ListView)findViewById(R.id.list)).setAdapter( slAdapter );
			
			if (displayType == 0) {
				StudyItem siStart=null, siEnd=null;
				if (studyItemList != null && studyItemList.size()>=2) {
					siStart=studyItemList.get( studyItemList.size()-1 );	//list is in descending order, so the last item is the earliest date
					siEnd=studyItemList.get( 0 );
				} else if ( studyItemList != null && studyItemList.size()==1) {
					siStart=studyItemList.get( 0 );
					siEnd=studyItemList.get( 0 );
				}
				if (siStart!=null && siEnd!=null) {
					((TextView) findViewById(R.id.tvDateOrMonth)).setText(
						siStart.date +"("+ Comm.getDateDay(siStart.date, this)+")"
						+" ~ "
						+siEnd.date +"("+ Comm.getDateDay(siEnd.date, this)+")"	
					);								
				} else {
					((TextView) findViewById(R.id.tvDateOrMonth)).setText( "" );								
				}
			} else if (displayType==1) {
				// The month header pattern comes from a string resource.
				SimpleDateFormat sdf = new SimpleDateFormat( getString(R.string.SimpleDateFormat) );
				((TextView) findViewById(R.id.tvDateOrMonth)).setText( sdf.format( calDisplay.getTime()) );	
			}
        } else {
        	Comm.openDatabase(this);
        }
	}
	
	/**
	 * Compares the date strings as text, which for yyyy-MM-dd matches date order, newest first.
	 */
	class MyComparator implements Comparator<StudyItem>{		
		@Override
		public int compare(StudyItem si0, StudyItem si1) {
			return si1.date.compareTo( si0.date ); //descending order
		}	
	}


	class StudyListAdapter extends ArrayAdapter<StudyItem> {
  		int graphMaxWidth;

		public StudyListAdapter(Context context, List<StudyItem> objects) {
			super(context, 0, objects);
			
			// The bar area is the screen width minus 120 dp, e.g. 1080 px at density 3 gives 720
			// px.
			DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();
			graphMaxWidth = metrics.widthPixels;
			graphMaxWidth = graphMaxWidth - (int)(120*metrics.density);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater li = LayoutInflater.from( getContext() );
			StudyItem si = getItem( position );
			
			MyDataViewHolder viewHolder;
			// New rows keep their child views in a holder tag; recycled rows reuse that tag.
			if (convertView == null) {
				convertView = li.inflate( R.layout.item_studylist, null );
				
				viewHolder=new MyDataViewHolder();
				viewHolder.tvDate=(TextView) convertView.findViewById(R.id.tvDate);
				viewHolder.tvTime=(TextView) convertView.findViewById(R.id.tvTime);
				viewHolder.graph=convertView.findViewById(R.id.graph);
				viewHolder.graphDictationCnt=convertView.findViewById(R.id.graphDictationCnt);
		        convertView.setTag(viewHolder);
		    } else { 
		        viewHolder = (MyDataViewHolder) convertView.getTag();
		    }
			
			
			String strDateDay=Comm.getDateDay(si.date, this.getContext());
			viewHolder.tvDate.setText( si.date +"("+strDateDay+")" );
			// This calls the adapter's own getStudyTimeStr with its literal formats, and " D:n" is
			// added only when there were dictations.
			viewHolder.tvTime.setText( getStudyTimeStr( si.studyTime/1000 )  
					+ ((si.dictation_cnt>0)? " D:"+si.dictation_cnt : "" ) );
			if (si.date.startsWith(strToday)) {
				viewHolder.tvDate.setTypeface(Typeface.DEFAULT_BOLD);			
			} else {
				viewHolder.tvDate.setTypeface(Typeface.DEFAULT);			
			}
			
			ViewGroup.LayoutParams lp = viewHolder.graph.getLayoutParams();
			// The product comes before the division, so 1800 s against a 3600 s max on 720 px
			// gives 360 px.
			lp.width = si.studyTime/1000 * graphMaxWidth /  (maxStudyTime/1000);
			viewHolder.graph.setLayoutParams(lp);
			

			ViewGroup.LayoutParams lpD = viewHolder.graphDictationCnt.getLayoutParams();
			// 200 dictations fill the full width; 50 gives 180 px at 720 px.
			lpD.width = si.dictation_cnt * graphMaxWidth /  200;
			viewHolder.graphDictationCnt.setLayoutParams(lpD);

			return convertView;
		}
		
		/**
		 * 3725 s gives "1:02:05s" and 125 s gives "02:05s"; hours appear only from 3600 s on.
		 */
		public String getStudyTimeStr(int sec) {
			if(sec >= 60*60 ){
				return String.format("%d:%02d:%02ds",
						sec/3600, sec/60%60, sec%60 );
			} else
				return String.format("%02d:%02ds",
						sec/60%60, sec%60 );
		}

		class MyDataViewHolder {
			TextView tvDate;
			TextView tvTime;
			
			View graph;
			View graphDictationCnt;
		}
	}
	
	/**
	 * Each button moves calDisplay one month and reloads the range from that month's first to the
	 * next month's first.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnPre:
			calDisplay.add(Calendar.MONTH, -1);

			SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-01");
			Calendar cal = Calendar.getInstance();
			cal.setTime(calDisplay.getTime());
			String str1 = sdf1.format(cal.getTime());
			
			cal.add(Calendar.MONTH, 1);
			String str2 = sdf1.format(cal.getTime());

			DLog.d("study date from="+str1 );
			DLog.d("study date to ="+str2 );
			
			studyItemList = Comm.getStudyHistoryByDatel(str1, str2);
			displayStudyHistory(true);
			break;
		case R.id.btnNext:
			calDisplay.add(Calendar.MONTH, 1);

			SimpleDateFormat sdf11 = new SimpleDateFormat("yyyy-MM-01");
			Calendar cal1 = Calendar.getInstance();
			cal1.setTime(calDisplay.getTime());
			String str11 = sdf11.format(cal1.getTime());
			
			cal1.add(Calendar.MONTH, 1);
			String str21 = sdf11.format(cal1.getTime());

			DLog.d("study date from="+str11 );
			DLog.d("study date to ="+str21 );
			
			studyItemList = Comm.getStudyHistoryByDatel(str11, str21);
			displayStudyHistory(true);
			break;
		}
	}
	

	/**
	 * Used for the total label; the resource formats take hours, minutes and seconds, or only
	 * minutes and seconds under one hour.
	 */
	public String getStudyTimeStr(int sec) {
		if(sec >= 60*60 ){
			return String.format( getString(R.string.StudyTimeFormatL),
					sec/3600, sec/60%60, sec%60 );
		} else
			return String.format( getString(R.string.StudyTimeFormatS),
					sec/60%60, sec%60 );
	}
}
