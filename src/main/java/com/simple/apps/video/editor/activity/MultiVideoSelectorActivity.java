/*
 * Lets the user pick several videos from the media store and either hand them back to the caller
 * or re-encode them with FFmpeg into one MP4. Pressing the accept action gathers the checked items
 * and opens a dialog. On the encode path every clip is measured, and for a single clip the user
 * also picks a target size; goExecute then builds the FFmpeg argument list and execute runs it.
 * When FFmpeg finishes, the output is published by a media scan on API 29 and below or copied into
 * MediaStore on newer versions, and the process-end message goes to the inherited handler.
 */
package com.simple.apps.video.editor.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.simple.apps.video.editor.R;
import com.simple.apps.video.editor.util.AdmobUtil;
import com.simple.apps.video.editor.util.CommonUtil;
import com.simple.apps.video.editor.util.DisplayUtil;
import com.simple.apps.video.editor.util.FFmpegUtil;
import com.simple.apps.video.editor.util.FileUtil;
import com.simple.apps.video.editor.util.media.MediaScanUtil;
import com.simple.apps.video.editor.util.media.MediaStoreCallback;
import com.simple.apps.video.editor.util.media.MediaStoreItem;
import com.simple.apps.video.editor.util.media.MediaStoreUtil;

import java.io.File;
import java.util.ArrayList;

public class MultiVideoSelectorActivity extends MultiMediaSelectorActivity {

	/**
	 * Request code callers can use when starting this activity for a result; this class does not
	 * read it.
	 */
	public static final int MEDIA_STORE_MULTIPLE_CHOOSE_VIDEO_REQUEST_CODE = 98;
	/**
	 * Extra key under which the positive dialog button returns the checked MediaStoreItem list.
	 */
	public static final String KEY_MULTI_VIDEOS = "KEY_MULTI_VIDEOS";

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// The accept item must already be in the menu after the superclass call; it is only made
		// visible here, and a null from findItem would throw.
		MenuItem item = menu.findItem(R.id.ic_action_accept);
		item.setVisible(true);

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		if(item.getItemId() == R.id.ic_action_accept) {
			// Only entries the user ticked are kept; the list is final because the dialog
			// listeners below read it after this method has returned.
			final ArrayList<MediaStoreItem> checkList = new ArrayList<>();
			if(chckList != null && chckList.size() > 0) {

				if (chckList != null) {
					for (MediaStoreItem cItem : chckList) {
						if (cItem.isChecked()) {
							checkList.add(cItem);
						}
					}
				}
			}

			// With nothing ticked the activity closes without calling setResult here, so no
			// selection is passed back.
			if(checkList.isEmpty()) {
				finish();
				return true;
			}

			// The neutral button reads resize for one clip and merge for several; both lead into
			// the same encode path.
			int resId = R.string.btn_name_resize;
			if (checkList.size() > 1) {
				resId = R.string.btn_name_merge;
			}

			// Cancel does nothing, the neutral button encodes and the positive button returns the
			// selection unchanged; the dialog cannot be dismissed by back or outside taps.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.popup_tit_work);
			builder.setMessage(R.string.popup_msg_work);
			builder.setCancelable(false);
			builder.setNegativeButton(R.string.btn_name_cancel, null);
			builder.setNeutralButton(resId, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					MediaStoreItem checkedItem = null;
					Point maxSize = new Point();
					boolean hasSound = true;
					long duration = 0;
					float framerate = 0;
					ArrayList<Point> videoSizes = new ArrayList<>();

					// Collects across every checked entry the largest width and height, the
					// highest frame rate, the summed duration and whether all have audio. For
					// example, clips of 1280x720 and 720x1280 give maxSize 1280x1280.
					for(int i=0; i<checkList.size(); i++) {

						checkedItem = checkList.get(i);

						// Sizes are stored in videoSizes in the same order as checkList, and
						// goExecute reads them by that position.
						Point sizeOfItem = MediaStoreUtil.getVideoSize(getApplicationContext(), checkedItem);
						if(sizeOfItem.x > maxSize.x) {
							maxSize.x = sizeOfItem.x;
						}
						if(sizeOfItem.y > maxSize.y) {
							maxSize.y = sizeOfItem.y;
						}
						videoSizes.add(sizeOfItem);

						Uri itemUri = checkedItem.getUri();
						// A missing or empty FPS string leaves framerate unchanged; if no clip
						// reports one it stays 0 and goExecute adds no -r option.
						String fpsString = MediaStoreUtil.getVideoFPS(getApplicationContext(), checkedItem.getFilePath());
						if(!TextUtils.isEmpty(fpsString)) {
							float fps = Float.parseFloat(fpsString);
							if(fps > framerate) {
								framerate = fps;
							}
						}

						// The summed duration is the expected output length handed on to
						// FFmpegUtil.execute.
						duration += MediaStoreUtil.getDuration(MultiVideoSelectorActivity.this, checkedItem);

						// Once one clip lacks audio the flag stays false; a clip counts as having
						// sound only if the URI check (when a URI exists) and the path check both
						// pass.
						if(hasSound) {
							if(itemUri != null) {
								hasSound = MediaStoreUtil.hasAudio(getApplicationContext(), itemUri);
							}
							if(hasSound) {
								hasSound = MediaStoreUtil.hasAudio(MultiVideoSelectorActivity.this, checkedItem.getFilePath());
							}
						}
					}

					// A single clip is rescaled rather than merged, so its target size comes from
					// the user instead of maxSize.
					if(checkList.size() == 1) {
						AlertDialog.Builder builderInner = new AlertDialog.Builder(MultiVideoSelectorActivity.this);
						builderInner.setTitle(R.string.prompt_scale);
						final boolean finalHasSound = hasSound;
						final float finalMaxRate = framerate;
						final long finalDuration = duration;
						builderInner.setItems(R.array.popup_rate_list, new DialogInterface.OnClickListener() {

							// Shared by both branches of this listener; the custom-size path
							// creates it only if an earlier choice has not already set it.
							private Point point;

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Item 0 targets the device screen size from DisplayUtil; nothing
								// runs if either side is 0.
								if (which == 0)
								{
									point = DisplayUtil.getScreenSize(MultiVideoSelectorActivity.this);
									if (point.x > 0 && point.y > 0)
									{
										goExecute(false, checkList, true, true, videoSizes, finalHasSound, point, finalMaxRate, finalDuration);
									}
								}
								// Item 1 opens a second dialog where the user types a width and
								// height.
								if (which == 1) {
									LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
									final View view = inflater.inflate(R.layout.input_scale, null);
									AlertDialog.Builder builder = new AlertDialog.Builder(MultiVideoSelectorActivity.this);
									builder.setTitle(R.string.popup_title_input_scale)
											.setView(view)
											.setCancelable(false)
											.setNegativeButton(R.string.btn_name_cancel, null)
											.setPositiveButton(R.string.btn_name_ok, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													try {

														EditText widthText = view.findViewById(R.id.editWidth);
														EditText heighText = view.findViewById(R.id.editHeigh);

														String width = widthText.getText().toString();
														String heigh = heighText.getText().toString();

														// Empty fields close the dialog without encoding;
														// non-numeric input throws NumberFormatException,
														// which the catch below logs.
														if("".equals(width) || "".equals(heigh)) {
															return;
														}

														if(point == null) {
															point = new Point();
														}
														point.x = Integer.parseInt(width.trim());
														point.y = Integer.parseInt(heigh.trim());

														if (point != null && point.x > 0 && point.y > 0) {
															goExecute(false, checkList, true, true, videoSizes, finalHasSound, point, finalMaxRate, finalDuration);
														}
													} catch (Exception e) {
														e.printStackTrace();
													}
												}
											})
											.create().show();

								}
							}
						});
						builderInner.setNegativeButton(R.string.btn_name_cancel, null);
						AlertDialog dialogInner = builderInner.create();
						if (dialogInner != null) {
							dialogInner.show();
						}
					}
					else {
						// Several clips are fitted into maxSize, the largest width and height
						// found above.
						goExecute(false, checkList, true, true, videoSizes, hasSound, maxSize, framerate, duration);
					}
				}
			});
			builder.setPositiveButton(R.string.btn_name_choice, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Returns the checked videos to the caller under KEY_MULTI_VIDEOS without
					// encoding anything.
					Intent intent = new Intent();
					intent.putParcelableArrayListExtra(KEY_MULTI_VIDEOS, checkList);
					setResult(RESULT_OK, intent);
					finish();
				}
			}).create().show();

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Turns the selection into one FFmpeg argument array that ends with the output path, and hands
	 * it to execute. With isPossibleMerge false, as both callers pass, each clip becomes its own
	 * input that is scaled, padded and joined by the concat filter.
	 */
	private void goExecute(boolean isPossibleMerge, ArrayList<MediaStoreItem> checkList, boolean needVideoCopy, boolean needAudioCopy, ArrayList<Point> videoSizes, boolean hasSound, Point maxSize, float maxRate, long duration) {
		ArrayList<String> videoList = new ArrayList<String>();

		String tmpPath = null;
		for(MediaStoreItem item : checkList) {
			tmpPath = item.getFilePath();
			// Paths the app cannot read directly are replaced by the result of
			// FileUtil.getProcPath; entries that end up empty are dropped.
			if(!TextUtils.isEmpty(tmpPath)) {
				File file = new File(tmpPath);
				if(!file.canRead()) {
					tmpPath = FileUtil.getProcPath(MultiVideoSelectorActivity.this, tmpPath);
				}
				if(!TextUtils.isEmpty(tmpPath)) {
					videoList.add(tmpPath);
				}
			}
		}

		ArrayList<String> commands = new ArrayList<String>();
		// -y lets FFmpeg overwrite an existing file at the output path.
		commands.add("-y");
		if(isPossibleMerge) {
			// Builds a single input such as concat:/a.mp4|/b.mp4 with no filter graph or encoder
			// options.
			String complexString = "concat:";
			for (String filePath : videoList) {
				if("concat:".equals(complexString)) {
					complexString += filePath;
				}
				else {
					complexString += "|" + filePath;
				}
			}
			commands.add("-i");
			commands.add(complexString);
		}
		else {

			String baseCommand = "";
			String concatString = "";
			for (int i= 0; i<videoList.size(); i++) {
				String filePath = videoList.get(i);
				Point size = videoSizes.get(i);
				commands.add("-i");
				commands.add(filePath);

				// silent audio input for clips without an audio track
				if(!hasSound && i == videoList.size()-1) {
					commands.add("-f");
					commands.add("lavfi");
					commands.add("-t");
					commands.add("0.1");
					commands.add("-i");
					commands.add("anullsrc=channel_layout=stereo:sample_rate=44100");
				}

				int widthRate = maxSize.x / size.x;
				int heightRate = maxSize.y / size.y;

				if(widthRate > heightRate) {
					size.x *= heightRate;
					size.y = maxSize.y;
				}
				else {
					size.x = maxSize.x;
					size.y *= widthRate;
				}
				// Each clip is scaled to fit inside maxSize with its aspect ratio kept, rounded
				// down to even sizes, then centred by padding. For example, a 720x1280 clip in a
				// 1280x1280 frame stays 720x1280 and gets (1280-720)/2 = 280 pixels on each side,
				// and a width of 1281 becomes trunc(640.5)*2 = 1280.
				baseCommand += "["+i+":v]scale=w=trunc("+ maxSize.x +"/2)*2:h=trunc("+ maxSize.y +"/2)*2:force_original_aspect_ratio=decrease,setsar=1,pad=trunc("+ maxSize.x +"/2)*2:trunc("+ maxSize.y +"/2)*2:(ow-iw)/2:(oh-ih)/2[v"+i+"]; ";

				if(MediaStoreUtil.hasAudio(getApplicationContext(), filePath)) {
					concatString += "[v"+i+"] [" + i + ":a] ";
				}
				else {
					// The silent anullsrc input is added after the last file, so its index equals
					// the file count: with files at inputs 0 and 1, it is input 2.
					concatString += "[v"+i+"] [" + (videoList.size()) + ":a] ";
				}
			}
			// concat takes each segment's video and audio pair in order; n is the clip count, so
			// two clips give [v0] [0:a] [v1] [1:a] with n=2.
			concatString += "concat=n=" + videoList.size() +":v=1:a=1 [v] [a]";

			commands.add("-filter_complex");
			commands.add(baseCommand + concatString);

			commands.add("-map");
			commands.add("[v]");

			commands.add("-map");
			commands.add("[a]");

			// The output frame rate is the highest among the clips; 0 means none was found and
			// FFmpeg keeps its default.
			if(maxRate > 0) {
				commands.add("-r");
				commands.add(String.valueOf(maxRate));
			}

			commands.add("-c:v");
			// The video encoder name comes from MainActivity.libCodec; ultrafast favours encoding
			// speed over file size.
			commands.add(MainActivity.libCodec);

			commands.add("-preset");
			commands.add("ultrafast");

			commands.add("-c:a");
			commands.add("aac");
		}

		commands.add("-threads");
		// A thread count of 0 lets FFmpeg choose it.
		commands.add("0");

		// The output location depends on the API level, see getSavePath; execute needs the same
		// path to publish the file.
		final String desPath = getSavePath("mp4");
		commands.add(desPath);

		execute(this, commands.toArray(new String[commands.size()]), duration, desPath);
	}

	/**
	 * Runs the command through FFmpegUtil. isFailure records an onFailure call so that onFinish
	 * skips publishing but still posts the end message.
	 */
	private void execute(CommonActivity context, final String[] commands, final long maxDuration, final String desPath) {

		FFmpegUtil.execute(context, commands, maxDuration, new FFmpegUtil.FFmpegExecuteListener() {

			boolean isFailure = false;

			@Override
			public void onStart() {

			}

			@Override
			public void onFailure() {
				isFailure = true;
			}

			@Override
			public void onSuccess() {

			}

			@Override
			public boolean onFinish(boolean isCancel) {
				// On cancel nothing is published. Otherwise PROCESS_END is sent to
				// m_CommonHandler about 200 ms later, and a failed run stops before saving.
				if(!isCancel) {
					isRunning = false;
					Handler mainHandler = new Handler(Looper.getMainLooper());
					Runnable myRunnable = new Runnable() {
						@Override
						public void run() {
							m_CommonHandler.sendMessageDelayed(Message.obtain(m_CommonHandler, PROCESS_END), 100);
						}
					};
					mainHandler.postDelayed(myRunnable, 100);

					if(isFailure) {
						return true;
					}

					// Up to API 29 the file is written straight to the path from
					// CommonUtil.getFilePath and only needs a media scan; refresh runs once the
					// scan completes.
					if (Build.VERSION.SDK_INT<=29) {
						new MediaScanUtil(getApplicationContext(), desPath, new MediaScanUtil.MediaScanListener() {
							@Override
							public void onScanCompleted(String path) {
								refresh();
							}
						});

						AdmobUtil.showFullAdver(MultiVideoSelectorActivity.this, true);
					}
					else {
						// On newer versions the output sits in the app's external files directory.
						// It is streamed into MediaStore under storePath, and the working file is
						// deleted on a background thread whether or not the insert succeeded.
						String storePath = CommonUtil.getFilePath(getApplicationContext(), "mp4");
						MediaStoreUtil.insert(
								MultiVideoSelectorActivity.this,
								MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
								storePath, MediaStoreUtil.getInputStream(getApplicationContext(), desPath), new MediaStoreCallback() {
									@Override
									public void onFinish(boolean result) {
										if (result) {
											refresh();
											AdmobUtil.showFullAdver(MultiVideoSelectorActivity.this, true);
										}
										Thread t = new Thread(new Runnable() {
											@Override
											public void run() {
												FileUtil.delete(desPath);
											}
										});
										t.start();
									}
								});
					}
				}
				return true;
			}
		});
	}

	private String getSavePath(String extName) {
		String savePath = null;
		// API 29 and below write to CommonUtil.getFilePath; later versions write to the directory
		// from CommonUtil.getExternalFilesDir, and execute afterwards copies that file into
		// MediaStore.
		if (Build.VERSION.SDK_INT<=29) {
			savePath = CommonUtil.getFilePath(getApplicationContext(), extName);
		}
		else {
			savePath = CommonUtil.getExternalFilesDir(getApplicationContext(), extName);
		}
		return savePath;
	}

}
