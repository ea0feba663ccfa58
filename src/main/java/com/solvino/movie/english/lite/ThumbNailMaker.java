package com.solvino.movie.english.lite;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;

import java.util.HashMap;

/**
 * Loads the thumbnails of the video list off the UI thread and keeps them: the MediaStore's
 * thumbnail of the video, else a frame of the file, else MovieListActivity.noVideoFrame.
 */
public class ThumbNailMaker {
	static ThumbNailMaker instance;
	Context context;
	HashMap<Integer, Bitmap> cache = new HashMap<Integer, Bitmap>();
	Handler handler = new Handler(Looper.getMainLooper());

	static ThumbNailMaker getInstance(Context context) {
		if (instance == null) instance = new ThumbNailMaker(context.getApplicationContext());
		return instance;
	}

	ThumbNailMaker(Context context) {
		this.context = context;
	}

	/** Shows the cached thumbnail, or the placeholder until the video's own one is made. */
	public void loadBitmap(final int id, final ImageView imageView, final String path) {
		Bitmap bitmap = cache.get(id);
		imageView.setTag(path);
		imageView.setImageBitmap(bitmap != null ? bitmap : MovieListActivity.noVideoFrame);
		if (bitmap != null) return;
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap b = makeBitmap(id, path);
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

	Bitmap makeBitmap(int id, String path) {
		Bitmap bitmap = null;
		try {
			bitmap = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), id, MediaStore.Video.Thumbnails.MICRO_KIND, null);
		} catch (Exception e) {}
		if (bitmap == null) {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				retriever.setDataSource(path);
				bitmap = retriever.getFrameAtTime(5 * 1000 * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
			} catch (Exception e) {
			} finally {
				try {
					retriever.release();
				} catch (Exception e) {}
			}
		}
		return bitmap != null ? bitmap : MovieListActivity.noVideoFrame;
	}
}
