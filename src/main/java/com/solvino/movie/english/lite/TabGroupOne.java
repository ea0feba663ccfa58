/*
 * Hosts the movie tab as a stack of activity views. onCreate loads the movie list, starts the list
 * activity and pushes its view, and replaceView and back then push and pop the history list that
 * backs the screen. At one level deep, back asks for a second press within two seconds before it
 * closes the database and finishes. Two delayed tasks share the RUN5 run counter: the one at 500
 * ms may show the purchase prompt and writes the count back incremented. The one at 1000 ms reads
 * that new value to decide on the promotion dialog.
 */
package com.solvino.movie.english.lite;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;

public class TabGroupOne extends ActivityGroup
{
	/**
	 * Set to the most recently created instance; onBackPressed routes through it.
	 */
	public static TabGroupOne group;
	public static final String RUNCOUNT = "RUN5";
	
	/**
	 * Views in the order they were shown; the last one is on screen.
	 */
	public ArrayList<View> history;
	AlertDialog mDialog = null;
	boolean isTwoClickClose = false;
	Toast toast = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		history = new ArrayList<View>();
		
		group = this;

		Comm.loadMoviesList(this);
		
		Intent intent = new Intent(this,  MovieListActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		View view = getLocalActivityManager().startActivity("List", intent).getDecorView();
		replaceView(view);
		
		//ad
		view.postDelayed(new Runnable() 
		{
			@Override
			public void run() 
			{
			    Intent checkIntent = new Intent();
			    checkIntent.setClassName("com.mesoft.tedme", "com.mesoft.ted.TabsActivity");
			    if( CommonMethod.isIntentAvailable(getBaseContext(), checkIntent) )
			    	return;
			    
			    // Runs after the 500 ms task has stored the incremented count, so it sees this
			    // run's value. The dialog shows only when that value is odd and at most 7, for
			    // example 5, and never when the checked activity is available.
			    long runCount = CommonMethod.GetlPreference(TabGroupOne.this, RUNCOUNT); 
			    if( runCount > 8 || (runCount % 2 == 0) )
			    	return;
			    
				new AlertDialog.Builder(getParent())
				.setMessage(R.string.download_tedme)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog,
							int whichButton) {
						
						Intent intent = new Intent(Intent.ACTION_VIEW, 
								Uri.parse("https://play.google.com/store/apps/details?id=com.mesoft.tedme&referrer=utm_source%3Dmemovie_lite%26utm_medium%3Dapp%26utm_campaign%3Dmesoft"));
						getParent().startActivity(intent);
					}
				}).setNegativeButton(android.R.string.cancel, null)
						.setCancelable(false).create().show();
				
			}
		}, 1000);
		
		// buy prompt after 20 runs
		view.postDelayed(new Runnable() 
		{
			@Override
			public void run() 
			{
				long runCount = CommonMethod.GetlPreference(TabGroupOne.this, RUNCOUNT);
				
				int buyRunInterval = 5;
				// Example: a stored 21 is odd and over 20, so the prompt shows and 6 is written
				// back. The count then climbs again, and the prompt returns on the run that reads
				// 21.
				if( runCount > 20 && (runCount%2) == 1 )
				{
					mDialog = new AlertDialog.Builder(getParent())
						.setTitle(R.string.info)
						.setIcon(R.drawable.icon)
						.setMessage(R.string.buy_comment)
						.setPositiveButton(R.string.buy_btn, new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog,int whichButton) 
							{
								dialog.dismiss();
								CommLite.buy(TabGroupOne.this);
							}
						})
						.setNegativeButton(android.R.string.cancel, null)
						.create();
					
					mDialog.setCancelable(false);
					mDialog.show();
					runCount = buyRunInterval;
				}
				CommonMethod.PutPreference(TabGroupOne.this, RUNCOUNT, runCount+1);
			}
		}, 500);
	}

    public void replaceView(View view)
    {
    	history.add(view);
    	setContentView(view);
    }

    public void back()
    {
    	if( history.size()>1 )
    	{
    		history.remove(history.size()-1);
    		// The folder adapter is refreshed on every pop, whichever view comes back.
    		setContentView(history.get(history.size()-1));

    		if( FolderListActivity.adapter != null )
    		{
    			FolderListActivity.adapter.notifyDataSetChanged();
    		}
    	}
    	else 
    	{
    		if( isTwoClickClose == false )
    		{
	    	    toast = Toast.makeText( this, R.string.twoClickClose, Toast.LENGTH_SHORT );
	    	    toast.show();
	    	    
	    	    isTwoClickClose = true;
	    	    
	    	    // Clears the flag after 2000 ms; the ticks do nothing.
	    	    CountDownTimer t = new CountDownTimer(2000, 1500) {
	    			@Override public void onTick(long millisUntilFinished) { }
	    			@Override public void onFinish() 
	    			{
	    				isTwoClickClose = false;
	    			}
	    		};
	    		t.start();
    		}
    		else
    		{
    			if( toast != null )
    				toast.cancel();

    		  	Comm.closeDatabase();
                finish();
    		}
    	}
    }

    @Override
    public void onBackPressed() {
        group.back();
    }
}
