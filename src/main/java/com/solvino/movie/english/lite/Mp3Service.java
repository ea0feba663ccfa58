/*
 * Plays one audio track in the background with a single MediaPlayer, shared through Comm.mp with
 * RemoteControlReceiver, and exposes it through a MediaSessionCompat whose callback handles play,
 * pause, seek and loading by resource id. onCreate builds the player and the session. Each start
 * intent goes to onStartCommand, which runs handleCommand for the PLAY_PAUSE, REWIND, FOWORD and
 * CLOSE actions. On the first start it also lets the base class call onStart, which rebuilds the
 * player from Comm.mp3Path and requests audio focus. The play, pause and seek paths call
 * showNotification, which republishes the session state and keeps the service in the foreground
 * under notification id 111.
 */
package com.solvino.movie.english.lite;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.media.MediaBrowserServiceCompat;
import androidx.media.app.NotificationCompat;
import androidx.media.session.MediaButtonReceiver;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class Mp3Service extends MediaBrowserServiceCompat implements AudioManager.OnAudioFocusChangeListener {
    private static final int BUFFER_SEGMENT_COUNT = 256;
    private static final int BUFFER_SEGMENT_SIZE = 65536;

    /**
     * Cleared by the first onStartCommand, so only that call delegates to the base class, which
     * invokes onStart to build the player; later starts return START_STICKY directly.
     */
    boolean isFirstStart = true;

    static final String TAG = "Mp3Service";

    /**
     * Set in registerRemoteClient during onCreate; setMediaPlaybackState, initMediaSessionMetadata
     * and showNotification all write to it.
     */
    public static MediaSessionCompat mMediaSession;

    static NotificationManager nm =null;
    /**
     * Parameter types of Service.startForeground(int, Notification) and stopForeground(boolean),
     * looked up by reflection in onCreate.
     */
    private static final Class[] mStartForegroundSignature = new Class[] {
            int.class, Notification.class};
    private static final Class[] mStopForegroundSignature = new Class[] {
            boolean.class};

    private Method mStartForeground;
    private Method mStopForeground;

    private Object[] mStartForegroundArgs = new Object[2];
    private Object[] mStopForegroundArgs = new Object[1];

    private ComponentName remoteControlReceiver;
    /**
     * Transport controls and media buttons routed through the session arrive here, and each
     * handler acts on mp3p directly.
     */
    private MediaSessionCompat.Callback mMediaSessionCallback=new MediaSessionCompat.Callback() {
        @Override
        public void onPlay() {
            DLog.d("mMediaSessionCallback : onPlay");
            super.onPlay();

            // Request audio focus for playback, this registers the afChangeListener
            if (successfullyRetrievedAudioFocus() == false) return;

            // Reached only when focus was granted; otherwise the player, session and notification
            // stay as they were.
            mMediaSession.setActive(true);
            setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING);

            mp3p.start();

            showNotification();
        }

        @Override
        public void onPause() {
            DLog.d("mMediaSessionCallback : onPause");
            super.onPause();
            // A pause while already paused or stopped changes nothing, not even the published
            // state.
            if(mp3p.isPlaying()){
                mp3p.pause();

                setMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED);

                showNotification();

            }

        }

        @Override
        public void onPlayFromMediaId(String id, Bundle extras) {
            DLog.d("mMediaSessionCallback : onPlayFromMediaId id= "+id);
            super.onPlayFromMediaId(id, extras);

            try {
                AssetFileDescriptor afd;
                // The id is read as a decimal raw resource id; a non-numeric id makes
                // Integer.valueOf throw NumberFormatException, which the IOException handler below
                // does not catch.
                afd = getResources().openRawResourceFd(Integer.valueOf(id));
                if (afd == null) return;
                try {
                    mp3p.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } catch (IllegalStateException e) {
                    // setDataSource throws IllegalStateException when the player has left its idle
                    // state, for example after an earlier track; the player is then replaced and
                    // the call retried.
                    mp3p.release();
                    // Cleared first because initMediaPlayer returns at once while mp3p is
                    // non-null.
                    mp3p = null;
                    initMediaPlayer();
                    mp3p.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
                afd.close();
                // The metadata is the same fixed title, subtitle and track 1 of 1 for every id.
                initMediaSessionMetadata();

                // Prepares synchronously; playback does not begin until onPlay.
                mp3p.prepare();
            } catch (IOException ex) {
                return;
            }
        }

        @Override
        public void onCommand(String command, Bundle extras, ResultReceiver cb) {
            DLog.d("mMediaSessionCallback : onCommand= "+command);
            super.onCommand(command, extras, cb);
        }

        @Override
        public void onSeekTo(long position) {
            DLog.d("mMediaSessionCallback : onSeekTo= "+position);
            // The long position in milliseconds is cast to int for MediaPlayer.
            mp3p.seekTo((int)position);


            showNotification();
        }

        @Override
        public void onSkipToPrevious() {
            DLog.d("mMediaSessionCallback : onSkipToPrevious= ");
            super.onSkipToPrevious();
        }

        @Override
        public void onSkipToNext() {
            DLog.d("mMediaSessionCallback : onSkipToNext= ");
            super.onSkipToNext();
        }
    };
    private AudioManager mAudioManager;
    /**
     * Publishes the given state to the session: playing offers pause, any other state offers play,
     * both with play/pause and skip.
     */
    private void setMediaPlaybackState(int state) {
        DLog.d("setMediaPlaybackState : state= "+state);
        PlaybackStateCompat.Builder playbackstateBuilder = new PlaybackStateCompat.Builder();
        if( state == PlaybackStateCompat.STATE_PLAYING ) {
            playbackstateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_PAUSE);
        } else {
            playbackstateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_PLAY);
        }

        // Position is reported as unknown at speed 0, whereas showNotification publishes the real
        // position at speed 1; whichever runs last sets what controllers see.
        playbackstateBuilder.setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0);
        mMediaSession.setPlaybackState(playbackstateBuilder.build());
    }

    /**
     * Requests permanent music focus with the listener onStart set, which pauses on a loss; true
     * only when granted immediately.
     */
    private boolean successfullyRetrievedAudioFocus() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        int result = audioManager.requestAudioFocus(mOnAudioFocusChangeListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onCreate() {
        DLog.d("Service onCreate");
        super.onCreate();
        nm =
                (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        try {
            // Looked up on the runtime class, so the public methods inherited from Service are
            // found; when they are absent both fields stay null and startForegroundCompat falls
            // back to NotificationManager.notify.
            mStartForeground = getClass().getMethod("startForeground",
                    mStartForegroundSignature);
            mStopForeground = getClass().getMethod("stopForeground",
                    mStopForegroundSignature);
        } catch (NoSuchMethodException e) {
            // Running on an older platform.
            mStartForeground = mStopForeground = null;
        }

        // onCreate runs in this order: notification manager, reflective lookups, player, then
        // session; onStart later replaces this player.
        initMediaPlayer();

        registerRemoteClient();
    }

    /**
     * Replaced by onStart and by the retry in onPlayFromMediaId; both copy the new instance into
     * Comm.mp, onStart only after prepare succeeds.
     */
    public MediaPlayer mp3p;
    private void initMediaPlayer() {
        // Does nothing while a player exists, so a caller that wants a new one must release it and
        // set mp3p to null first.
        if (mp3p != null) return;
        Comm.mp = mp3p = new MediaPlayer();
        // A partial wake lock keeps the CPU running while the player plays with the screen off.
        mp3p.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mp3p.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mp3p.setVolume(1.0f, 1.0f);
    }

    private void initMediaSessionMetadata() {
        DLog.d("initMediaSessionMetadata");
        MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();

        // To provide most control over how an item is displayed set the
        // display fields in the metadata
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, "Display Title");
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, "Display Subtitle");

        metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, 1);
        metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, 1);

        mMediaSession.setMetadata(metadataBuilder.build());
    }

    private void registerRemoteClient() {
        DLog.d("registerRemoteClient");
        // Any exception in these steps is printed and skips the rest, so mMediaSession may stay
        // null or inactive.
        try {
            if(mAudioManager == null) {
                mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            }

            // Media buttons reach RemoteControlReceiver through this legacy registration and
            // through the session's media-button PendingIntent, and reach the session callback
            // through the handles-media-buttons flag.
            remoteControlReceiver = new ComponentName(this, RemoteControlReceiver.class);
            mAudioManager.registerMediaButtonEventReceiver(remoteControlReceiver);

            mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

            // create and register the media session
            mMediaSession = new MediaSessionCompat(this, "MEPLAYER", remoteControlReceiver, null);

            mMediaSession.setCallback(mMediaSessionCallback);

            mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                    | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

            Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            intent.setComponent(remoteControlReceiver);
            // FLAG_MUTABLE lets the system fill in the key event extra when it sends the
            // broadcast.
            PendingIntent mbrIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_MUTABLE);

            mMediaSession.setMediaButtonReceiver(mbrIntent);

            // tell the system we're ready to be the active client.
            mMediaSession.setActive(true);

            setSessionToken(mMediaSession.getSessionToken());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void unregisterRemoteClient() {
        try {
            mMediaSession.release();
            remoteControlReceiver=null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        DLog.d("Service onDestroy");
        // Releases the player Comm.mp shares, the session and the audio focus.
        mp3p.release();
        Comm.mp = null;
        unregisterRemoteClient();
        mAudioManager.abandonAudioFocus(mOnAudioFocusChangeListener);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means a bindService call gets no binder from this service; control comes
        // through start intents and the session.
        return null;
    }
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        DLog.d("mp3p onStart Start");

        // The player is rebuilt on every onStart from Comm.mp3Path, and Comm.videoPath is pointed
        // at the same path.
        try {
            mp3p.release();
            mp3p = new MediaPlayer();
            mp3p.reset();
            mp3p.setDataSource(Comm.mp3Path);
            Comm.videoPath=Comm.mp3Path;

            mp3p.prepare();
            Comm.mp = mp3p;
            mp3p.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp3p.seekTo(Comm.lastVideoPos);
                    mp3p.start();

                    if(mp3p.isPlaying()) {
                        showNotification();
                    }

                }
            });
            mp3p.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Repeat is on only when preference LIST_PLAY_NEXT holds the string "1", and
                    // the track then restarts from 0. With "0" or no value the player stops, the
                    // notification is removed and the service stops itself. A non-numeric value
                    // makes parseInt throw.
                    SharedPreferences sharedPref= PreferenceManager.getDefaultSharedPreferences(Mp3Service.this);
                    boolean listRepeat=(Integer.parseInt(sharedPref.getString("LIST_PLAY_NEXT","0"))==1)?true:false;

                    if(listRepeat){
                        mp3p.seekTo(0);
                        mp3p.start();
                    } else {
                        mp3p.stop();
                        hideNotification();
                        stopSelf();
                    }

                }
            });

        } catch (IOException e) {
            // On a load or state failure the service asks to stop, but this method still goes on
            // to request audio focus below.
            stopSelf();
        } catch ( IllegalStateException i) {
            stopSelf();
        }


        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Only transient and permanent focus loss pause playback; gains and ducking are ignored,
        // and playback does not resume when focus returns.
        mOnAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                DLog.d("onAudioFocusChange : " + focusChange);
                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        // Lost focus for a short time, stop playback
                        pausePlayback();
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS:
                        pausePlayback();
                        // Lost focus, stop playback
                        break;
                }
            }
        };

        // Request audio focus for playback, this registers the afChangeListener
        int result = mAudioManager.requestAudioFocus(mOnAudioFocusChangeListener,
                // Use the music stream.
                AudioManager.STREAM_MUSIC,
                // Request permanent focus.
                AudioManager.AUDIOFOCUS_GAIN);

        DLog.d("requestAudioFocus : " + result);

        // Any other result leaves audioFocusGranted as it was.
        if(result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED){
            audioFocusGranted = true;
        }else if(result == AudioManager.AUDIOFOCUS_REQUEST_FAILED){
            audioFocusGranted = false;
        }
    }
    boolean audioFocusGranted=false;

    @Override
    public void onAudioFocusChange(int focusChange) {

    }

    /**
     * Does nothing when there is no player, and swallows any exception, such as one from an
     * illegal player state.
     */
    public void playbackNow(){
        try{
            if(mp3p!=null){
                mp3p.start();
                showNotification();
            }
        }catch(Exception e){

        }
    }
    /**
     * Created in onStart, so it is null until the first onStart runs; the focus requests and
     * abandonAudioFocus in onDestroy all pass this field.
     */
    AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener;
    /**
     * Called by the focus listener built in onStart; like playbackNow, it does nothing without a
     * player and swallows exceptions.
     */
    public void pausePlayback(){
        try{
            if(mp3p!=null){

                mp3p.pause();
                showNotification();
            }
        }catch(Exception e){

        }
    }

    @Override
    public int onStartCommand(Intent intent, int Flag, int startID)
    {
        DLog.d("onStartCommand intent=" + intent+ ", Flag="+Flag+", startID="+startID+", action="+(intent != null ? intent.getAction() : null));
        // The command is handled before the base call, so on the first start it acts on the player
        // from onCreate, and onStart then replaces that player.
        handleCommand(intent);

        if ( isFirstStart ){
            isFirstStart = false;
            // Service's default onStartCommand calls onStart, so only the first start rebuilds the
            // player and requests focus there.
            return super.onStartCommand( intent, Flag, startID );
        }


        return START_STICKY;
    }

    void handleCommand(Intent intent) {
        // A null intent comes from a sticky restart and carries no command.
        if ( intent == null ) {
            return;
        }


        // Relies on mAudioManager set in registerRemoteClient; the focus result is only logged.
        if( mp3p == null ) return;

        int result = mAudioManager.requestAudioFocus(mOnAudioFocusChangeListener,
                // Use the music stream.
                AudioManager.STREAM_MUSIC,
                // Request permanent focus.
                AudioManager.AUDIOFOCUS_GAIN);
        DLog.d("requestAudioFocus : "+result);

        // Any other action, or none, does nothing past the focus request; this includes the
        // intents RemoteControlReceiver sends with only the PLAY extra.
        if ( PLAY_PAUSE.equals(intent.getAction())) {
            if ( mp3p.isPlaying() ) {
                mp3p.pause();
            } else {
                mp3p.start();
            }
            showNotification();
        } else if ( REWIND.equals(intent.getAction())) {
            // Steps back 5000 ms, so 12000 becomes 7000, and resumes playback if paused.
            mp3p.seekTo( mp3p.getCurrentPosition() - 5000);
            if ( !mp3p.isPlaying() ) {
                mp3p.start();
            }
            showNotification();
        } else if ( FOWORD.equals(intent.getAction())) {
            mp3p.seekTo( mp3p.getCurrentPosition() + 5000);
            if ( !mp3p.isPlaying() ) {
                mp3p.start();
            }
            showNotification();
        } else if ( CLOSE.equals(intent.getAction())) {
            // CLOSE stops the player and the service without updating the notification.
            mp3p.stop();
            stopSelf();
        }
    }

    /**
     * Intent actions handled by handleCommand; RemoteControlReceiver sends PLAY_PAUSE.
     */
    static final String PLAY_PAUSE="PLAY_PAUSE";
    static final String REWIND="REWIND";
    static final String FOWORD="FOWORD";
    static final String CLOSE="CLOSE";

    public void StopMp3Service(){
        stopSelf();
    }

    @Override
    public BrowserRoot onGetRoot(String s, int i, Bundle bundle) {
        return null;
    }

    @Override
    public void onLoadChildren(String s, Result<List<MediaBrowserCompat.MediaItem>> result) {

    }

    private void showNotification() {
        Intent viewIntent = new Intent(this, MoviePlayActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, viewIntent, PendingIntent.FLAG_IMMUTABLE);


        // Republishes the state from the live player: playing or paused, with its actual position
        // at speed 1.
        mMediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(
                        PlaybackStateCompat.ACTION_PLAY
                                | PlaybackStateCompat.ACTION_PAUSE
                                | PlaybackStateCompat.ACTION_PLAY_PAUSE
                                | PlaybackStateCompat.ACTION_SEEK_TO
                                | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                                | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                )
                .setState(mp3p.isPlaying()?PlaybackStateCompat.STATE_PLAYING: PlaybackStateCompat.STATE_PAUSED,
                        mp3p.getCurrentPosition(), 1).build());

        // The three actions send media-button intents for previous, play/pause and next. The
        // play/pause icon follows the current state, and the compact view shows only action index
        // 1, the play/pause button.
        Notification noti=new androidx.core.app.NotificationCompat.Builder(this, getString(R.string.play_channel_id))
                .setVisibility(androidx.core.app.NotificationCompat.VISIBILITY_PUBLIC)
                .setSmallIcon(R.drawable.icon_meplayer_212x212)
                .addAction(R.drawable.ic_media_previous, "Previous", MediaButtonReceiver.buildMediaButtonPendingIntent(this,PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS))
                .addAction( mp3p.isPlaying()? R.drawable.ic_media_pause: R.drawable.ic_media_play, "Pause", MediaButtonReceiver.buildMediaButtonPendingIntent(this,PlaybackStateCompat.ACTION_PLAY_PAUSE))
                .addAction(R.drawable.ic_media_next, "Next", MediaButtonReceiver.buildMediaButtonPendingIntent(this,PlaybackStateCompat.ACTION_SKIP_TO_NEXT))
                .setStyle(new NotificationCompat.MediaStyle()
                        .setShowActionsInCompactView(1))
                // Set the info for the views that show in the notification panel.
                .setContentTitle(Comm.title).setContentIntent(pendingIntent).build();
        // Id 111 is the one hideNotification cancels.
        startForegroundCompat(111, noti);
    }

    void startForegroundCompat(int id, Notification notification) {
        // If we have the new startForeground API, then use it.
        if (mStartForeground != null) {
            // Fills the reused argument array; invocation errors are printed, and the method
            // returns without the notify fallback.
            mStartForegroundArgs[0] = Integer.valueOf(id);
            mStartForegroundArgs[1] = notification;
            try {
                mStartForeground.invoke(this, mStartForegroundArgs);
            } catch (InvocationTargetException e) {
                e.getTargetException().printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            return;
        }

        // Fall back on the old API.
        nm.notify(id, notification);
    }
    public void hideNotification(){
        NotificationManager notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels the notification posted under id 111 but does not call stopForeground.
        notificationManager.cancel(111);
    }

}
