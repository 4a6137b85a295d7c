/*
 * Holds an activity and a layout inflater taken from that activity's system services. Only the
 * three-argument constructor also creates an image loader, on the application context.
 */
package com.syrevan.PointFit.lazyImages;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;

import java.util.List;

public class LazyAdapter {

	private Activity activity;
	/**
	 * Each adapter holds its own inflater, tied to the activity that created it.
	 */
	private LayoutInflater inflater = null;
	public ImageLoader imageLoader;

	/**
	 * With this constructor imageLoader stays null, so callers must not use it on instances built
	 * this way.
	 */
	public LazyAdapter(Activity a) {
		activity = a;

		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public LazyAdapter(Activity a, List<String> listUsersIds, ImageView imageViewPhoto) {
		activity = a;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = new ImageLoader(activity.getApplicationContext());
	}
}
