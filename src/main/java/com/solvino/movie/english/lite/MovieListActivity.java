/*
 * Lists the device's videos inside a tab group and lets the user play, sort, delete, reset study
 * history, view file info or play a file as audio through a service. onCreate takes one of three
 * routes: it returns a home-screen shortcut and finishes; it forwards straight to
 * MoviePlayActivity for a resume or a given URI; or it builds the list. To build the list it fills
 * Comm.showList from Comm.moviesList by folder, sorts it by the saved sort_order, binds
 * MovieListAdapter2 and starts VideoImageTask to detect subtitle files. A tap copies the chosen
 * video into Comm's static fields and then starts MoviePlayActivity, either at once or after an
 * interstitial ad closes. A long press stores the row in mPosition, which the option dialogs read
 * later.
 */
package com.solvino.movie.english.lite;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class MovieListActivity extends MeSoftBaseActivity {
    /**
     * Dialog ids passed to showDialog and matched in onCreateDialog and onPrepareDialog; their
     * values only need to be distinct from each other.
     */
    final private static int FILE_OPTION_DLG = 1;
    final private static int FILE_DELETE_ALERT = 2;
    final private static int FILE_INFO_DLG = 3;
    final private static int RESET_STUDY_HISTORY_ALERT = 4;
    final private static int SORT_OPTION_DLG = 11;
    /**
     * Path or URI of the most recently chosen video. It is read from LAST_PLAYED in onCreate and
     * set on each tap; it marks the highlighted row and is the target of RESUME_PLAY.
     */
    static String lastPlayed;
    /**
     * Header label: the last path segment of the remembered folder, or the all-videos string when
     * that is empty. It is static, so it carries over to later instances.
     */
    public static String fldName = "";
    /**
     * The list the adapter shows. After onCreate builds the list it is the same ArrayList object
     * as Comm.showList, so sorting and deleting here change the shared list too.
     */
    static ArrayList<MovieInfo> moviesList = new ArrayList<MovieInfo>();
    /**
     * Fallback image returned by getVideoFrameNew when the thumbnail lookup throws.
     */
    static Bitmap noVideoFrame;
    /**
     * The private "MOVIE_ENGLISH" preferences. They hold LAST_PLAYED, SORT_ORDER, UNCHECKED_FLD
     * and a saved playback position in ms keyed by each video's path.
     */
    SharedPreferences pref2;
    /**
     * Index into moviesList of the long-pressed row. It stays -1 until the first long press, and
     * FILE_OPTION_DLG and the dialogs it opens read it.
     */
    int mPosition = -1;
    /**
     * Chooses a branch in MyComparator: 0 and 1 sort by date, 2 and 3 by name, 4 and 5 by folder;
     * any other value sorts like 0.
     */
    int sort_order = 0;
    Handler mHandler = new Handler();
    Cursor c;
    static String SDCARD_DIR;
    /**
     * Set in onCreate before any early return, so getInstance returns the most recently created
     * instance even if that one finished at once.
     */
    static MovieListActivity mActivity;
    static MovieListActivity getInstance()  {
        return mActivity;
    }


    /**
     * Null until a load succeeds, and set back to null once the ad has shown or has failed to
     * show, so each loaded ad is shown at most once.
     */
    private InterstitialAd mInterstitialAd;
    MovieListAdapter2 adapter2;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DLog.d("onCreate");
        // Runs before the shortcut and forward checks, so the database is opened on every launch
        // route.
        Comm.openDatabase(this);
        mActivity = this;
        final Intent intent = getIntent();
        // When the launcher asks for a shortcut, the activity only hands back the shortcut intent
        // through setResult and closes without building any UI.
        if (Intent.ACTION_CREATE_SHORTCUT.equals(intent.getAction())) {
            setupShortcut();
            finish();
            return;
        }
        SDCARD_DIR = Environment.getExternalStorageDirectory().getPath();
        pref2 = getSharedPreferences("MOVIE_ENGLISH", MODE_PRIVATE);
        lastPlayed = pref2.getString("LAST_PLAYED", "");
        sort_order = pref2.getInt("SORT_ORDER", 0);
        String extra_key = intent.getStringExtra("EXTRA_KEY");
        // Forward route: EXTRA_KEY "RESUME_PLAY" reopens lastPlayed, and any other value is parsed
        // as the video URI. Both cases need a non-empty lastPlayed; without one the activity falls
        // through and builds the list.
        if (extra_key != null && lastPlayed.length()>0) {
            Intent intent2 = new Intent(MovieListActivity.this, MoviePlayActivity.class);	// full screen
            if (extra_key.equals("RESUME_PLAY")) {
                intent2.setDataAndType(Uri.parse(lastPlayed), "video/*");
            } else {
                intent2.setDataAndType(Uri.parse(extra_key), "video/*");
            }
            startActivity(intent2);
            finish();
            return;
        }
        noVideoFrame= BitmapFactory.decodeResource(getResources(), R.drawable.img_moviephoto_none);
        setContentView(R.layout.movielist);
        CommLite.addAdView(this);
        // Setting the last ad time to now makes the 30-second gap in the tap handler count from
        // opening this screen, so no ad appears in the first 30 s.
        CommLite.lastInterstitialAdShowTime = System.currentTimeMillis();

        ListView lv = (ListView)findViewById(R.id.list);
        lv.setFastScrollEnabled(true);
        // The shared list is loaded only when it is empty; later creations reuse Comm.moviesList
        // as it is.
        if (Comm.moviesList.size()==0) {
            Comm.loadMoviesList(this);
            moviesList = Comm.moviesList;
        }
        // showList is rebuilt only when moviesList is not already that object. Videos are added to
        // Comm.showList without clearing it first.
        if (moviesList != Comm.showList) {
            SharedPreferences pref3 = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            String lastShowFld = pref3.getString("LAST_SHOW_FLD", "");
            // With a remembered folder, only videos whose parent directory equals it exactly are
            // kept; for example "/sdcard/Movies/a.mp4" gives "/sdcard/Movies".
            if (lastShowFld.length()>0) {
                for (int i = 0 ; i < Comm.moviesList.size(); i++) {
                    MovieInfo movieInfo = Comm.moviesList.get(i);
                    // A path without "/" makes lastIndexOf return -1 and substring throw, so such
                    // a video is left out in this branch.
                    try {
                        String fldName2 = movieInfo.data.substring(0, movieInfo.data.lastIndexOf("/"));
                        if (fldName2.equals(lastShowFld)) {
                            Comm.showList.add(movieInfo);
                        }
                    } catch (Exception e) {}
                }
                // Takes the text after the last "/": for "/sdcard/Movies" the index is 7 + 1 = 8,
                // which gives "Movies".
                int indexOfPoint2 = lastShowFld.lastIndexOf("/") + 1;
                if (indexOfPoint2 >= 0) {
                    fldName = lastShowFld.substring(indexOfPoint2);
                }
            } else {
                // With no remembered folder, every video is shown except those in folders listed
                // in UNCHECKED_FLD, a string of folder paths each wrapped in ';'. Wrapping both
                // sides means ";/sdcard/Mov;" cannot match inside ";/sdcard/Movies;".
                String unCheckedFlds = pref2.getString("UNCHECKED_FLD", "");
                for (int i = 0 ; i < Comm.moviesList.size(); i++) {
                    MovieInfo movieInfo = Comm.moviesList.get(i);
                    try {
                        String fldName2 = ";" + movieInfo.data.substring(0, movieInfo.data.lastIndexOf("/")) + ";";
                        if (!unCheckedFlds.contains(fldName2)) {
                            Comm.showList.add(movieInfo);
                        }
                    } catch (Exception e) {
                        // Unlike the folder branch above, a video whose path cannot be split is
                        // kept here.
                        Comm.showList.add(movieInfo);
                    }
                }
            }
            moviesList = Comm.showList;
        }

        // For an empty list the no-media text replaces the list view; the adapter and the
        // background task are still set up below.
        if (moviesList.size() == 0) {
            findViewById(R.id.text_nomedia).setVisibility(View.VISIBLE);
            lv.setVisibility(View.GONE);
        }
        // Sorting happens before the adapter is created and before VideoImageTask copies the list,
        // so both see the sorted order.
        sortMovieList();
        adapter2 = new MovieListAdapter2 (this, moviesList);
        lv.setAdapter(adapter2);
        // VideoImageTask fills in subtitleType off the UI thread. Its onPostExecute does not
        // refresh the adapter, so subtitle icons appear only when rows are next redrawn.
        new VideoImageTask().execute();

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // MoviePlayActivity is started without data, so it learns which video to play only
                // from these Comm fields. They are cleared first, and the start position is reset
                // to 0 for the new video.
                Comm.clearMoviePlayData();
                final MovieInfo m = moviesList.get(position);
                Comm.listPos = position;
                Comm.videoPath = m.data;
                Comm.title = m.title;
                Comm.media_type="";
                Comm.duration=m.duration;
                Comm.lastVideoPos=0;
                lastPlayed = Comm.videoPath;

                // An ad is shown only if one is loaded and more than 30000 ms (30 s) have passed
                // since the last one. In that case playback is started from
                // onAdDismissedFullScreenContent or onAdFailedToShowFullScreenContent, not here.
                if (mInterstitialAd != null && (System.currentTimeMillis() - CommLite.lastInterstitialAdShowTime) > 30000) {
                    if (mInterstitialAd != null) {
                        mInterstitialAd.show(MovieListActivity.this);
                    } else {
                        Intent intent = new Intent(MovieListActivity.this, MoviePlayActivity.class);	// full screen
                        startActivity(intent);
                    }
                } else {
                    Intent intent = new Intent(MovieListActivity.this, MoviePlayActivity.class);	// full screen
                    startActivity(intent);
                }
            }
        });    

        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning true consumes the long press, so the normal tap handler does not also
                // fire.
                mPosition = position;
                Comm.listPos = position;
                showDialog(FILE_OPTION_DLG);
                return true;
            }
        });


        findViewById(R.id.showFld).setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) { 
                // If the tab group has a previous screen it goes back to it. Otherwise it starts
                // FolderListActivity inside the group's LocalActivityManager and swaps its decor
                // view into the tab.
                if (TabGroupOne.group.history.size() > 1) {
                    TabGroupOne.group.back();
                } else {    
                    Intent intent =	new Intent(getBaseContext(), FolderListActivity.class); 
                    Window window = TabGroupOne.group
                            .getLocalActivityManager()
                            .startActivity(
                                    "FolderListActivity", 
                                    intent
                                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            ); 
                    View view = window.getDecorView(); 
                    TabGroupOne.group.replaceView(view); 
                }
            }
        });
        if (fldName.length() == 0) {
            fldName = getResources().getString(R.string.all_videos);
        }
        ((TextView)findViewById(R.id.fldName)).setText(fldName);

        // This time stamp lives in the default preferences, not in pref2. 43200000 ms is 12 h, and
        // the new time is saved before the study-time total is computed; that total is only
        // logged.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        long lastEventUpdateTime = pref.getLong("lastEventUpdateTime", 0);
        long now = System.currentTimeMillis();
        // at most once every 12 hours
        if (now - lastEventUpdateTime > 43200000L) {
            SharedPreferences.Editor pref4 = pref.edit();
            pref4.putLong("lastEventUpdateTime", now);
            pref4.commit();
            long totalStudyTime = Comm.getStudyTimeSum();
            DLog.d("totalStudyTime="+totalStudyTime);
        }

        // The ad loads on every list-building onCreate. Its callbacks arrive later, so taps made
        // before then play directly because mInterstitialAd is still null.
        InterstitialAd.load(
                MovieListActivity.this,
                "ca-app-pub-0000000000000000/0000000000",
                new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        // The mInterstitialAd reference will be null until
                        // an ad is loaded.
                        mInterstitialAd = interstitialAd;
                        // The full-screen callback must be attached before show(), because that
                        // callback is what starts playback after an ad.
                        setInterstitialAdFullscreenCallback();
                        Log.i(MoviePlayActivity.TAG, "onAdLoaded");
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Log.i(MoviePlayActivity.TAG, loadAdError.getMessage());
                        mInterstitialAd = null;
                    }
                });
    }

    /**
     * Adds the callbacks that finish a tap that showed an ad: playback starts when the ad is
     * dismissed or fails to show. Once the ad has been shown, the field is cleared so the same ad
     * is not shown again.
     */
    private void setInterstitialAdFullscreenCallback() {
        if (mInterstitialAd == null) return;
        mInterstitialAd.setFullScreenContentCallback(
                new FullScreenContentCallback(){

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Called when fullscreen content is dismissed.
                        Log.d("TAG", "The ad was dismissed.");
                        // Resetting the time here makes the next 30-second gap count from when the
                        // ad closed, not from when it was loaded.
                        CommLite.lastInterstitialAdShowTime = System.currentTimeMillis();

                        Intent intent = new Intent(MovieListActivity.this, MoviePlayActivity.class);	// full screen
                        startActivity(intent);
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        // Called when fullscreen content failed to show. The ad can't be shown
                        // again, so it is dropped and the chosen video plays.
                        Log.d("TAG", "The ad failed to show.");
                        mInterstitialAd = null;
                        Intent intent = new Intent(MovieListActivity.this, MoviePlayActivity.class);	// full screen
                        startActivity(intent);
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Called when fullscreen content is shown.
                        mInterstitialAd = null;
                        Log.d("TAG", "The ad was shown.");
                    }
                });
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Redraws the rows so saved positions and study time changed in the player appear on return.
     * adapter2 is null when onCreate ended early on the shortcut or forward route.
     */
    protected void onResume() {
        if (adapter2 != null) adapter2.notifyDataSetChanged();
        super.onResume();
    }

    // ActionBar - Setting SubMenu
    public boolean onMenuItemClick (MenuItem item) {
        // Returns true for the three handled menu ids and false for any other, leaving those to
        // other handlers.
        switch (item.getItemId()) {
            case R.id.config:
                Intent intent =	new Intent(this, ConfigActivity.class); 
                startActivity(intent);
                return true;
            case R.id.dictionary:
                Intent intent12 = new Intent(this, DictHistoryActivity.class);
                startActivity(intent12);
                return true;
            case R.id.sort:
                showDialog(SORT_OPTION_DLG);
                return true;
        }
        return false;
    }

    /**
     * Asks MediaStore for the micro thumbnail of media id. noVideoFrame is returned only when the
     * call throws one of the two caught exceptions; otherwise the method returns whatever
     * getThumbnail gave back.
     */
    Bitmap getVideoFrameNew (int id) {
        Bitmap bitmap = noVideoFrame;
        try {
            bitmap = MediaStore.Video.Thumbnails.getThumbnail(getContentResolver(), id, MediaStore.Video.Thumbnails.MICRO_KIND, null);
        } catch (NullPointerException e) {    
        } catch (IllegalArgumentException ex) {
        }
        return bitmap;
    }

    /**
     * Grabs the sync frame nearest to second, converted to microseconds (5 becomes 5,000,000). The
     * frame is scaled to width 96 keeping its aspect ratio, so 1280x720 becomes 96x54. The
     * retriever is always released in finally, and the method returns null if setting the source
     * or grabbing the frame throws.
     */
    Bitmap getVideoFrame (String srcPath, int second){
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(srcPath);
    
            Bitmap bitmap = retriever.getFrameAtTime(second*1000*1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            Bitmap bitmap2 = Bitmap.createScaledBitmap(bitmap, 96, 96 * bitmap.getHeight() / bitmap.getWidth(), false);
            return bitmap2;
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        } catch ( RuntimeException ex){
            ex.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch ( Exception e) {}
        }
        return null;
    }


    /**
     * Compares by sort_order: 0 date newest first, 1 date oldest first, 2 name A to Z, 3 name Z to
     * A, 4 folder A to Z, 5 folder Z to A. Dates are compared as strings, ignoring case. Any
     * exception, such as a path without "/", makes the pair compare as equal.
     */
    class MyComparator implements Comparator<MovieInfo>
    {
        @Override
        public int compare(MovieInfo t_one, MovieInfo t_two) {
            int returnValue = 0;
            try {
                if (sort_order == 0) {
                    returnValue = t_two.date.compareToIgnoreCase(t_one.date);
                } else if (sort_order == 1) {
                    returnValue = t_one.date.compareToIgnoreCase(t_two.date);
                } else if (sort_order == 2) {
                    returnValue = t_one.displayName.compareToIgnoreCase(t_two.displayName);
                } else if (sort_order == 3) {
                    returnValue = t_two.displayName.compareToIgnoreCase(t_one.displayName);
                } else if (sort_order == 4) {
                    String fldName1 = t_one.data.substring(0, t_one.data.lastIndexOf("/"));
                    String fldName2 = t_two.data.substring(0, t_two.data.lastIndexOf("/"));
                    returnValue = fldName1.compareToIgnoreCase(fldName2);
                } else if (sort_order == 5) {
                    String fldName1 = t_two.data.substring(0, t_two.data.lastIndexOf("/"));
                    String fldName2 = t_one.data.substring(0, t_one.data.lastIndexOf("/"));
                    returnValue = fldName1.compareToIgnoreCase(fldName2);
                } else {
                    returnValue = t_two.date.compareToIgnoreCase(t_one.date);;
                }
            } catch (Exception e) {}
            return returnValue;
        }
    }
    /**
     * Name order used as a first pass, so that equal keys in MyComparator keep their names in
     * order.
     */
    class MyComparatorFirst implements Comparator<MovieInfo>
    {
        @Override
        public int compare(MovieInfo t_one, MovieInfo t_two) {
            return t_one.displayName.compareToIgnoreCase(t_two.displayName);
        }
    }
    private void sortMovieList() {

        MovieInfo[] movieInfos = new MovieInfo[moviesList.size()];
        moviesList.toArray(movieInfos);
        // Arrays.sort on objects is stable, so after the name pass, videos that tie on folder stay
        // in name order; with order 4, folders go A to Z and names go A to Z within each folder.
        if (sort_order >= 2) {
            Arrays.sort(movieInfos, new MyComparatorFirst());
        }
        Arrays.sort(movieInfos, new MyComparator());
        // The list is cleared and refilled in place instead of replaced, because the adapter and
        // Comm.showList hold this same ArrayList object.
        moviesList.clear();
        for (int i = 0; i < movieInfos.length; i++) {
            final MovieInfo m = movieInfos[i];
            moviesList.add(m);
        }
    }

    /**
     * Removing the delete, info and reset dialogs from the cache means each showDialog builds a
     * new one, with the name of the row currently in mPosition. The option and sort dialogs stay
     * cached, since their contents do not depend on the row.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case FILE_OPTION_DLG :
                break;
            case FILE_DELETE_ALERT :
                removeDialog(FILE_DELETE_ALERT);
                break;
            case FILE_INFO_DLG :
                removeDialog(FILE_INFO_DLG);
                break;
            case RESET_STUDY_HISTORY_ALERT :
                removeDialog(RESET_STUDY_HISTORY_ALERT);
                break;
        }
        super.onPrepareDialog(id, dialog);
    }
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case FILE_OPTION_DLG :
                // Dialogs are built on getParent(), the hosting tab-group activity, rather than on
                // this embedded activity.
                return new AlertDialog.Builder(getParent())
                        .setTitle(R.string.select_file_options)
                        .setItems(R.array.sel_file_options, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                dialog.dismiss();
                                // Option 0 reuses the tap handler at mPosition, so "play" goes
                                // through the same Comm setup and ad check as a tap.
                                if (item == 0) {
                                    ListView list1 = (ListView)findViewById(R.id.list);
                                    list1.getOnItemClickListener().onItemClick(list1, null, mPosition, 0);
                                } else if (item == 1) { // mp3
                                    // Option 1 plays the file as audio through Mp3Service. If this
                                    // same file is already playing, nothing changes. If another
                                    // file is playing, its position is saved in pref2 under its
                                    // path before it is stopped and released.
                                    if (Comm.mp != null && Comm.mp.isPlaying() ) {
                                        String orgMp3Path = Comm.mp3Path;
                                        String selectedMp3Path = moviesList.get(mPosition).data;
                                        if (orgMp3Path.equals(selectedMp3Path)) return;
                                        else {
                                            SharedPreferences pref = getSharedPreferences("MOVIE_ENGLISH", MODE_PRIVATE);
                                            SharedPreferences.Editor editor = pref.edit();
                                            editor.putInt(Comm.mp3Path, Comm.mp.getCurrentPosition());
                                            editor.commit();
                                            Comm.mp.stop();
                                            Comm.mp.release();
                                        }
                                    }
                                    // The old player, its notification with id 111 and the service
                                    // are cleared before the new file is set, so the service
                                    // starts fresh with the new path.
                                    Comm.mp = null;
                                    Comm.mp3Path = "";
                                    NotificationManager mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                                    mNotificationManager.cancel(111);
                                    Intent intentService = new Intent(MovieListActivity.this, Mp3Service.class);
                                    stopService(intentService);

                                    Comm.mp3Path = moviesList.get(mPosition).data;
                                    Comm.lastVideoPos = 0;
                                    Comm.title = moviesList.get(mPosition).title;

                                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MovieListActivity.this);
                                    boolean play_continue = pref.getBoolean("PLAY_CONTINUE", true);   
                                    SharedPreferences pref2 = getSharedPreferences("MOVIE_ENGLISH", MODE_PRIVATE);
                                    // PLAY_CONTINUE defaults to true, in which case audio resumes
                                    // from the position saved under that path, or from 0 if none
                                    // was saved.
                                    if (play_continue) {
                                        Comm.lastVideoPos = pref2.getInt(Comm.mp3Path, 0);
                                    }
                                    Intent service_intent = new Intent(MovieListActivity.this, Mp3Service.class);
                                    // From API 26 onward a service started this way must be a
                                    // foreground service, so startForegroundService is used there.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        startForegroundService(service_intent);
                                    } else {
                                        startService(service_intent);
                                    }
                                    adapter2.notifyDataSetChanged();
                                } else if (item == 2) {
                                    showDialog(RESET_STUDY_HISTORY_ALERT);
                                } else if (item == 3) {
                                    showDialog(FILE_DELETE_ALERT);
                                } else {
                                    showDialog(FILE_INFO_DLG);
                                }
                            }
                        })
                        .create();    
            case FILE_DELETE_ALERT : 
                return new AlertDialog.Builder(getParent())
                        .setTitle(R.string.delete)
                        .setMessage(moviesList.get(mPosition).displayName+"\n"+getString(R.string.delete_file))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The file itself is deleted first. Only if that succeeds are the
                                // MediaStore row with this id and the list entry removed;
                                // otherwise the dialog closes with no change.
                                File file = new File(moviesList.get(mPosition).data);
                                Log.d("ME", "Selected="+ moviesList.get(mPosition).data);
                                if ( file.exists() ){
                                    if (file.delete() ){
                                        int count = getContentResolver().delete(Uri.parse(MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/" + moviesList.get(mPosition).id), null, null);
                                        Log.d("ME", "Delete file count="+count);
                                        moviesList.remove(mPosition);
                                        adapter2.notifyDataSetChanged();
                                    }
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null).create();
            case FILE_INFO_DLG : 
                return new AlertDialog.Builder(getParent())
                        .setTitle(R.string.file_info)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setMessage(moviesList.get(mPosition).displayName+"\n")
                        .setPositiveButton(android.R.string.ok, null)
                        .create();

            case RESET_STUDY_HISTORY_ALERT :
                return new AlertDialog.Builder(getParent())
                        .setTitle(R.string.reset_study_history)
                        .setMessage(moviesList.get(mPosition).displayName+"\n"+getString(R.string.conform_reset_study_history))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Clears the stored study time for this path, then redraws so the
                                // study-time line disappears.
                                Comm.DeleteStudyTime(moviesList.get(mPosition).data);
                                adapter2.notifyDataSetChanged();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null).create();
            case SORT_OPTION_DLG : 
                return new AlertDialog.Builder(getParent())
                        .setTitle(R.string.menu_sort)
                        .setSingleChoiceItems(R.array.sel_sort_order, sort_order,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int item) {
                                        sort_order = item;
                                        SharedPreferences.Editor editor = pref2.edit();
                                        editor.putInt("SORT_ORDER", sort_order);
                                        editor.commit();
                                        // The choice is saved to pref2 before sorting, so it is
                                        // still in effect the next time onCreate reads SORT_ORDER.
                                        sortMovieList();
                                        adapter2.notifyDataSetChanged();
                                        dialog.dismiss();
                                    }
                                }
                        )
                        .setNegativeButton(android.R.string.cancel, null).create();
        }
        return null;
    }

    /**
     * Builds the launcher shortcut result. The shortcut reopens this activity with EXTRA_KEY
     * "RESUME_PLAY", which onCreate turns into resuming lastPlayed.
     */
    private void setupShortcut() {
        Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
        shortcutIntent.setClassName(this, getClass().getName());                      
        shortcutIntent.putExtra("EXTRA_KEY", "RESUME_PLAY");    
        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.meresume2));
        Parcelable iconResource = Intent.ShortcutIconResource.fromContext(this, R.drawable.icon_lately);
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
        setResult(RESULT_OK, intent);
    }
    /**
     * Draws one row per MovieInfo from the shared moviesList. Rows read saved positions from pref2
     * and study time from Comm each time they are drawn.
     */
    class MovieListAdapter2 extends ArrayAdapter<MovieInfo> {

        public MovieListAdapter2(Context context, ArrayList<MovieInfo> items) {
            super(context, 0, items);
        }
        /**
         * Turns the img source in the title HTML into an icon: "smi", "srt" and "ted" get their
         * own icons, and anything else, including "null", gets the trans drawable.
         */
        public class ImageGetter implements Html.ImageGetter {
            public Drawable getDrawable(String source) {
                int id = R.drawable.trans;
                if (source.equals("smi")) {
                    id = R.drawable.smi;
                } else if (source.equals("srt")) {
                    id = R.drawable.srt;
                } else if (source.equals("ted")) {
                    id = R.drawable.ted;
                }
                Drawable d = getResources().getDrawable(id);
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                return d;
            }
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            LayoutInflater inflater = LayoutInflater.from(getContext());
            MovieInfo movieInfo = getItem(position);    
            // Check if an existing view is being reused, otherwise inflate the view
            MovieListViewHolder viewHolder; // view lookup cache stored in tag

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_movielist, null);
                viewHolder = new MovieListViewHolder();
                viewHolder.img = (ImageView) convertView.findViewById(R.id.image);
                viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.title);
                viewHolder.filePath = (TextView) convertView.findViewById(R.id.filepath);
                viewHolder.tvSize = (TextView) convertView.findViewById(R.id.size);
                viewHolder.cur_pos = (TextView) convertView.findViewById(R.id.cur_pos);
                viewHolder.tvStudyTime = (TextView) convertView.findViewById(R.id.studyTime);
                // Cache the viewHolder object inside the fresh view
                convertView.setTag(viewHolder);
            } else {
                // View is being recycled, retrieve the viewHolder object from tag
                viewHolder = (MovieListViewHolder) convertView.getTag();
            }

            // A null subtitleType becomes the text "null" here, which ImageGetter maps to the
            // trans drawable.
            String imgTag = "<img src=\""+movieInfo.subtitleType+"\" />";
            String htmlStr = movieInfo.displayName+ "  "+imgTag;
            viewHolder.tvTitle.setText(Html.fromHtml(htmlStr, new ImageGetter(), null));
            // Durations are kept in ms and divided by 1000 because getDuration takes seconds.
            viewHolder.tvSize.setText(Comm.getDuration(movieInfo.duration/1000));
            ThumbNailMaker.getInstance(getContext()).loadBitmap(movieInfo.id, viewHolder.img, movieInfo.data);

            // Saved position in ms for this path. 2000 ms or less shows as 00:00, so a video
            // stopped within the first 2 s reads as not started.
            int cur_pos = pref2.getInt(movieInfo.data, 0);
            if (cur_pos > 2000) {
                viewHolder.cur_pos.setText(Comm.getDuration(cur_pos/1000));
            } else {
                viewHolder.cur_pos.setText("00:00");
            }

            if (movieInfo.data.equals(lastPlayed)) {
                convertView.setBackgroundColor(0xfff0f9f3);
            } else {
                convertView.setBackgroundColor(0x00ffffff);
            }

            ProgressBar progressBar = (ProgressBar)convertView.findViewById(R.id.progress);
            if (movieInfo.duration > 0) {
                // Percentage in integer math: a position of 30000 ms in a 120000 ms video gives
                // 30000 * 100 / 120000 = 25.
                int progress = cur_pos * 100/movieInfo.duration;
                progressBar.setProgress(progress);
            } else {
                progressBar.setProgress(0);
            }

            try {
                // The study-time line shows only for videos with a subtitle type longer than one
                // character and more than 3000 ms studied. The figure is studyTime / (duration *
                // 0.93), truncated: 223200 / (120000 * 0.93) = 223200 / 111600 = 2. Any exception
                // hides the line.
                if (movieInfo.subtitleType ==null || movieInfo.subtitleType.length() <= 1) {
                    viewHolder.tvStudyTime.setVisibility(View.GONE);
                } else {
                    int studyTime = Comm.getStudyTime(movieInfo.data);
                    if (studyTime <= 3000) {
                        viewHolder.tvStudyTime.setVisibility(View.GONE);
                    } else {
                        viewHolder.tvStudyTime.setVisibility(View.VISIBLE);
                        int complete = (int)(studyTime/(movieInfo.duration*0.93));
                        viewHolder.tvStudyTime.setText(getString(R.string.studytime)+Comm.getDuration(studyTime/1000)+"  ( "+complete+getString(R.string.complete));
                    }
                }
            } catch (Exception e) {
                viewHolder.tvStudyTime.setVisibility(View.GONE);
            }

            return convertView;
        }
        // View lookup cache
        class MovieListViewHolder {
            TextView tvTitle;
            ImageView img;
            TextView filePath;
            TextView tvSize;
            TextView cur_pos;
            TextView tvStudyTime;
        }
    }

    @Override
    public void onBackPressed(){
        // Back navigation is handed to the tab group instead of closing this activity.
        TabGroupOne.group.back();
    }

    /**
     * Scans for subtitle files next to each video in the background and stores the result in each
     * MovieInfo's subtitleType. The row builder reads that field to pick the title icon and to
     * decide on the study-time line.
     */
    class VideoImageTask extends AsyncTask<Integer, Integer, Long> {
        // Copied on the UI thread, where sorting and deleting change moviesList, so the scan
        // below reads a list that nothing else changes.
        final ArrayList<MovieInfo> items = new ArrayList<MovieInfo>(moviesList);
        @Override
        protected Long doInBackground(Integer... strs) {
            if (moviesList == null) {
                return null;
            }
            try {
                for (int i = 0; i < items.size(); i++) {
                    MovieInfo vItem = items.get(i);
                    // The copied list holds the same MovieInfo objects the adapter shows, so this
                    // write reaches the visible rows on their next redraw.
                    vItem.subtitleType = getSubtitleType(vItem.data);
                }
            } catch (Exception e) {}
            return null;
        }
        /**
         * Swaps the extension for .smi, .srt, .ted and then .html, and reports the first sibling
         * file that exists; .html is reported as "ted". For example "/sdcard/Movies/a.mp4" is
         * checked first as "/sdcard/Movies/a.smi". A path without "." throws in substring and
         * yields "".
         */
        private String getSubtitleType(String path) {
            String typeStr = "";
            String subtitleType = "";
            try {
                typeStr = path.replace(path.substring(path.lastIndexOf ( "." )),".smi");
                File smiFile = new File(typeStr);    
                if (smiFile.exists()) {
                    subtitleType = "smi";
                } else {
                    typeStr = path.replace(path.substring(path.lastIndexOf ( "." )),".srt");
                    File srtFile = new File(typeStr);    
                    if (srtFile.exists()) {
                        subtitleType = "srt";
                    } else {
                        typeStr = path.replace(path.substring(path.lastIndexOf ( "." )),".ted");
                        File tedFile = new File(typeStr);    
                        if (tedFile.exists()) {
                            subtitleType = "ted";
                        } else {
                            typeStr = path.replace(path.substring(path.lastIndexOf ( "." )),".html");
                            File html = new File(typeStr);    
                            if (html.exists()) {
                                subtitleType = "ted";
                            }
                        }
                    }
                }
            } catch (Exception e) {}
            return subtitleType;
        }
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }
        @Override
        protected void onPostExecute(Long result) {
            super.onPostExecute(result);
        }
        @Override
        protected void onPreExecute() {    
            super.onPreExecute();
        }
    }
}
