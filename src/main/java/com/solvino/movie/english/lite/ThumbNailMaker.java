package com.solvino.movie.english.lite;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.util.HashMap;

/**
 * Loads the thumbnails of the video list off the UI thread and keeps them: the MediaStore's
 * thumbnail of the video, else a frame of the file, else MovieListActivity.noVideoFrame.
 */
public class ThumbNailMaker {
	static ThumbNailMaker instance;
	HashMap<Integer, Bitmap> cache = new HashMap<Integer, Bitmap>();
	Handler handler = new Handler(Looper.getMainLooper());

	static ThumbNailMaker getInstance(Context context) {
		if (instance == null) instance = new ThumbNailMaker();
		return instance;
	}

	/** Shows the cached thumbnail, or the placeholder until the video's own one is made. */
	public void loadBitmap(final int id, final ImageView imageView, final String path) {
		Bitmap bitmap = cache.get(id);
		imageView.setTag(path);
		imageView.setImageBitmap(bitmap != null ? bitmap : MovieListActivity.noVideoFrame);
		if (bitmap != null) return;
		final MovieListActivity list = MovieListActivity.getInstance();
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap frame = list.getVideoFrameNew(id);
				if (frame == null) frame = list.getVideoFrame(path, 5);
				final Bitmap b = frame != null ? frame : MovieListActivity.noVideoFrame;
				handler.post(new Runnable() {
					@Override
					public void run() {
						cache.put(id, b);
						// A recycled row may show another video by now.
						if (path.equals(imageView.getTag())) imageView.setImageBitmap(b);
					}
				});
			}
		}).start();
	}
}
