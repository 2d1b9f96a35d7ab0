/*
 * Lets the user pick images from a media grid, then either hands the checked items back to the
 * caller or joins them into one GIF with FFmpeg. Accepting collects the checked items and opens a
 * dialog with three buttons: return, merge/resize, or cancel. For a merge, the target frame is the
 * largest width and largest height among the images. For a single image, the user picks the screen
 * size or types a size. Each path first passes every item to FFmpegUtil.setSourceMediaStoreItem on
 * a worker thread, then on the UI thread goExecute builds the command and execute runs it and
 * publishes the output.
 */
package com.simple.apps.video.editor.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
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

import java.util.ArrayList;
import java.util.Locale;

public class MultiPhotoSelectorActivity extends MultiMediaSelectorActivity {
	public static final String KEY_MULTI_IMAGES = "KEY_MULTI_IMAGES";
	public static final String EXTRA_HAS_GIF_ONLY = "EXTRA_HAS_GIF_ONLY";
	public static final int MEDIA_STORE_MULTIPLE_CHOOSE_IMAGE_REQUEST_CODE = 99;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Read before super.onCreate so the flag is already set when the parent's onCreate runs;
		// if the extra is absent, the current hasGIF value is kept.
		Intent customIntent = getIntent();
		if (customIntent != null){
			hasGIF = customIntent.getBooleanExtra(MultiPhotoSelectorActivity.EXTRA_HAS_GIF_ONLY, hasGIF);
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handles only the accept action; every other item goes to the parent.
		if (item.getItemId() == R.id.ic_action_accept) {
			final ArrayList<MediaStoreItem> checkedList = new ArrayList<>();

			// Keeps only the items marked checked; a null or empty chckList leaves the list empty.
			if (chckList != null && chckList.size() > 0) {
				if (chckList != null) {
					for (MediaStoreItem checkedItem : chckList) {
						if (checkedItem.isChecked()) {
							checkedList.add(checkedItem);
						}
					}
				}
			}

			// With nothing checked, the activity closes without calling setResult, so the caller
			// gets Android's default cancelled result.
			if (checkedList.isEmpty()){
				finish();
			}else {
				// The neutral button reads "merge" for two or more images and "resize" for exactly
				// one.
				int neutralString = (checkedList.size() > 1 ? R.string.btn_name_merge : R.string.btn_name_resize);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.popup_tit_work);
				builder.setMessage(R.string.popup_msg_work);
				builder.setCancelable(false);
				builder.setNegativeButton(R.string.btn_name_cancel, null);
				builder.setNeutralButton(neutralString, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Width and height maxima are taken separately, so 640x480 and
								// 480x800 give a target of 640x800, which may match neither image.
								final Point point = new Point();
								final ArrayList<Point> imageSizes = new ArrayList<>();

								for (int i = 0; i < checkedList.size(); i++){
									MediaStoreItem image = checkedList.get(i);
									Point imageSize = MediaStoreUtil.getImageSize(getApplicationContext(), image);

									if (imageSize.x > point.x){
										point.x = imageSize.x;
									}

									if (imageSize.y > point.y){
										point.y = imageSize.y;
									}

									imageSizes.add(imageSize);
								}

								// A single image needs an explicit target size: option 0 uses the
								// screen size, option 1 asks for typed width and height.
								if (checkedList.size() == 1){
									AlertDialog.Builder rateBuilder = new AlertDialog.Builder(MultiPhotoSelectorActivity.this);
									rateBuilder.setTitle(R.string.prompt_scale);
									rateBuilder.setItems(R.array.popup_rate_list, new DialogInterface.OnClickListener() {
										// Shared by both options of this dialog; option 1 creates
										// it only if option 0 has not already set it.
										private Point point;

										@Override
										public void onClick(final DialogInterface dialog, int which) {
											if (which == 0){
												point = DisplayUtil.getScreenSize(MultiPhotoSelectorActivity.this);

												// If the screen size is missing or not positive, the
												// dialog just closes and no job starts.
												if (point != null && point.x >  0 && point.y > 0){
													new Thread(new Runnable() {
														@Override
														public void run() {
															for (MediaStoreItem item : checkedList){
																FFmpegUtil.setSourceMediaStoreItem(getApplicationContext(), item);
															}

															runOnUiThread(new Runnable() {
																@Override
																public void run() {
																	// The ratio size is computed on the UI thread, after
																	// every item has been prepared, and then replaces
																	// point.
																	point = DisplayUtil.getRatioSize(imageSizes.get(0), point);
																	goExecute(checkedList, imageSizes, point, 0);
																}
															});
														}
													}).start();
												}
											}

											if (which == 1){
												LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
												final View view = inflater.inflate(R.layout.input_scale, null);
												AlertDialog.Builder builder = new AlertDialog.Builder(MultiPhotoSelectorActivity.this);
												builder.setTitle(R.string.popup_title_input_scale);
												builder.setView(view);
												builder.setCancelable(false);
												builder.setNegativeButton(R.string.btn_name_cancel, null);
												builder.setPositiveButton(R.string.btn_name_ok, new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														EditText editWidth = view.findViewById(R.id.editWidth);
														EditText editHeigh = view.findViewById(R.id.editHeigh);
														try {
															String strWidth = editWidth.getText().toString();
															String strHeigh = editHeigh.getText().toString();

															// If either field is empty, the dialog closes with
															// no job started.
															if ("".equals(strWidth) || "".equals(strHeigh)){
																return;
															}

															if (point == null){
																point = new Point();
															}

															// Non-numeric input makes parseInt throw; the catch
															// below only prints the stack trace, so nothing
															// runs.
															point.x = Integer.parseInt(strWidth.trim());
															point.y = Integer.parseInt(strHeigh.trim());

															// A zero or negative width or height stops here
															// without feedback.
															if (point != null && point.x > 0 && point.y > 0){
																new Thread(new Runnable() {
																	@Override
																	public void run() {
																		for (MediaStoreItem item : checkedList){
																			FFmpegUtil.setSourceMediaStoreItem(getApplicationContext(), item);
																		}

																		runOnUiThread(new Runnable() {
																			@Override
																			public void run() {
																				goExecute(checkedList, imageSizes, point, 0);
																			}
																		});
																	}
																}).start();
															}
														}catch(Exception ex){
															ex.printStackTrace();
														}
													}
												});
												builder.create().show();
											}
										}
									});
									rateBuilder.setNegativeButton(R.string.btn_name_cancel, null);
									AlertDialog rateDlg = rateBuilder.create();
									if (rateDlg != null){
										rateDlg.show();
									}
								}else{
									// A merge uses the per-axis maximum from above as the frame,
									// with no further prompt.
									new Thread(new Runnable() {
										@Override
										public void run() {
											for (MediaStoreItem item : checkedList){
												FFmpegUtil.setSourceMediaStoreItem(getApplicationContext(), item);
											}

											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													goExecute(checkedList, imageSizes, point, 0);
												}
											});
										}
									}).start();
								}
							}
						});

				// Returns the checked items to the caller under KEY_MULTI_IMAGES instead of
				// encoding anything.
				builder.setPositiveButton(R.string.btn_name_choice, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent();
								intent.putParcelableArrayListExtra(KEY_MULTI_IMAGES, checkedList);
								setResult(RESULT_OK, intent);
								finish();
							}
						});

				builder.create().show();
			}

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Every caller here passes 0 for duration; it is only forwarded to FFmpegUtil.execute.
	 */
	private void goExecute(ArrayList<MediaStoreItem> checkedList, ArrayList<Point> imageSizes, Point point, long duration){
		// Keeps the highest frame rate reported for any input; 0 means no input reported one, and
		// the fps filter is then left out.
		float fps = 0.0f;

		for (int i = 0; i < checkedList.size(); i++){
			String path = checkedList.get(i).getTempPath();
			String temp = MediaStoreUtil.getGifFPS(getApplicationContext(), path);
			if (!TextUtils.isEmpty(temp)){
				float val = Float.parseFloat(temp);
				if (val > fps) fps = val;
			}
		}

		ArrayList<String> cmdLst = new ArrayList();
		cmdLst.add("-y");
		String input_files = "";
		String concat_files = "";

		for (int i = 0; i < checkedList.size(); i++){
			String filePath = checkedList.get(i).getTempPath();
			Point newPoint = imageSizes.get(i);
			cmdLst.add("-i");
			cmdLst.add(filePath);

			// Integer ratios of the target to this image; for a target of 640x800 and an image of
			// 320x400 both are 2, so the else branch rewrites this imageSizes entry in place to
			// 640x800.
			int tmpX = point.x / newPoint.x, tmpY = point.y / newPoint.y;

			if (tmpX > tmpY){
				newPoint.x *= tmpY;
				newPoint.y = point.y;
			} else {
				newPoint.x = point.x;
				newPoint.y *= tmpX;
			}

			// Each input gets its own chain: optional fps, yuv420p, a scale that fits inside the
			// target while keeping the aspect ratio, with sizes rounded down to even (641 becomes
			// 640), square pixels, centred padding to the full frame, and then its own palette
			// through split, palettegen and paletteuse, labelled v plus the index.
			input_files += "[" + i + ":v]" + (fps > 0 ? String.format(Locale.US, "fps=%s,", String.valueOf(fps)) : "") + "format=yuv420p,scale=w=trunc(" + point.x + "/2)*2:h=trunc(" + point.y + "/2)*2:flags=lanczos:sws_dither=ed:force_original_aspect_ratio=1,setsar=1,pad=trunc(" + point.x + "/2)*2:trunc(" + point.y + "/2)*2:(ow-iw)/2:(oh-ih)/2,split[a][b];[a]palettegen=stats_mode=diff[p];[b][p]paletteuse=dither=bayer:bayer_scale=3[v" + i + "]; ";
			concat_files += "[v" + i + "] ";
		}

		// For two inputs this gives "[v0] [v1] concat=n=2:v=1 [v]", which joins the per-input
		// chains in selection order into one stream labelled v.
		concat_files += "concat=n=" + checkedList.size() + ":v=1 [v]";

		// The location depends on the API level; see getSavePath.
		String saveFile = getSavePath("gif");
		cmdLst.add("-filter_complex");
		cmdLst.add(input_files + concat_files);
		cmdLst.add("-map");
		cmdLst.add("[v]");
		// pal8 is the GIF encoder's own format, so the palettes built above are kept.
		cmdLst.add("-pix_fmt");
		cmdLst.add("pal8");

		// A value of 0 lets FFmpeg choose the thread count.
		cmdLst.add("-threads");
		cmdLst.add("0");

		cmdLst.add(saveFile);

		execute(this, cmdLst.toArray(new String[cmdLst.size()]), duration, saveFile);
	}

	/**
	 * Runs the command, then publishes the GIF only if onFailure was never called during the run.
	 */
	private void execute(CommonActivity activity, String[] cmd, final long duration, final String desPath) {
		FFmpegUtil.execute(activity, cmd, duration, new FFmpegUtil.FFmpegExecuteListener() {
			// Set by onFailure and read in onFinish, because onSuccess and onFailure do no
			// publishing themselves.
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
				// A cancelled run skips all of this, including clearing isRunning and sending
				// PROCESS_END.
				if (!isCancel) {
					isRunning = false;
					// PROCESS_END reaches m_CommonHandler about 200 ms after the finish: 100 ms for
					// the post plus 100 ms for the send.
					new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
						@Override
						public void run() {
							m_CommonHandler.sendMessageDelayed(Message.obtain(m_CommonHandler, PROCESS_END), 100);
						}
					}, 100);

					if (!isFailure) {
						// Up to Android Q the output already sits at its final path and only needs
						// a media scan. Later versions wrote it to the app's external files
						// directory, so it is copied into MediaStore under a fresh name.
						if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
							new MediaScanUtil(MultiPhotoSelectorActivity.this.getApplicationContext(), desPath, new MediaScanUtil.MediaScanListener() {
								@Override
								public void onScanCompleted(String s) {
									refresh();
								}
							});

							AdmobUtil.showFullAdver(MultiPhotoSelectorActivity.this, true);
						}else{
							String desName = CommonUtil.getFilePath(MultiPhotoSelectorActivity.this.getApplicationContext(), "gif");

							MediaStoreUtil.insert(MultiPhotoSelectorActivity.this
									, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, desName
									, MediaStoreUtil.getInputStream(getApplicationContext(), desPath)
									, new MediaStoreCallback() {
								@Override
								public void onFinish(boolean success) {
									if (success){
										refresh();
										AdmobUtil.showFullAdver(MultiPhotoSelectorActivity.this, true);
									}

									// The private copy is deleted on a worker thread whether or
									// not the insert succeeded.
									new Thread(new Runnable() {
										@Override
										public void run() {
											FileUtil.delete(desPath);
										}
									}).start();
								}
							});
						}
					}
				}

				return true;
			}
		});
	}

	/**
	 * The same split by API level as in onFinish: a final public path up to Q, otherwise the
	 * app-specific external directory that is later copied into MediaStore.
	 */
	private String getSavePath(String format) {
		if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
			return CommonUtil.getFilePath(getApplicationContext(), format);
		}else{
			return CommonUtil.getExternalFilesDir(getApplicationContext(), format);
		}
	}
}
