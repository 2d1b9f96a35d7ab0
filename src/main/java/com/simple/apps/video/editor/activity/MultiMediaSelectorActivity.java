/*
 * Shows a grid of device images or videos, picked by the concrete subclass, with a folder spinner
 * that filters it, and lets the user check items to share, delete or return as the result.
 * refresh() loads items on a worker thread into itemList, builds the spinner's folder list and
 * installs the adapters on the UI thread. Selecting the spinner's first entry runs search(), which
 * rebuilds tempList, the list the grid actually displays. setChecked keeps each item's checked
 * flag in step with chckList, which the menu actions read. delete() removes checked items off the
 * main thread and brackets the work with PROCESS_START and PROCESS_END messages to the inherited
 * handler.
 */
package com.simple.apps.video.editor.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.simple.apps.video.editor.R;
import com.simple.apps.video.editor.adapter.MediaStoreAdapter;
import com.simple.apps.video.editor.util.AdmobUtil;
import com.simple.apps.video.editor.util.CommonUtil;
import com.simple.apps.video.editor.util.FileUtil;
import com.simple.apps.video.editor.util.LogUtil;
import com.simple.apps.video.editor.util.SoundSearcher;
import com.simple.apps.video.editor.util.StorageUtil;
import com.simple.apps.video.editor.util.media.MediaStoreItem;
import com.simple.apps.video.editor.util.media.MediaStoreUtil;
import com.simple.apps.video.editor.util.media.TreeUriItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;

/**
 * Base selector whose behaviour branches on instanceof checks for the photo and video subclasses;
 * any other subclass loads no items and falls back to image MIME types and keys.
 */
@SuppressWarnings("ALL")
public class MultiMediaSelectorActivity extends CommonActivity {

	private static final String TAG = "MultiMediaSelectorActivity";

	/**
	 * Every loaded item that passed the GIF filter, in load order; replaced wholesale by refresh()
	 * and by delete().
	 */
	ArrayList<MediaStoreItem> itemList;
	/**
	 * Items currently shown in the grid after folder and query filtering; grid positions index
	 * into this list when it is non-empty.
	 */
	ArrayList<MediaStoreItem> tempList;
	/**
	 * Items the user has checked, maintained by setChecked and trimmed by delete() as deletions
	 * succeed.
	 */
	ArrayList<MediaStoreItem> chckList;

	/**
	 * Selected folder name, or "" when the spinner's first entry is selected.
	 */
	private String dirName = "";
	/**
	 * Spinner entries: distinct sorted folder names with the "all" label inserted at index 0.
	 */
	private ArrayList<String> dirNames;

	private MediaStoreAdapter adapter;

	/**
	 * When true, refresh() keeps only items whose extension is gif or whose MIME type starts with
	 * image/gif.
	 */
	boolean hasGIF = false;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.media_menu, menu);
		// Keeps the inflated menu in the inherited field for later use by the base activity.
		this.menu = menu;
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == android.R.id.home) {
			finish();
			return true;
		} else if (id == R.id.menu_discard) {
			if(adapter != null) {
				ArrayList<String> selectedFileList = MediaStoreUtil.getFilePathList(chckList);

				if(selectedFileList != null && selectedFileList.size() > 0) {
					// Returns a non-empty directory when the selected files sit in a folder that
					// needs extra access; an empty result means the delete can run at once.
					final String dirPath = MediaStoreUtil.getOpenDirectory(this, selectedFileList);

					if(TextUtils.isEmpty(dirPath)) {
						delete();
					} else {
						final String extPath = StorageUtil.getExternalStorageDirectory(this);

						String confirmMessage = getString(R.string.popup_msg_external_folder);

						// The message wording depends on whether that folder is the external
						// storage root; either message is formatted with dirPath.
						if(dirPath.equalsIgnoreCase(extPath)) {
							confirmMessage = getString(R.string.popup_msg_internal_folder);
						}

						confirm(String.format(Locale.US, confirmMessage, dirPath), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								delete();
							}

						}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The flag passed is true when dirPath is not the external storage
								// root.
								MediaStoreUtil.openDirectory(MultiMediaSelectorActivity.this, !dirPath.equalsIgnoreCase(extPath));
							}
						});
					}
				}
			}

			return true;
		} else if(id == R.id.menu_file_share) {
			CommonUtil.sendUris(this, this instanceof MultiPhotoSelectorActivity ? "image/*" : this instanceof MultiVideoSelectorActivity ? "video/*" : "image/*", MediaStoreUtil.getMediaStoreItems(chckList, true));
			return true;
		} else  if (id == R.id.ic_action_accept) {
			ArrayList<MediaStoreItem> selectedItems = MediaStoreUtil.getMediaStoreItems(chckList, true);

			// An empty selection finishes without setting a result; otherwise the checked items go
			// back under the subclass's key with RESULT_OK.
			if(selectedItems != null && selectedItems.isEmpty()) {
				finish();
			} else {
				Intent intent = new Intent();
				intent.putParcelableArrayListExtra(this instanceof MultiPhotoSelectorActivity ? MultiPhotoSelectorActivity.KEY_MULTI_IMAGES : this instanceof MultiVideoSelectorActivity ? MultiVideoSelectorActivity.KEY_MULTI_VIDEOS : MultiPhotoSelectorActivity.KEY_MULTI_IMAGES, selectedItems);
				setResult(RESULT_OK, intent);
				finish();
			}
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Asks for confirmation with a message matched to the subclass, then deletes every checked
	 * item in itemList on a worker thread.
	 */
	private void delete() {
		int msg = R.string.popup_msg_discard;

		if(this instanceof MultiPhotoSelectorActivity) msg = R.string.popup_msg_discard_images;
		else if(this instanceof MultiVideoSelectorActivity) msg = R.string.popup_msg_discard_videos;

		confirm(msg, null, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				// PROCESS_START is posted before the background delete starts. PROCESS_END is
				// posted on every path when the thread ends, including when itemList is empty.
				m_CommonHandler.sendMessageDelayed(Message.obtain(m_CommonHandler, PROCESS_START), 100L);

				new Thread(new Runnable() {
					@Override
					public void run() {
						if (itemList != null && itemList.size() > 0) {
							boolean hasDeleted = false;

							final String appDirName = StorageUtil.getExternalStorageDirectory(getApplicationContext());
							final ArrayList<TreeUriItem> treeUriList = MediaStoreUtil.getTreeUri(getApplicationContext());

							// Collects items that stay in the grid: unchecked ones and checked
							// ones whose delete failed.
							ArrayList<MediaStoreItem> retryItemList = new ArrayList<>();
							boolean hasFailToDelete = false;

							for (MediaStoreItem item : itemList) {
								if (item.isChecked()) {
									if (MediaStoreUtil.delete(getApplicationContext(), item, appDirName, treeUriList)) {
										for(MediaStoreItem chckItem : chckList) {
											if(item.getId() == chckItem.getId()) {
												// Breaking right after the removal stops the loop
												// before the iterator is advanced over the changed
												// chckList.
												chckList.remove(item);
												break;
											}
										}

										hasDeleted = true;
									} else {
										hasFailToDelete = true;
										retryItemList.add(item);
									}
								} else {
									retryItemList.add(item);
								}
							}

							itemList = retryItemList;

							// Above Q, the items still checked are handed to MediaStoreUtil.delete
							// together with this activity. The list is then refreshed and
							// PROCESS_END is sent, in addition to the one sent at the end of this
							// thread.
							// On Q and older, the grid is refreshed below as after a full delete.
							if (hasFailToDelete && Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
								ArrayList<Uri> uriList = MediaStoreUtil.getUris(MediaStoreUtil.getMediaStoreItems(itemList, true));
								if (uriList != null && uriList.size() > 0) {
									MediaStoreUtil.delete(MultiMediaSelectorActivity.this, uriList);

									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											refresh();
											m_CommonHandler.sendMessageDelayed(Message.obtain(m_CommonHandler, PROCESS_END), 100L);
										}
									});
								}
							} else {
								// Copied into a final local so the UI-thread runnable can read it;
								// search("", true) refreshes the existing adapter instead of
								// creating a new one.
								final boolean hasDel = hasDeleted;
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (hasDel) {
											search("", true);
										}
									}
								});
							}
						}

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								m_CommonHandler.sendMessageDelayed(Message.obtain(m_CommonHandler, PROCESS_END), 100L);
							}
						});
					}
				}).start();
			}
		});

	}

	/**
	 * Sets up the toolbar as a back-arrow action bar with no title, then starts the first load.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fr_media_grid);

		Toolbar toolbar = findViewById(R.id.toolBar);
		toolbar.setNavigationIcon(R.drawable.ic_keyboard_arrow_left_white_48dp);

		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);

		refresh();
	}

	@Override
	public void onResume() {
		// Requests the ad before the superclass resume runs.
		AdmobUtil.makeAdver(this);
		super.onResume();
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only RESULT_OK is handled; other result codes and unknown request codes are ignored.
		switch(resultCode) {
			case android.app.Activity.RESULT_OK : {
				switch(requestCode) {
					case 110 : {
						LogUtil.d(TAG, "단일 미디어 파일 삭제 성공");

						break;
					}
					// Request 111 reloads the whole grid and sends PROCESS_END, matching the
					// PROCESS_START posted by delete().
					case 111 : {
						LogUtil.d(TAG, "다중 미디어 파일 삭제 성공");

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								refresh();
								m_CommonHandler.sendMessageDelayed(Message.obtain(m_CommonHandler, PROCESS_END), 100L);
							}
						});

						break;
					}
					case 113 : {
						// Request 113 passes the returned intent to MediaStoreUtil.addTreeUri;
						// MediaStoreUtil.getTreeUri is what delete() reads.
						MediaStoreUtil.addTreeUri(getApplicationContext(), data);

						break;
					}
				}

				break;
			}
		}
	}

	/**
	 * Clears all lists on the calling thread, then loads on a worker thread and wires the grid and
	 * spinner on the UI thread. Checked items from before a refresh are dropped, since chckList
	 * starts empty.
	 */
	void refresh() {
		itemList = new ArrayList<>();
		tempList = new ArrayList<>();
		chckList = new ArrayList<>();
		dirNames = new ArrayList<>();

		new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<MediaStoreItem> loadedList = new ArrayList<>();

				if(MultiMediaSelectorActivity.this instanceof MultiPhotoSelectorActivity) {
					loadedList = MediaStoreUtil.getImages(getApplicationContext());
				} else if(MultiMediaSelectorActivity.this instanceof MultiVideoSelectorActivity) {
					loadedList = MediaStoreUtil.getVideos(getApplicationContext());
				}

				if(loadedList != null && loadedList.size() > 0) {

					for (MediaStoreItem temp : loadedList) {
						// In GIF mode, an item is kept only if its extension is gif or its MIME
						// type is "image/gif". Everything else is skipped before it reaches
						// itemList or the folder list.
						if(hasGIF) {
							String url = temp.getFilePath();
							String mimeType = temp.getMimeType();

							if(!"gif".equalsIgnoreCase(FileUtil.getFileExtensionFromUrl(url))
									&& (mimeType == null || !mimeType.toLowerCase().startsWith("image/gif"))) {
								continue;
							}
						}

						itemList.add(temp);

						String path = temp.getFilePath();
						String relativePath = temp.getRelativePath();
						// Folder names are the last path segment only, so two folders with the
						// same name become one spinner entry.
						String parent = getParentName(path, relativePath);

						if(TextUtils.isEmpty(parent)) continue;

						dirNames.add(parent);
					}
				}

				// The HashSet removes duplicates and sorting restores a stable order before the
				// "all" label is put at index 0.
				dirNames = new ArrayList<>(new HashSet<>(dirNames));
				Collections.sort(dirNames);
				dirNames.add(0, getString(R.string.spinner_name_all));

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							GridView gv = findViewById(R.id.grid);
							gv.setAdapter(adapter = new MediaStoreAdapter(MultiMediaSelectorActivity.this, itemList));

							gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
									// Uses tempList when it has items, so a click maps to the
									// filtered list shown, and falls back to itemList.
									ArrayList<MediaStoreItem> mediaList = itemList;

									if(tempList != null && tempList.size() > 0) {
										mediaList = tempList;
									}

									MediaStoreItem item = mediaList.get(position);

									if(item != null) {
										Uri uri = item.getUri();

										if(uri != null) {
											// Prefers the content Uri and opens the viewer by file
											// path only when the item has no Uri.
											MediaStoreUtil.goViewer(MultiMediaSelectorActivity.this, uri);
										} else {
											String filePath = item.getFilePath();
											MediaStoreUtil.goViewer(MultiMediaSelectorActivity.this, filePath);
										}
									}
								}
							});

							Spinner s = findViewById(R.id.spinner_folder);

							// On API 16 to 20 the drop-down popup gets an opaque white background.
							if(Build.VERSION.SDK_INT < 21 && Build.VERSION.SDK_INT >= 16) s.setPopupBackgroundDrawable(new ColorDrawable(0xffffffff));

							ArrayAdapter<String> dirListAdapter = new ArrayAdapter<>(MultiMediaSelectorActivity.this, android.R.layout.simple_spinner_item, dirNames);
							dirListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
							s.setAdapter(dirListAdapter);
							s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
								@Override
								public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
									try {
										// Styles the first TextView child, the spinner's visible
										// selection, as centered bold white single-line marquee
										// text.
										for (int i = 0, len = parent.getChildCount(); i < len; i++) {
											View v = parent.getChildAt(i);

											if (v instanceof TextView) {
												TextView textView = (TextView) v;
												textView.setGravity(Gravity.CENTER);
												textView.setTextColor(0xffffffff);
												textView.setSingleLine(true);
												textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
												textView.setTypeface(null, Typeface.BOLD);

												break;
											}
										}
									} catch(Exception e) {
										e.printStackTrace();
									}

									dirName = dirNames.get(position);

									// The "all" entry maps to an empty dirName rather than its
									// label text.
									if(position == 0) dirName = "";

									search("", false);
								}

								@Override
								public void onNothingSelected(AdapterView<?> parent) {
								}
							});

							// Selecting position 0 fires onItemSelected, which performs the first
							// search("", false) that fills tempList and the grid.
							s.setSelection(0);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Rebuilds tempList from itemList by folder and name. With refresh true the existing adapter
	 * receives tempList; otherwise a new adapter is set on the grid. Nothing is shown if no
	 * adapter exists yet.
	 */
	private void search(final String query, boolean refresh) {
		Spinner dirSpinner = findViewById(R.id.spinner_folder);

		if(tempList == null) tempList = new ArrayList<MediaStoreItem>();

		tempList.clear();

		if(itemList != null && itemList.size() > 0) {
			for(int i = 0; i < itemList.size(); i++) {
				MediaStoreItem item = itemList.get(i);

				// Records each item's position in itemList, including items the filter leaves out.
				item.setIndex(i);

				// The first spinner entry with an empty query takes every item without looking at
				// paths.
				if(dirSpinner.getSelectedItemPosition() == 0 && query.length() == 0) {
					tempList.add(item);
				} else {
					String path = item.getFilePath();

					if(!TextUtils.isEmpty(path)) {
						String parent = getParentName(path, item.getRelativePath());

						if(!TextUtils.isEmpty(parent) && parent.equals(dirName)) {
							String name = new File(path).getName();

							if(TextUtils.isEmpty(name)) name = item.getDisplayName();
							// An item without a file or display name is compared using the query
							// text itself.
							if(TextUtils.isEmpty(name)) name = query.toLowerCase();

							if(SoundSearcher.matchString(name.toLowerCase(), query.toLowerCase())) {
								tempList.add(item);
							}
						}
					}
				}
			}
		}

		if(adapter != null) {
			if(refresh) {
				adapter.setInfoList(tempList);
			} else {
				adapter = new MediaStoreAdapter(MultiMediaSelectorActivity.this, tempList);
				GridView gv = findViewById(R.id.grid);
				gv.setAdapter(adapter);
			}
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Finds the first item in itemList with this id, sets its flag, and adds it to or removes it
	 * from chckList; an id not in itemList changes nothing.
	 */
	public void setChecked(long id, boolean checked) {
		if(itemList != null && itemList.size() > 0) {
			for(MediaStoreItem item : itemList) {
				if(item.getId() == id) {
					item.setChecked(checked);

					if (checked) {
						chckList.add(item);
					} else {
						// Removes only the first chckList entry with this id, then stops
						// iterating.
						for(MediaStoreItem mediaItem : chckList) {
							if(mediaItem.getId() == id) {
								chckList.remove(mediaItem);

								break;
							}
						}
					}

					break;
				}
			}
		}
	}

	/**
	 * Returns the parent folder name for grouping, or "" on errors. Example:
	 * "/sdcard/DCIM/Camera/a.jpg" gives "Camera" if that folder exists as a directory, otherwise
	 * FileUtil.getParentFromUrl decides. With no file path, an empty relative path yields the
	 * Pictures directory name and a non-empty one yields "".
	 */
	private String getParentName(String filePath, String relativePath) {
		String parentName = "";

		try {
			if(!TextUtils.isEmpty(filePath)) {
				boolean hasParentDir = false;

				try {
					File file = new File(filePath);
					File parentFile = file.getParentFile();

					if(parentFile != null && parentFile.isDirectory()) {
						parentName = parentFile.getName();

						hasParentDir = true;
					}
				} catch(Exception e) {
					e.printStackTrace();
				}

				if(!hasParentDir) parentName = FileUtil.getParentFromUrl(filePath);
			} else if(TextUtils.isEmpty(relativePath)) {
				parentName = Environment.DIRECTORY_PICTURES;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}

		return parentName;
	}

	@Override
	public void onDestroy() {
		// Lets the adapter release its resources before the activity is torn down.
		if(adapter != null) adapter.onDestory();

		super.onDestroy();
	}
}
