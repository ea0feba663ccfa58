package com.solvino.movie.english.lite;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.VideoView;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;

import java.io.File;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubs.media.FolderMediaStoreProvider;

/**
 * The phone's part that Robolectric leaves to the start and the tests: the MediaStore over a
 * folder of videos, their media info, the granted permissions, the tab content and the video's
 * onPrepared.
 */
public class Host {
	/**
	 * Robolectric's own TabActivity shadow answers getTabHost with a TabHost of its own, outside
	 * the layout; this one (robolectric.properties) leaves TabActivity's real code to run.
	 */
	@Implements(TabActivity.class)
	public static class PhoneTabActivity extends ShadowActivityGroup {
	}

	/**
	 * Robolectric's getParent answers null for an activity a LocalActivityManager starts; a phone
	 * answers the activity that holds it (tab and tab-group dialogs are built on it).
	 */
	@Implements(LocalActivityManager.class)
	public static class PhoneLocalActivityManager {
		@RealObject
		LocalActivityManager real;

		@Implementation
		protected Window startActivity(String id, Intent intent) {
			Window window = Shadow.directlyOn(real, LocalActivityManager.class, "startActivity",
					ClassParameter.from(String.class, id), ClassParameter.from(Intent.class, intent));
			shadowOf(real.getActivity(id)).setParent((Activity) ReflectionHelpers.getField(real, "mParent"));
			return window;
		}
	}

	/** The sample videos with their subtitle files. */
	static final File MEDIA = new File(System.getProperty("media.dir", "stubs/media"));

	static void setUp(File mediaDir, boolean granted) {
		// LocalActivityManager.startActivity fails on SDK 35 while the SDK-sandbox flag is on.
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl();
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
		Application app = RuntimeEnvironment.getApplication();
		if (granted)
			shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.RECORD_AUDIO);
		FolderMediaStoreProvider.setFolder(mediaDir);
		Robolectric.setupContentProvider(FolderMediaStoreProvider.class, "media");
		Cursor c = app.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION }, null, null, null);
		while (c.moveToNext())
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(c.getString(0)), new ShadowMediaPlayer.MediaInfo(c.getInt(1), 0));
		c.close();
	}

	/** Starts TabRoot and the content of its current tab, as TabHost does on a phone. */
	static TabRoot startTabRoot() {
		TabRoot root = Robolectric.buildActivity(TabRoot.class).setup().get();
		if (TabRoot.tabHost != null) showCurrentTab(root);
		return root;
	}

	/** The current tab's content activity, started in TabRoot's LocalActivityManager. */
	static Activity showCurrentTab(TabRoot root) {
		TabHost tabHost = root.getTabHost();
		ViewGroup tabs = tabHost.getTabWidget();
		String tag = tabHost.getCurrentTabTag();
		// Robolectric puts the indicators into the TabHost itself; a phone shows them in the TabWidget.
		if (tabs.getChildCount() == 0)
			for (String t : new String[] { "tab1", "tab2", "tab3", "tab4", "tab5" }) {
				View indicator = shadowOf(shadowOf(tabHost).getSpecByTag(t)).getIndicatorAsView();
				tabHost.removeView(indicator);
				tabs.addView(indicator, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
			}
		Intent intent = shadowOf(shadowOf(tabHost).getSpecByTag(tag)).getContentAsIntent();
		View view = root.getLocalActivityManager().startActivity(tag, intent).getDecorView();
		ViewGroup content = tabHost.getTabContentView();
		content.removeAllViews();
		content.addView(view);
		return root.getLocalActivityManager().getActivity(tag);
	}

	/**
	 * Starts a player activity and plays its video as the platform would once decoded. A player
	 * that finishes in onCreate (no captions) goes no further, as on a phone.
	 */
	static <T extends Activity> T startPlayer(Class<T> cls, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).create();
		if (controller.get().isFinishing()) return controller.get();
		controller.start().postCreate(null).resume().visible();
		VideoView video = (VideoView) controller.get().findViewById(R.id.video);
		shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());
		return controller.get();
	}
}
