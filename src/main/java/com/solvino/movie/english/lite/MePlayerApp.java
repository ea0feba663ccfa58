/*
 * Runs once at process start, before any activity or service is created, so the channel exists
 * before a notification is posted to it.
 */
package com.solvino.movie.english.lite;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

/**
 * Creates the notification channel that Mp3Service posts its playback notification to.
 */
public class MePlayerApp extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		// Channels exist from API 26; older systems post notifications without one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(getString(R.string.play_channel_id),
					getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}
}
