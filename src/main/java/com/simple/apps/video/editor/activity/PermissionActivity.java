/*
 * Gates the app behind a consent dialog and the runtime permissions in requiredPermissions. While
 * isPassiveChecked is false, onResume shows the consent dialog or, once consent is stored as "Y",
 * schedules a check 250 ms later. The check requests missing permissions or, when Android reports
 * a rationale is due, offers to open the system settings screen. Answers from the permission
 * prompt and from settings return through onRequestPermissionsResult and onActivityResult, which
 * can start the check again. permissionDialog holds the dialog on screen so that a new one
 * replaces it.
 */
package com.simple.apps.video.editor.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.simple.apps.video.editor.R;

/**
 * 앱 권한 요청 액티비티
 */
public class PermissionActivity extends BaseActivity {

	/** 앱권한팝업 REQUEST CODE */
	public static final int REQUEST_PERMISSIONS = 168;
	/** 앱권한 설정 REQUEST CODE */
	public static final int REQUEST_APP_SETTINGS = 192;
	/** 앱권한체크를 받아오지 못했을 경우 처리하기 위한 제어플래그 */
	public boolean isPassiveChecked = false;

	/** 앱구동에 필요한 권한목록 */
	public final String[] requiredPermissions = new String[] {
			Manifest.permission.INTERNET,
			Manifest.permission.ACCESS_NETWORK_STATE,
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.WAKE_LOCK
	};

	/**
	 *  AlertDialog
	 */
	private AlertDialog permissionDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

    @Override
	public void onResume()
	{
		// When isPassiveChecked is true, resuming shows nothing and checks nothing.
		if(!isPassiveChecked) {

			// The "agree" value saved by the Yes button marks consent, so only permissions are
			// checked; until then the consent dialog returns on every resume.
			if("Y".equals(loadString("agree"))) {
				checkPermissions();
			}
			else {
				// The older dialog is dismissed first so that repeated resumes do not stack
				// dialogs.
				if(permissionDialog != null) {
					permissionDialog.dismiss();
					permissionDialog = null;
				}
				permissionDialog = confirm(R.string.popup_msg_agree_msg, R.string.btn_name_no, R.string.menu_privacy_policy, R.string.btn_name_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							// The policy page depends on the device language: Korean gets one
							// page, every other language the other.
							String locale = getResources().getConfiguration().locale.getLanguage();
							Uri uri = Uri.parse("http://policy-site.example/2?id="+getPackageName());
							if("ko".equalsIgnoreCase(locale)) {
								uri = Uri.parse("http://policy-site.example/1?id="+getPackageName());
							}
							Intent intent =new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
						}
					}
				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Consent is saved before the request, so the next resume goes straight to
						// checkPermissions.
						saveString("agree", "Y");
						ActivityCompat.requestPermissions(PermissionActivity.this, requiredPermissions, REQUEST_PERMISSIONS);
					}
				});
				// Replaces the popup_title_noti title that confirm sets.
				permissionDialog.setTitle(R.string.popup_msg_agree_tit);
			}
		}
		super.onResume();
	}

	/**
	 * 기본 필요 권한을 체크
	 */
	public void checkPermissions()
	{
		checkPermissions(requiredPermissions);
	}

    /**
     * 일정시간 지연후 권한체크 수행
     */
    public void checkPermissions(final String[] permissions)
    {
        // The Handler uses the calling thread's looper, here the main thread. The check runs with
        // the settings popup enabled, so a missing permission either prompts again or offers the
        // settings screen; the boolean result goes unused.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    if(!hasPermissions(permissions, true)) {
						return;
					}
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }, 250);
    }

	/**
	 * 기본 필요 권한을 만족하는지 여부 반환
	 * @return 기본 필요 권한을 만족 여부
	 */
	public boolean hasPermissions()
	{
		return hasPermissions(requiredPermissions, false);
	}

	/**
	 * 권한을 만족하는지 여부 반환
	 * @param permissions 권한 목록
	 * @param isShowSettingPopup 권한 설정화면 이동여부
	 * @return 권한 만족 여부
	 */
	public boolean hasPermissions(String[] permissions, boolean isShowSettingPopup)
	{
		// Below API 23 permissions are granted at install, so the result is true. Otherwise the
		// first permission not held decides the outcome, and the overlay and write-settings
		// permissions return their own state at once.
		if (Build.VERSION.SDK_INT > 22)
		{
			for(String p : permissions)
			{
				if(Manifest.permission.SYSTEM_ALERT_WINDOW == p)
				{
					return Settings.canDrawOverlays(this);
				}
				else if(Manifest.permission.WRITE_SETTINGS == p)
				{
					return Settings.System.canWrite(this);
				}
				else if(checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED
						|| ActivityCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED)
				{
					// A rationale is due when the user has denied before; then only the settings
					// dialog is offered, and not while permissionDialog is already showing.
					// Without a rationale the whole array is requested again. Either way the
					// result is false.
					if(ActivityCompat.shouldShowRequestPermissionRationale(this, p))
					{
						if(isShowSettingPopup)
						{
							if(permissionDialog == null || !permissionDialog.isShowing())
							{
								goSettings(null, true);
							}
						}
					}
					else
					{
						if(isShowSettingPopup) {
							ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSIONS);
						}
					}
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case REQUEST_PERMISSIONS: {
				// PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is 0 only when
				// every result is granted. Any other result re-checks, which can prompt again.
				int sum = 0;
				for (int result : grantResults) sum += result;
				if (grantResults.length > 0 && sum == PackageManager.PERMISSION_GRANTED) {
					return;
				}
				else {
					// When isPassiveChecked is true a denial is not re-checked here;
					// onActivityResult re-checks after the user comes back from settings.
					if(!isPassiveChecked) {
						checkPermissions();
						return;
					}
				}
				return;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case REQUEST_PERMISSIONS: {
				// Both codes come back from the screens goSettings starts; permissions are
				// re-checked only when isPassiveChecked is true.
				if (isPassiveChecked) {
					checkPermissions();
				}
				return;
			}
			case REQUEST_APP_SETTINGS: {
				if(isPassiveChecked) {
					checkPermissions();
				}
				return;
			}
		}
	}

	private void goSettings(final String permission, boolean isShowSettingPopup)
	{
		if(isShowSettingPopup)
		{
			// Replaces any open dialog with an exit/move choice: exit closes the activity and move
			// opens settings.
			if(permissionDialog != null) {
				permissionDialog.dismiss();
				permissionDialog = null;
			}
			permissionDialog = confirm(R.string.popup_msg_permission, R.string.btn_name_exit, R.string.btn_name_move, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					goSettings(permission);
				}
			});
		}
		else
		{
			goSettings(permission);
		}
	}

	private void goSettings(final String permission)
	{
		try
		{
			// The default target is the app's detail screen, which a null permission, as
			// hasPermissions passes, keeps. The overlay and write-settings permissions open their
			// own screens instead.
			Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
			if(Manifest.permission.SYSTEM_ALERT_WINDOW.equals(permission))
			{
				intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:"+ getPackageName()));
			}
			else if(Manifest.permission.WRITE_SETTINGS.equals(permission))
			{
				intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:"+ getPackageName()));
			}
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			startActivityForResult(intent, REQUEST_PERMISSIONS);
		}
		catch(ActivityNotFoundException e)
		{
			e.printStackTrace();
			// If no activity handles the chosen screen, the general app list opens under
			// REQUEST_APP_SETTINGS instead.
			Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			startActivityForResult(intent, REQUEST_APP_SETTINGS);
		}
	}

	/**
	 * Both confirm variants show the dialog at once and make it non-cancelable so a button must be
	 * pressed. They return it so the caller can dismiss or retitle it.
	 */
	@Override
	public AlertDialog confirm(int id, int cancelId, int okId, DialogInterface.OnClickListener cancelButtonListener, DialogInterface.OnClickListener okButtonListener)
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(R.string.popup_title_noti);
		alertDialogBuilder.setMessage(id);
		alertDialogBuilder.setNegativeButton(cancelId, cancelButtonListener);
		alertDialogBuilder.setPositiveButton(okId, okButtonListener);
		alertDialogBuilder.setCancelable(false);

		AlertDialog dialog = alertDialogBuilder.create();
		if (dialog != null) {
			dialog.show();
		}
		return dialog;
	}

	/**
	 * Adds a neutral button between cancel and ok; onResume uses it for the privacy-policy link.
	 */
	public AlertDialog confirm(int id, int cancelId, int neutralId, int okId, DialogInterface.OnClickListener cancelButtonListener, DialogInterface.OnClickListener neutralButtonListener, DialogInterface.OnClickListener okButtonListener)
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(R.string.popup_title_noti);
		alertDialogBuilder.setMessage(id);
		alertDialogBuilder.setNegativeButton(cancelId, cancelButtonListener);
		alertDialogBuilder.setNeutralButton(neutralId, neutralButtonListener);
		alertDialogBuilder.setPositiveButton(okId, okButtonListener);
		alertDialogBuilder.setCancelable(false);

		AlertDialog dialog = alertDialogBuilder.create();
		if (dialog != null) {
			dialog.show();
		}
		return dialog;
	}
}
