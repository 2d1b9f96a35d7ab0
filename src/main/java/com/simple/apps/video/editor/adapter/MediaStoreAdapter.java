/*
 * Shows media items as grid cells, each with a thumbnail loaded by Glide, a readable file-size
 * label and a checkbox. Ticking a box stores the new state on the item in the shared list and
 * reports it, with the item's id, to the owning MultiMediaSelectorActivity. The constructor raises
 * Glide's memory category, and onDestory frees Glide's memory cache and then its disk cache.
 */
package com.simple.apps.video.editor.adapter;

import android.graphics.Point;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.MemoryCategory;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.simple.apps.video.editor.R;
import com.simple.apps.video.editor.activity.MultiMediaSelectorActivity;
import com.simple.apps.video.editor.util.DisplayUtil;
import com.simple.apps.video.editor.util.FileUtil;
import com.simple.apps.video.editor.util.media.MediaStoreItem;

import java.util.ArrayList;

public class MediaStoreAdapter extends BaseAdapter {
	public static String TAG = "MediaStoreAdapter";
	
	/**
	 * Held by reference and not copied, so the check states that setChecked writes are visible to
	 * whoever owns the list.
	 */
	public ArrayList<MediaStoreItem> items;
	private MultiMediaSelectorActivity activity;
	
    public MediaStoreAdapter(MultiMediaSelectorActivity activity, ArrayList<MediaStoreItem> items) {
    	this.activity = activity;
    	this.items = items;
    	// Glide.get returns the app-wide Glide instance, so this memory category holds for every
    	// Glide load in the app, not only this grid.
    	Glide.get(this.activity).setMemoryCategory(MemoryCategory.HIGH);
    }

	/**
	 * Only swaps the reference; the grid redraws after the caller calls notifyDataSetChanged.
	 */
	public void setInfoList(ArrayList<MediaStoreItem> items) {
		this.items = items;
	}
	
    public int getCount() {
		return items.size();

	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row is inflated and its views looked up once; recycled rows get the same
		// ViewHolder back from the tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(this.activity).inflate(R.layout.item_grid_media, parent, false);
			holder = new ViewHolder();
			holder.img = convertView.findViewById(R.id.img);
			holder.txt = convertView.findViewById(R.id.txt);
			holder.chk = convertView.findViewById(R.id.chk);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final MediaStoreItem item = items.get(position);

		// The thumbnail URI comes first, then the media URI; the path (thumbnail path, else file
		// path) is used only when both URIs are null.
		Object thumbUri = item.getThumbUri();
		if (thumbUri == null) {
			thumbUri = item.getUri();
		}
		String thumbnailPath = item.getThumbPath();
		if (TextUtils.isEmpty(thumbnailPath)) {
			thumbnailPath = item.getFilePath();
		}

		// plain file paths get a file:// scheme so Glide can load them
		if (!(thumbnailPath.startsWith("http") || thumbnailPath.startsWith("file") || thumbnailPath.startsWith("content") || thumbnailPath.startsWith("assets") || thumbnailPath.startsWith("drawable"))) {
			thumbnailPath = "file://" + thumbnailPath;
		}

		Glide.with(this.activity).load(thumbUri == null ? thumbnailPath : thumbUri)
				.placeholder(R.drawable.empty)
				.centerCrop()
				.skipMemoryCache(false)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
				.into(holder.img);


		Point pointScreen = DisplayUtil.getScreenSize(this.activity);

		// Gives each thumbnail a height of one third of the screen width, e.g. 1080 px wide gives
		// 360 px.
		int widthImage = pointScreen.x / 3;
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, widthImage);
		holder.img.setLayoutParams(params);
		
		holder.chk.setTag(position);
		// A recycled row still holds the previous row's listener, which captured that row's item,
		// so it is detached before setChecked; otherwise the old item would be reported to the
		// activity with this row's state.
		holder.chk.setOnCheckedChangeListener(null);
		holder.chk.setChecked(item.isChecked());
		holder.chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
				// The position is read from the tag set above.
				final int pos = (Integer) compoundButton.getTag();
				setChecked(pos, checked);
				if (MediaStoreAdapter.this.activity != null) {
					MediaStoreAdapter.this.activity.setChecked(item.getId(), checked);
				}
			}
		});

        long size = item.getFileSize();
		holder.txt.setText(FileUtil.getReadableFileSize(size));

		return convertView;

	}

	/**
	 * The guard only checks that the list is non-empty, so pos must still be a valid index.
	 */
	public void setChecked(int pos, boolean isChecked) {
		if (this.items != null && this.items.size() > 0) {
			final MediaStoreItem item = this.items.get(pos);
			item.setChecked(isChecked);
		}
	}

	private class ViewHolder {
		ImageView img;
		TextView txt;
		CheckBox chk;
	}
	
	/**
	 * Clears memory first on the calling thread; Glide's clearDiskCache has to run off the main
	 * thread, so it gets its own thread.
	 */
	public void onDestory() {
		Glide.get(this.activity).clearMemory();
		new Thread(new Runnable() {
			@Override
			public void run() {
				Glide.get(MediaStoreAdapter.this.activity).clearDiskCache();
			}
		}).start();
	}

}
