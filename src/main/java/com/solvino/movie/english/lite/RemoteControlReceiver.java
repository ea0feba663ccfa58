/*
 * Handles media-button and headset-plug broadcasts. A media-button event first becomes direct
 * calls on the shared player Comm.mp or start intents for Mp3Service. Then, if a MoviePlayActivity
 * or, failing that, a MoviePlayActivity2 instance is set, the same broadcast also goes to that
 * activity's listeners, and unplugging a headset stops playback there. plug_st_old carries the
 * last plug state between broadcasts.
 */
package com.solvino.movie.english.lite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

public class RemoteControlReceiver extends BroadcastReceiver {
	public static String TAG = "RemoteControlReceiver";
	/**
	 * Last headset plug state seen, static so it persists across receiver instances; it starts at
	 * 0, so an unplug only counts after a plugged state of 1 was seen.
	 */
	static int plug_st_old;
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		DLog.d("RemoteControlReceiver : "+intent.getAction());

        if(intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON) ) {
            // A media-button intent without a key event is dropped, which also skips the activity
            // handling below.
            KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event == null) return;

            int keycode = event.getKeyCode();
            DLog.d("event=" + keycode + " Action=" + event.getAction());
            // A press brings a down and an up event: STOP takes either, the other keys act on the
            // down event only, so each press sends one command.
            if (event.getAction() == KeyEvent.ACTION_DOWN || keycode == KeyEvent.KEYCODE_MEDIA_STOP) switch (keycode) {
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    if (Comm.mp != null && Comm.mp.isPlaying()) {
                        Comm.mp.pause();
                    }
                    return;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    // Play, pause, headset hook and play/pause all become a PLAY_PAUSE toggle in
                    // Mp3Service, even when the key asks only to play or only to pause.
                    Intent mp3Intent = new Intent(context, Mp3Service.class);
                    mp3Intent.setAction(Mp3Service.PLAY_PAUSE);
                    context.startService(mp3Intent);
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    try {
                        // At 30000 ms this seeks to 35000. Failures, including a null Comm.mp,
                        // are ignored.
                        Comm.mp.seekTo(Comm.mp.getCurrentPosition()+5000);
                    } catch (Exception e) {
                    }
                    mp3Intent = new Intent(context, Mp3Service.class);
                    // This intent has no action, so Mp3Service.handleCommand does nothing but its
                    // focus request; the seek itself is done directly above.
                    mp3Intent.putExtra("PLAY", true);
                    context.startService(mp3Intent);
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                    try {
                        Comm.mp.seekTo(Comm.mp.getCurrentPosition()-5000);
                    } catch (Exception e) {
                    }
                    mp3Intent = new Intent(context, Mp3Service.class);
                    mp3Intent.putExtra("PLAY", true);
                    context.startService(mp3Intent);
                    break;
            }

            // Runs on both the down and up events of the hook key, after the PLAY_PAUSE intent was
            // sent on the down event.
            if(keycode == KeyEvent.KEYCODE_HEADSETHOOK){
                    if (Comm.mp != null) {
                        if (Comm.mp.isPlaying()) {
                            Comm.mp.start();
                        } else {
                            Comm.mp.pause();
                        }
                    }
            }
        }
		// Activity handling follows the service-side handling above, so with an activity
		// registered one press acts on the service on its down event and on the activity on its up
		// event.
		if(MoviePlayActivity.m_moviePlayActivity!=null) {
			DLog.d("onReceive : "+action);
			if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
				int state = intent.getIntExtra("state", -1);
				// Stops playback only on a change from plugged (1) to unplugged (0); a missing
				// state extra reads as -1 and is stored, so the next unplug is ignored.
				if(state == 0 && plug_st_old == 1) {
					MoviePlayActivity.m_moviePlayActivity.stopListener.onClick(null);
				} 
				plug_st_old = state;
			} else if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
				KeyEvent event = (KeyEvent) intent
						.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
				if (event == null) {
					return;
				}

				int action1 = event.getAction();
				// Only the up event acts, so one press makes one call to the activity.
				if (action1 != KeyEvent.ACTION_UP) {
					return;
				}

				int keycode = event.getKeyCode();
				Log.d(TAG, "event=" + keycode + " Action=" + event.getAction());
				switch (keycode) {
				case KeyEvent.KEYCODE_HEADSETHOOK:
				case KeyEvent.KEYCODE_MEDIA_PLAY:
				case KeyEvent.KEYCODE_MEDIA_PAUSE:
				case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
				case KeyEvent.KEYCODE_MEDIA_STOP:
					// Every play, pause and stop key goes to the same start/stop listener.
					MoviePlayActivity.m_moviePlayActivity.startStopListener.onClick(null);
					break;
				case KeyEvent.KEYCODE_MEDIA_NEXT:
				case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
					MoviePlayActivity.m_moviePlayActivity.moveForward();
					break;
				case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
				case KeyEvent.KEYCODE_MEDIA_REWIND:
					MoviePlayActivity.m_moviePlayActivity.moveBackward(1);
					break;
				}

				// Stops lower-priority receivers from getting this broadcast when it is delivered
				// as an ordered one.
				abortBroadcast();

			}

		} else if(MoviePlayActivity2.m_moviePlayActivity!=null) {
			
			// Same handling as for MoviePlayActivity, used only when that activity has no instance
			// set.
			if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                int state = intent.getIntExtra("state", -1);
                if(state == 0 && plug_st_old == 1) {
                    MoviePlayActivity2.m_moviePlayActivity.stopListener.onClick(null);
                } 
                plug_st_old = state;
            } else if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
                Log.d(TAG, "onReceive : "+ intent.getAction());
                KeyEvent event = (KeyEvent) intent
                        .getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (event == null) {
                    return;
                }

                int action1 = event.getAction();
                if (action1 != KeyEvent.ACTION_UP) {
                    return;
                }

                int keycode = event.getKeyCode();
                Log.d(TAG, "event=" + keycode + " Action=" + event.getAction());
                switch (keycode) {
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    MoviePlayActivity2.m_moviePlayActivity.startStopListener.onClick(null);
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    MoviePlayActivity2.m_moviePlayActivity.moveForward();
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                    MoviePlayActivity2.m_moviePlayActivity.moveBackward(1);
                    break;
                }
                
                abortBroadcast();
                
            }
			
		}}
}
