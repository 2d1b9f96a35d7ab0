/*
 * Base activity for the app's screens that gives each subclass a main-thread Handler which turns
 * message codes into UI work: toasts, one shared progress dialog, list refreshes, simple dialogs,
 * caller callbacks and a press-twice-to-exit prompt. SimpleDialog and SimpleProgress are small
 * carriers that post those codes to such a handler. Instances enter a static activity list in
 * onCreate and leave it in onDestroy, so exitAllActivity can finish every live screen. onResume
 * checks the keyguard and runs the lock-release hooks either at once or, through a one-shot
 * receiver, after the user unlocks; onPause drops that receiver. It also wraps preference strings,
 * alert and confirm dialogs, and a one-frame JPEG extraction through FFmpegUtil.
 */
package com.simple.apps.video.editor.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.simple.apps.video.editor.R;
import com.simple.apps.video.editor.util.AdmobUtil;
import com.simple.apps.video.editor.util.FFmpegUtil;
import com.simple.apps.video.editor.util.StatusBarUtil;
import com.simple.apps.video.editor.util.StorageUtil;
import com.simple.apps.video.editor.util.ViewUnbindHelper;
import com.simple.apps.video.editor.util.media.MediaStoreItem;
import com.simple.apps.video.editor.util.media.MediaStoreUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Subclasses reach the shared handler with getCommonHandler() and post the codes below from any
 * thread.
 */
public abstract class CommonActivity extends AppCompatActivity {
	public static final boolean IS_VERSION_CODES_Q_R_OVER_TEST = false;

	public static Point videoSize = null;

	public static final int DEFAULT_POSTDELAY_INTERVAL = 300;
	/**
	 * Message.what values understood by m_CommonHandler; any other code is ignored by its switch.
	 */
	public static final int TOAST = 1;
	public static final int PROCESS_START = 2;
	public static final int PROCESS_END = 3;
	public static final int NOTIFY_DATASET_CHANGED = 4;
	public static final int SHOW_SIMPLE_DIALOG = 5;
	public static final int ASYNC_HANDLER = 6;
	public static final int EXIT_TOAST = 7;
	public static final int EXIT_TOAST_CONFIRM = 8;

	/**
	 * Cancelled before each new TOAST message, so rapid messages replace one another instead of
	 * queuing.
	 */
	protected Toast m_Toast;
	protected Toast m_ExitToast;

	/**
	 * Holds each CommonActivity between onCreate and onDestroy; addActivity keeps an activity in
	 * it at most once.
	 */
	private static final ArrayList<Activity> activityList = new ArrayList<Activity>();
	/**
	 * Left null here; onActivityResult skips its menu step while it is null.
	 */
	public Menu menu;
	public SharedPreferences prefs = null;
	/**
	 * When true, the progress dialog is cancelable and Back dismisses it outright; the dialog's
	 * dismiss listener resets it to false.
	 */
	public boolean isFullAds = false;
	/**
	 * While true, Back on the progress dialog offers a cancel confirmation, and choosing OK there
	 * sets it to false.
	 */
	public boolean isRunning = false;
	/**
	 * Set while a cancel confirmation is up, so further Back presses are swallowed instead of
	 * stacking dialogs; either button clears it and each new progress dialog resets it.
	 */
	public boolean isDuplicated = false;
	/**
	 * Non-null only while a progress dialog built by PROCESS_START exists, so at most one is shown
	 * at a time.
	 */
	public Dialog m_ProcessDialog;
	public Handler m_CommonHandler;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {    	
		super.onCreate(savedInstanceState);
		StatusBarUtil.setStatusBarTransparent(this);

		prefs = getSharedPreferences(getPackageName()+"_preferences", MODE_PRIVATE);
	    // The default shared preferences are what loadString and saveString read and write.
	    prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Bound to the main looper, so messages sent from worker threads run their UI work on the
		// main thread.
		m_CommonHandler = new Handler(getMainLooper()){
			@Override
			public void handleMessage(Message in_msg) {
				switch(in_msg.what){
					// The message obj must be the toast text as a String; a wrong type is caught
					// and nothing is shown.
					case CommonActivity.TOAST:
						try{
							if(m_Toast!=null) m_Toast.cancel();
							m_Toast = Toast.makeText(CommonActivity.this, (String)in_msg.obj, Toast.LENGTH_SHORT);
							m_Toast.show();
						} catch(Exception e) {}
						break;
					// If a dialog already exists, a queued PROCESS_END is removed and no second
					// dialog is made, so the existing one stays up.
					case CommonActivity.PROCESS_START:
						synchronized(this){
							try {
								if (m_ProcessDialog != null) {
									removeMessages(CommonActivity.PROCESS_END);
									return;
								}
							} catch (Exception e) {
							}
							try {
								isDuplicated = false;
								// A titleless dialog with a transparent background that shows the
								// progressing layout.
								m_ProcessDialog = new Dialog(CommonActivity.this);
								m_ProcessDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
								m_ProcessDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
								m_ProcessDialog.setContentView(R.layout.progressing);
								m_ProcessDialog.setTitle(R.string.popup_msg_processing);

								m_ProcessDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
									@Override
									public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
										// With isFullAds set, Back closes the dialog first; it
										// then falls through to the confirmation logic below.
										if (keyCode == KeyEvent.KEYCODE_BACK) {
											if (isFullAds) {
												if (dialog != null) dialog.dismiss();
												if (m_ProcessDialog != null) {
													m_ProcessDialog.dismiss();
													m_ProcessDialog = null;
												}
												isFullAds = false;
											}
											if (isDuplicated) {
												return true;
											}
											// If nothing is running, the flag stays set, so later
											// Back presses are swallowed until the next
											// PROCESS_START resets it.
											isDuplicated = true;
											if (isRunning) {
                                                confirm(R.string.popup_msg_processing_cancel, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        isDuplicated = false;
                                                    }
                                                }, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        if (isRunning)
                                                            isRunning = false;
                                                        isDuplicated = false;
                                                    }
                                                });
                                            }
                                        }
                                        // Returning true consumes every key, so Back is handled
                                        // only by the logic above.
                                        return true;
                                    }
                                });

                                m_ProcessDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface arg0) {
                                        // Resets isFullAds so the next progress dialog is
                                        // non-cancelable unless the flag is set again.
                                        isFullAds = false;
                                    }
                                });

                                // Cancelability is fixed from isFullAds at the moment the dialog
                                // is shown.
                                m_ProcessDialog.setCancelable(isFullAds);
                                m_ProcessDialog.show();
                            } catch (Exception e) {
                            }
                        }
						break;
					// Clearing the field lets the next PROCESS_START build a fresh dialog.
					case CommonActivity.PROCESS_END:
						synchronized(this){
                            try {
                                if (m_ProcessDialog != null) {
                                    m_ProcessDialog.dismiss();
                                    m_ProcessDialog = null;
                                }
                            } catch (Exception e) {
                            }
                        }
                        break;
                    // arg1 is the ListView id and obj its ArrayAdapter; the adapter is attached
                    // only when the list has none, then refreshed. A missing view is caught and
                    // ignored.
                    case NOTIFY_DATASET_CHANGED:
                        try {
                            ListView lv = findViewById(in_msg.arg1);
                            ArrayAdapter<?> adapter = (ArrayAdapter<?>) in_msg.obj;
                            if (lv.getAdapter() == null)
                                lv.setAdapter(adapter);
							adapter.notifyDataSetChanged();
						} catch (Exception e) {
						}
                        break;
                    case SHOW_SIMPLE_DIALOG:
                        // The cast is outside the try, so an obj that is not a SimpleDialog throws
                        // out of handleMessage.
                        SimpleDialog simpleDialog = (SimpleDialog) in_msg.obj;
                        try {
                            AlertDialog.Builder builder = new AlertDialog.Builder(CommonActivity.this);
                            builder.setTitle(simpleDialog.getTitle());
                            builder.setMessage(simpleDialog.getMessage());
                            builder.setPositiveButton(simpleDialog.getOkButtonTitle(), simpleDialog.getOkClickListener());
                            builder.setNegativeButton(simpleDialog.getCancelButtonTitle(), simpleDialog.getCancelClickListener());
                            builder.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    // Runs caller code on the main thread; obj must be the AsyncHandler, which
                    // receives the whole message so it can read what, arg1 and arg2.
                    case ASYNC_HANDLER:
                        try {
                            AsyncHandler asyncHandler = (AsyncHandler) in_msg.obj;
                            asyncHandler.onHandleMessage(in_msg);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    // Press-twice exit: the first EXIT_TOAST shows obj as a toast and queues
                    // EXIT_TOAST_CONFIRM for 3000 ms. A second EXIT_TOAST at 2000 ms finds it
                    // pending and finishes the activity; one at 3500 ms finds it already handled
                    // and shows the toast again.
                    case CommonActivity.EXIT_TOAST:
                        try {
                            if (hasMessages(EXIT_TOAST_CONFIRM)) {
                                if (m_ExitToast != null) {
                                    m_ExitToast.cancel();
                                    m_ExitToast = null;
                                }
                                finish();
                            } else {
                                m_ExitToast = Toast.makeText(CommonActivity.this, (String) in_msg.obj, Toast.LENGTH_SHORT);
                                m_ExitToast.show();
                                sendMessageDelayed(Message.obtain(this, EXIT_TOAST_CONFIRM), 3000);
                            }
                        } catch (Exception e) {
                        }

                        break;
                    // Ends the three-second window by hiding the exit toast; once handled,
                    // hasMessages no longer sees it.
                    case EXIT_TOAST_CONFIRM:
                        try {
                            if (m_ExitToast != null) m_ExitToast.cancel();
                        } catch (Exception e) {
                        }
                        break;
                }
            }
        };

        addActivity(this);
	}
	
	@Override
	public void finish() {
		// Cancels both toasts so they do not stay on screen after the activity closes.
		if(m_Toast != null) m_Toast.cancel();
		if(m_ExitToast != null) m_ExitToast.cancel();
		System.gc();
        System.out.println("Runtime.getRuntime().freeMemory() = " + Runtime.getRuntime().freeMemory());
		super.finish();
	}

	@Override
	protected void onApplyThemeResource(Resources.Theme theme, int resid,
			boolean first) {
		super.onApplyThemeResource(theme, resid, first);
	}

	@Override
	protected void onDestroy() {
		removeActivity(this);
		// The progress dialog and queued handler messages go with the activity.
		if (m_ProcessDialog != null) m_ProcessDialog.dismiss();
		m_ProcessDialog = null;
		m_CommonHandler.removeCallbacksAndMessages(null);
		// Only logs whether the root view exists; unbinding below runs either way.
		if(findViewById(getRootViewId()) != null) {
			System.out.println("Detect view for unbind References");
		} else {
			System.out.println("No view for unbind References");
		}

		// Uses getRootViewId(), so a subclass that overrides it changes which view tree is
		// unbound.
		ViewUnbindHelper.unbindReferences(this, getRootViewId());
		System.gc();
        System.out.println("Runtime.getRuntime().freeMemory() = " + Runtime.getRuntime().freeMemory());

        super.onDestroy();
	}

	/**
	 * One-shot: on the first ACTION_USER_PRESENT it unregisters itself, then calls the user-unlock
	 * hook and then the common hook; each step has its own try, so a failure in one does not skip
	 * the others.
	 */
	protected final BroadcastReceiver userPresentReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
				try {
					unregisterReceiver(userPresentReceiver);
				} catch (Exception unRegisterException) {

				}
				try {
					onUserReleaseLockScreen();
				} catch (Exception onUserReleaseLockScreenException) {

				}
				try {
					onReleaseLockScreen();
				} catch (Exception onReleaseLockScreenException) {

				}
			}
		}
	};

	@Override
	protected void onPause() {
		// unregisterReceiver throws when the receiver is not registered, which is the case
		// whenever onResume found the screen unlocked, so the exception is ignored.
		AdmobUtil.onPause();

		try {
			unregisterReceiver(userPresentReceiver);

		} catch (Exception e) {

		}

		super.onPause();
	}

	/**
	 * Called by userPresentReceiver after the user unlocks while this activity was resumed behind
	 * the lock screen; empty by default.
	 */
	protected void onUserReleaseLockScreen() {

	}

	/**
	 * Called from onResume when the screen was already unlocked; empty by default.
	 */
	protected void onAutoReleaseLockScreen() {

	}

	/**
	 * Called after either of the two hooks above, so subclasses can put work here that must run on
	 * both paths; empty by default.
	 */
	protected void onReleaseLockScreen() {

	}

	@Override
	protected void onResume() {


		super.onResume();

		KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Activity.KEYGUARD_SERVICE);

		// True while the keyguard is showing; the hooks then wait for the unlock broadcast instead
		// of running now.
		if (keyguardManager.inKeyguardRestrictedInputMode()) {

			registerReceiver(userPresentReceiver, new IntentFilter(
					Intent.ACTION_USER_PRESENT));
		} else {

			onAutoReleaseLockScreen();
			onReleaseLockScreen();
		}
	}
	
	@Override
	protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled or failed results are ignored for every request code.
		if (resultCode != RESULT_OK)
			return;
		
		switch(requestCode) {
			// For request 113 the returned data goes to MediaStoreUtil.addTreeUri; when it returns
			// true in a MultiMediaSelectorActivity whose menu has the discard item, that item is
			// passed to onOptionsItemSelected as if tapped.
			case 113: {
				if(MediaStoreUtil.addTreeUri(getApplicationContext(), data)) {
					if(this instanceof MultiMediaSelectorActivity) {
						if(menu != null) {
							MenuItem item = menu.findItem(R.id.menu_discard);
							if(item != null) {
								((MultiMediaSelectorActivity)this).onOptionsItemSelected(item);
							}
						}
					}
				}
				break;
			}
		}
	}

	/**
	 * Subclasses override this to change the view onDestroy unbinds; getRootView below still looks
	 * up R.id.container.
	 */
	protected int getRootViewId() {
		return R.id.container;
	}
	
	public Handler getCommonHandler() { return m_CommonHandler; }
	public View getRootView(){
		return findViewById(R.id.container);
	}
	
	/**
	 * Removing first moves an already listed activity to the end instead of adding it twice.
	 */
	public static void addActivity(Activity activity) {
		activityList.remove(activity);
		activityList.add(activity);
	}
	
	public static void removeActivity(Activity activity) {
		activityList.remove(activity);
	}
	
	/**
	 * finish() does not remove entries; each activity leaves the list later in its own onDestroy.
	 */
	public static void exitAllActivity() {
		for(Activity activity : activityList) {
			activity.finish();
		}
	}
	
	/**
	 * Returns null when the key is absent; prefs is rebuilt here if it is still null.
	 */
	public String loadString(String key){
		if(prefs ==null){
			prefs = getSharedPreferences(getPackageName()+"_preferences", MODE_PRIVATE);
		    prefs = PreferenceManager.getDefaultSharedPreferences(this);
		}
		return prefs.getString(key, null);
	}
	
	/**
	 * commit() writes synchronously, so the caller waits until the value is stored.
	 */
	public void saveString(String key, String value){
		if(prefs ==null){
			prefs = getSharedPreferences(getPackageName()+"_preferences", MODE_PRIVATE);
			prefs = PreferenceManager.getDefaultSharedPreferences(this);
		}
		SharedPreferences.Editor ed = prefs.edit();
		ed.putString(key, value);
		ed.commit();
	}
	
	/**
	 * Non-cancelable notice whose single OK button only closes it.
	 */
	void alert(String msg) {
		AlertDialog.Builder ab=new AlertDialog.Builder(CommonActivity.this);
		ab.setTitle(R.string.popup_title_noti);
		ab.setMessage(msg);
		ab.setNegativeButton(R.string.btn_name_ok, null);
		ab.setCancelable(false);
		ab.create();
		ab.show();
	}
	void alert(int msg) {

		AlertDialog.Builder ab=new AlertDialog.Builder(CommonActivity.this);
		ab.setTitle(R.string.popup_title_noti);
		ab.setMessage(msg);
		ab.setNegativeButton(R.string.btn_name_ok, null);
		ab.setCancelable(false);
		ab.create();
		ab.show();
	}
	
	/**
	 * Cancel is the negative button and OK the positive one; the dialog is non-cancelable, so the
	 * user must press one, and a null listener just closes it.
	 */
	void confirm(String msg, DialogInterface.OnClickListener cancelListener, DialogInterface.OnClickListener okListener) {
		AlertDialog.Builder ab=new AlertDialog.Builder(CommonActivity.this);
		ab.setTitle(R.string.popup_title_noti);
		ab.setMessage(msg);
		ab.setNegativeButton(R.string.btn_name_cancel, cancelListener );
		ab.setPositiveButton(R.string.btn_name_ok, okListener);
		ab.setCancelable(false);
		ab.create();
		ab.show();
	}
	
	public void confirm(int msg, DialogInterface.OnClickListener cancelListener, DialogInterface.OnClickListener okListener) {
		AlertDialog.Builder ab=new AlertDialog.Builder(CommonActivity.this);
		ab.setTitle(R.string.popup_title_noti);
		ab.setMessage(msg);
		ab.setNegativeButton(R.string.btn_name_cancel, cancelListener );
		ab.setPositiveButton(R.string.btn_name_ok, okListener);
		ab.setCancelable(false);
		ab.create();
		ab.show();
	}

	/**
	 * Like the other confirm overloads but with caller-chosen button labels, and it returns the
	 * shown dialog so the caller can dismiss it.
	 */
	public AlertDialog confirm(int msg, int cancelId, int okId, DialogInterface.OnClickListener cancelListener, DialogInterface.OnClickListener okListener) {
		AlertDialog.Builder ab=new AlertDialog.Builder(CommonActivity.this);
		ab.setTitle(R.string.popup_title_noti);
		ab.setMessage(msg);
		ab.setNegativeButton(cancelId, cancelListener );
		ab.setPositiveButton(okId, okListener);
		ab.setCancelable(false);
		ab.create();
		return ab.show();
	}

    /**
     * OnRetry(true) reports that extraction failed; false means it succeeded or was skipped for a
     * rotated video.
     */
    public interface RetryListener {
        void OnRetry(boolean isRetry);
    }

    /**
     * A rotated item with a listener is reported as false without running anything; a rotated item
     * with no listener still goes on. Source setup and command building run on a new thread, and
     * FFmpegUtil.execute is then called on the UI thread.
     */
    public void processing(final MediaStoreItem item, final Point videoSize, final RetryListener retryListener) {
        if(MediaStoreUtil.isVideoRotated(this, item) && retryListener != null) {
            retryListener.OnRetry(false);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                FFmpegUtil.setSourceMediaStoreItem(getApplicationContext(), item);
                final String srcPath = item.getTempPath();
                // Takes one frame from the start (-ss 0, -vframes 1) at JPEG quality 31,
                // overwriting (-y), cropped from the top-left to even dimensions: a 1281x721 size
                // gives a 1280x720 crop. The parameter, not the static field videoSize, sizes it,
                // and the __SRC_PATH__ token is passed to execute along with srcPath.
                final String cmdString = String.format(Locale.US, "-y -ss 0 -i __SRC_PATH__ -vframes 1 -q:v 31 -vf crop=trunc(%d/2)*2:trunc(%d/2)*2:0:0 -threads 0 %s", videoSize.x, videoSize.y, getTempJPGPath());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        FFmpegUtil.execute(CommonActivity.this, cmdString, srcPath, null, new FFmpegUtil.FFmpegExecuteListener() {
                            @Override
                            public void onStart() {

                            }

                            @Override
                            public void onSuccess() {
                                if (retryListener != null) retryListener.OnRetry(false);
                            }

                            @Override
                            public void onFailure() {
                                if (retryListener != null) retryListener.OnRetry(true);
                            }

                            @Override
                            public boolean onFinish(boolean retry) {
                                return false;
                            }
                        });
                    }
                });
            }
        }).start();
    }

    /**
     * Names the file after the current time in milliseconds as dir/millis.jpg, so calls within the
     * same millisecond get the same path.
     */
    public String getTempJPGPath(){
        String tempJPGPath;
        String backupJPGPath = StorageUtil.getExternalStorageDirectory(getApplicationContext()) + "/" + Environment.DIRECTORY_PICTURES;
        try {
            tempJPGPath = String.format(Locale.US, "%s/%d.jpg", StorageUtil.getExternalFilesDir(getApplicationContext()), System.currentTimeMillis());
        } catch (Exception e) {
            // If the app's external files directory cannot be resolved, the Pictures directory of
            // external storage is used instead.
            tempJPGPath = String.format(Locale.US, "%s/%d.jpg", backupJPGPath, System.currentTimeMillis());
            e.printStackTrace();
        }
        // Creates missing parent directories; a failure is only logged, and the path is still
        // returned.
        try{new File(tempJPGPath).getParentFile().mkdirs();} catch (Exception e) {e.printStackTrace();}
        return tempJPGPath;
    }

	/**
	 * Building one posts it at once; the handler passed in must understand SHOW_SIMPLE_DIALOG, as
	 * getCommonHandler() does, and is not kept.
	 */
	public static class SimpleDialog {
		private String title;
		private String message;
		private String okButtonTitle;
		private String cancelButtonTitle;
		private DialogInterface.OnClickListener onOkClickListener;
		private DialogInterface.OnClickListener onCancelClickListener;
		
		public String getTitle() { return title; }
		public String getMessage() { return message; }
		public String getOkButtonTitle() { return okButtonTitle; }
		public String getCancelButtonTitle() { return cancelButtonTitle; }
		public DialogInterface.OnClickListener getOkClickListener() { return onOkClickListener; }
		public DialogInterface.OnClickListener getCancelClickListener() { return onCancelClickListener; }
		
		public SimpleDialog(Handler handler, String title, String message, String okButtonTitle, String cancelButtonTitle, DialogInterface.OnClickListener onOkClickListener, DialogInterface.OnClickListener onCancelClickListener) {
			this.title = title;
			this.message = message;
			this.okButtonTitle = okButtonTitle;
			this.cancelButtonTitle = cancelButtonTitle;
			this.onOkClickListener = onOkClickListener;
			this.onCancelClickListener = onCancelClickListener;

			// The dialog appears later when the handler runs the message, not inside this
			// constructor.
			handler.sendMessage(Message.obtain(handler, CommonActivity.SHOW_SIMPLE_DIALOG, this));
		}
	}
	/**
	 * show() and hide() post PROCESS_START and PROCESS_END with this object as obj to the stored
	 * handler.
	 */
	public static class SimpleProgress {
		private Dialog dialog;
		private Handler handler;
		private String title;
		private String message;
		private boolean indeterminate;
		private boolean cancelable;
		private DialogInterface.OnCancelListener onCancelListener;
        private DialogInterface.OnShowListener onShowListener;
		private DialogInterface.OnDismissListener onDismissListener;
		private Object userData;
		
		public String getTitle() { return title; }
		public String getMessage() { return message; }
		public Boolean getIndeterminate() { return indeterminate; }
		public Boolean getCancelable() { return cancelable; }
		public DialogInterface.OnCancelListener getCancelListener() { return onCancelListener; }
		public DialogInterface.OnShowListener getShowListener() { return onShowListener; }
		public DialogInterface.OnDismissListener getDismissListener() { return onDismissListener; }
		public Object getUserData() { return userData; }
		public Dialog getDialog() { return dialog; }
		
		/**
		 * False when no dialog has been set.
		 */
		public boolean isShowing() { return dialog != null && dialog.isShowing(); }
		
		public void setTitle(String title) { this.title = title; }
		public void setMessage(String message) { this.message = message; }
		public void setIndeterminate(boolean indeterminate) { this.indeterminate = indeterminate; }
		public void setCancelable(boolean cancelable) { this.cancelable = cancelable; }
		public void setCancelListener(DialogInterface.OnCancelListener onCancelListener) { this.onCancelListener = onCancelListener; }
		public void setDismissListener(DialogInterface.OnDismissListener onDismissListener) { this.onDismissListener = onDismissListener; }
		public void setUserData(Object userData) { this.userData = userData; }
		public void setDialog(Dialog dialog) { this.dialog = dialog; }

		public SimpleProgress(Handler handler, String title, String message, boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener onCancelListener) {
			this.handler = handler;
			this.title = title;
			this.message = message;
			this.indeterminate = indeterminate;
			this.cancelable = cancelable;
			this.onCancelListener = onCancelListener;
		}

		@Deprecated
		public void show() {
			handler.sendMessage(Message.obtain(handler, CommonActivity.PROCESS_START, this));
		}

        /**
         * Stores the listener before posting, so it is already set when the handler runs the
         * message.
         */
        public void show(DialogInterface.OnShowListener onShowListener) {
            this.onShowListener = onShowListener;
            handler.sendMessage(Message.obtain(handler, CommonActivity.PROCESS_START, this));
        }

		/**
		 * PROCESS_END dismisses whatever progress dialog the activity holds in m_ProcessDialog.
		 */
		public void hide() {
			handler.sendMessage(Message.obtain(handler, CommonActivity.PROCESS_END, this));
		}
	}
	/**
	 * Implemented by callers whose work must run on the main thread through an ASYNC_HANDLER
	 * message.
	 */
	public interface AsyncHandler {
		void onHandleMessage(Message in_msg);
	}

}
