/*
 * Serves as the app's main tabbed screen. onCreate initializes Firebase and the Mobile Ads SDK,
 * then requests media read permission on API 33 and up, or external storage read and write below
 * that. The screen is built by start only once permission is granted; a denial lists the refused
 * permissions in a toast and finishes. start builds the tabs, acts on the "url" and "msg" extras
 * of the launching intent, and wires the header buttons, whose clicks this class handles itself:
 * share, a store link, and a popup menu chosen by the current tab whose items are forwarded to
 * that tab's activity. onDestroy empties the shared lists in Comm.
 */
package com.solvino.movie.english.lite;

import android.Manifest;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.PopupMenu;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.firebase.FirebaseApp;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.util.ArrayList;
import java.util.Locale;

public class TabRoot extends TabActivity implements OnClickListener, PopupMenu.OnMenuItemClickListener {
	/**
	 * Assigned in start, so it stays null until permission is granted; onClick reads it to pick
	 * the more menu.
	 */
	public static TabHost tabHost = null;
	public static Boolean licensed = true;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

        FirebaseApp.initializeApp(this);
		
		MobileAds.initialize(this, new OnInitializationCompleteListener() {
		    @Override
		    public void onInitializationComplete(InitializationStatus initializationStatus) {
		    }
		});

        // request the required permissions from the user

        PermissionListener permissionListener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                // start runs only here, so setContentView and tabHost both depend on the grant.
                start();
            }
            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                Toast.makeText(TabRoot.this, getString(R.string.permission_denied) + "\n" + deniedPermissions.toString(), Toast.LENGTH_SHORT).show();
                finish();
            }
        };
        // From API 33 (TIRAMISU) media reads use READ_MEDIA_VIDEO instead of the broad storage
        // permissions, so the requested set follows the platform level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            new TedPermission(this)
                    .setPermissionListener(permissionListener)
                    .setRationaleMessage(getString(R.string.rationale_message))
                    .setDeniedMessage(getString(R.string.denied_message))
                    .setGotoSettingButtonText(getString(R.string.setting))
                    .setPermissions(Manifest.permission.READ_MEDIA_VIDEO)
                    .check();
        }
        else {
            new TedPermission(this)
                    .setPermissionListener(permissionListener)
                    .setRationaleMessage(getString(R.string.rationale_message))
                    .setDeniedMessage(getString(R.string.denied_message))
                    .setGotoSettingButtonText(getString(R.string.setting))
                    .setPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .check();
        }
	}

	protected void start() {
		setContentView(R.layout.tab_root);

		tabHost = getTabHost();
		tabHost.setup();
		// Lollipop and later get five custom-styled tabs; older versions get four plain text tabs
		// without the Apps tab.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			makeTabHostSDK21plus();
		else
			makeTabHostSDK20below();
		
		tabHost.setCurrentTab(0);

        // With a non-empty msg, a notice dialog appears and its OK button opens url if there is
        // one; with no msg, a non-empty url opens at once. Example: msg "x" with url "" shows the
        // dialog, and OK does nothing more.
        Intent intent = getIntent();
        if (intent != null) {
            final String url = intent.getStringExtra("url");
            final String msg = intent.getStringExtra("msg");

            Log.d("ME", "getStringExtra(url) = " + url);
            Log.d("ME", "getStringExtra(msg) = " + msg);

            if (msg != null && msg.length() > 0) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.notice)
                        .setMessage(msg)
                        .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (url != null && url.length() > 0) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    startActivity(intent);
                                }
                            }
                        })
                        .setNegativeButton(R.string.alert_dialog_cancel, null).setCancelable(false).create().show();
            } else {
                if (url != null && url.length() > 0) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }
            }
        }
		
		// Opens the study history screen; the popup menu's studyHistory item opens the same
		// screen.
		findViewById(R.id.tvGoStudyHistory).setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				Intent intent = new Intent(TabRoot.this, StudyHistoryActivity.class);
				startActivity(intent);
			}
		});

		findViewById(R.id.btn_more).setOnClickListener(this);
		findViewById(R.id.btn_share).setOnClickListener(this);
		findViewById(R.id.btn_download).setOnClickListener(this);
		
		// The download button stays visible only when the device language is "ko", compared
		// case-insensitively.
		if( "ko".equalsIgnoreCase(Locale.getDefault().getLanguage()) == false )
		{
			findViewById(R.id.btn_download).setVisibility(View.GONE);
		}
	}
	
	void makeTabHostSDK21plus()
	{
        View tabIndicator1 = LayoutInflater.from(this).inflate(R.layout.tab_widget, null);
        // Each tag must equal its tab spec id, because the change listener finds the selected
        // indicator by comparing the tag with tabId.
        tabIndicator1.setTag("tab1");
        TextView tv = (TextView) tabIndicator1.findViewById(R.id.txt);
        tv.setText(getResources().getText(R.string.movie));
        tv.setTextColor(ContextCompat.getColor(this, R.color.text_dark_gray));
        View line = tabIndicator1.findViewById(R.id.curLine);
        // Only the first indicator is styled as selected here. The others keep the layout's look
        // until the listener restyles all of them on a tab change.
        line.setVisibility(View.VISIBLE);
        
        // Tab order fixes the indices onClick uses to choose the more menu, so reordering these
        // calls changes which menu each tab shows.
        tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator(tabIndicator1).setContent(new Intent(this, TabGroupOne.class)));

        View tabIndicator2 = LayoutInflater.from(this).inflate(R.layout.tab_widget, null);  
        tabIndicator2.setTag("tab2");
        ((TextView) tabIndicator2.findViewById(R.id.txt)).setText(getResources().getText(R.string.bookmark));
        tabHost.addTab(tabHost.newTabSpec("tab2").setIndicator(tabIndicator2).setContent(new Intent(this, BookmarkListActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)));

        View tabIndicator3 = LayoutInflater.from(this).inflate(R.layout.tab_widget, null);  
        tabIndicator3.setTag("tab3");
        ((TextView) tabIndicator3.findViewById(R.id.txt)).setText(getResources().getText(R.string.dictionary));
        tabHost.addTab(tabHost.newTabSpec("tab3").setIndicator(tabIndicator3).setContent(new Intent(this, DictHistoryActivity.class)));

        View tabIndicator4 = LayoutInflater.from(this).inflate(R.layout.tab_widget, null);  
        tabIndicator4.setTag("tab4");
        ((TextView) tabIndicator4.findViewById(R.id.txt)).setText(getResources().getText(R.string.setting));
        tabHost.addTab(tabHost.newTabSpec("tab4").setIndicator(tabIndicator4).setContent(new Intent(this, ConfigActivity.class)));

		View tabIndicator5 = LayoutInflater.from(this).inflate(R.layout.tab_widget, null);  
		tabIndicator5.setTag("tab5");
		((TextView) tabIndicator5.findViewById(R.id.txt)).setText("Apps");
		tabHost.addTab(tabHost.newTabSpec("tab5").setIndicator(tabIndicator5).setContent(new Intent(this, FamilyAppsActivity.class)));
		
    	// highlight the selected tab and dim the others
    	tabHost.setOnTabChangedListener(new OnTabChangeListener() 
    	{
			@Override
			public void onTabChanged(String tabId) 
			{
				DLog.d("sel tabid = " + tabId);
				
				// Every indicator is restyled on each change: the match gets the visible line and
				// dark text, and all others get an invisible line and lighter gray text.
				for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++)
				{
					View childTabView = tabHost.getTabWidget().getChildTabViewAt(i);
					if( childTabView.getTag().toString().equalsIgnoreCase(tabId))
					{
						childTabView.findViewById(R.id.curLine).setVisibility(View.VISIBLE);
						((TextView) childTabView.findViewById(R.id.txt)).setTextColor(ContextCompat.getColor(TabRoot.this, R.color.text_dark_gray));
					}
					else
					{
						childTabView.findViewById(R.id.curLine).setVisibility(View.INVISIBLE);
						((TextView) childTabView.findViewById(R.id.txt)).setTextColor(ContextCompat.getColor(TabRoot.this, R.color.text_gray));
					}
				}
			}
    	});
	}

	/**
	 * Indicators are plain text here and no change listener is set, so no tab is restyled on
	 * selection.
	 */
	void makeTabHostSDK20below()
	{
        tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator(getResources().getText(R.string.movie)).setContent(new Intent(this, TabGroupOne.class)));
        tabHost.addTab(tabHost.newTabSpec("tab2").setIndicator(getResources().getText(R.string.bookmark)).setContent(new Intent(this, BookmarkListActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)));
        tabHost.addTab(tabHost.newTabSpec("tab3").setIndicator(getResources().getText(R.string.dictionary)).setContent(new Intent(this, DictHistoryActivity.class)));
        tabHost.addTab(tabHost.newTabSpec("tab4").setIndicator(getResources().getText(R.string.setting)).setContent(new Intent(this, ConfigActivity.class)));
	}

	@Override
	protected void onDestroy() 
	{
		// Each shared list is cleared only if it exists. The movie list reference held by
		// MovieListActivity is dropped as well, all before super.onDestroy.
		if( Comm.wordsList != null )
		Comm.wordsList.clear();

		if( Comm.bookmarksList != null )
	    Comm.bookmarksList.clear();
	    
		if( Comm.moviesList != null )
		Comm.moviesList.clear();
	    if( Comm.foldersList != null )
	    Comm.foldersList.clear();
	    
	    if( Comm.showList != null )
	    Comm.showList.clear();
	    
	    MovieListActivity.moviesList = null;
	    
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onClick(View v) 
	{
		switch( v.getId() )
		{
		case R.id.btn_share:
		{
			Intent sintent = new Intent();
			sintent.setAction(Intent.ACTION_SEND);
			sintent.setType("text/plain");
			
			// The cast keeps only the low 32 bits of the clock, so x can be negative, and x%3 then
			// lies in -2..0.
			int x = (int) System.currentTimeMillis();
			
			// Example: x = 7 gives 1 and subject1; x = -4 gives -1, which falls to default and
			// also uses subject1; x = 9 gives 0 and subject0.
			switch( x%3  )
			{
				default:
				case 1:
					sintent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_subject1));
					break;
				case 2:
					sintent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_subject2));
					break;
				case 0:
					sintent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_subject0));
					break;
			}
			
			sintent.putExtra(Intent.EXTRA_TEXT, "https://goo.gl/YfFJPQ");
			
			// The chooser lets the user pick the sharing app; the text is always the fixed link,
			// with one of three subjects.
			startActivity(Intent.createChooser(sintent, getResources().getString(R.string.share)));
			break;
		}
		case R.id.btn_download:
			// The store page of TED ME, whose downloaded talks and captions this player opens.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.mesoft.tedme")));
			break;
		case R.id.btn_more:
			// Index 0, 1 and 2 pick the movie list, bookmark and dictionary menus; any other tab
			// keeps R.menu.menu.
			int tabIndex = tabHost.getCurrentTab();
			int menuRsc = R.menu.menu;
			switch( tabIndex )
			{
				case 0:
					menuRsc = R.menu.menu_movielist; break;
				case 1:
					menuRsc = R.menu.menu_bookmark; break;
				case 2:
					menuRsc = R.menu.menu_dict_list; break;
			}
			PopupMenu popup = new PopupMenu(this, v);
		    MenuInflater inflater = getMenuInflater();
		    inflater.inflate(menuRsc, popup.getMenu());
		    // Item clicks come back to onMenuItemClick here, not to the tab's activity.
		    popup.setOnMenuItemClickListener(this);
		    popup.show();
		}
	}
	
	@Override
    public boolean onMenuItemClick(MenuItem item) {
        // Each id is forwarded to the instance returned by its owning activity's getInstance,
        // except studyHistory, which opens its screen directly. Unknown ids return false, so they
        // are not consumed.
        switch (item.getItemId()) 
        {
	        case R.id.saveBookmark:
	        	BookmarkListActivity.getInstance().onMenuItemClick(item);
	            return true;

	        case R.id.saveFindWords:
	        case R.id.dictionary:
	        	DictHistoryActivity.getInstance().onMenuItemClick(item);
	        	return true;

	        case R.id.sort:
	        	MovieListActivity.getInstance().onMenuItemClick(item);
	            return true;

			case R.id.studyHistory:
				Intent intent = new Intent(this, StudyHistoryActivity.class);
				startActivity(intent);

				return true;

	        default:
	            return false;
        }
    }
}
