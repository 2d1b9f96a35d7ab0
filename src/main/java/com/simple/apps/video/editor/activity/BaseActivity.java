/*
 * A shared base activity that adds ad setup, a network gate, an options menu of related apps and
 * links, and exit on a second back press. It also has helpers that open other apps, offer a
 * download at most once a day, show a notice that can be turned off, fetch a server response on a
 * worker thread, and open a file in a viewer chosen by its extension. onCreate picks the startup
 * path. If AdmobUtil reports no ad state, the user either gets a blocking no-network dialog or the
 * app connects and, in MainActivity only, shows a full ad. Preferences live in the same
 * package-named file that AdActivity uses.
 */
package com.simple.apps.video.editor.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.simple.apps.video.editor.R;
import com.simple.apps.video.editor.util.AdmobUtil;
import com.simple.apps.video.editor.util.CommonUtil;
import com.simple.apps.video.editor.util.LogUtil;
import com.simple.apps.video.editor.util.media.MediaStoreUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class BaseActivity extends CommonActivity {

    /**
     * Created with the no-argument Handler constructor while the activity is built, so it runs on
     * that thread's looper. Message 0, posted by onKeyDown, ends the one-second window for a
     * second back press.
     */
    public Handler exitHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                isExit = false;
            }
        }
    };

    /**
     * True only during the window after a first back press. While it is true, a second press
     * closes the activity.
     */
    public boolean isExit;

    /**
     * The network dialog cannot be cancelled, and its only button finishes the activity, so a user
     * with no connection cannot get past it. The whole branch runs only when AdmobUtil.hasAdver
     * reports false.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!AdmobUtil.hasAdver(getApplicationContext())) {
            if (!isConnectedNetwork(this)) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.popup_title_noti);
                builder.setMessage(R.string.popup_msg_network);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.btn_name_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                });
                if (!isFinishing()) {
                    final AlertDialog dialog = builder.create();
                    if (dialog != null) {
                        dialog.show();
                    }
                }
            } else {
                AdmobUtil.connect(this, new AdmobUtil.ConnectListener() {
                    @Override
                    public void onFinish(String url) {
                        // A null or empty url from AdmobUtil.connect is ignored.
                        if (url != null && !"".equals(url)) {
                            // Only an http url can show the translation notice. checkAgree becomes
                            // false when goNoti returns true, meaning the notice preference is
                            // still on.
                            boolean checkAgree = true;
                            if (url.startsWith("http")) {
                                final boolean result = goNoti(R.string.popup_msg_translate, url);
                                checkAgree = !result;
                            }
                            if (checkAgree) {
                                "Y".equals(loadString("agree"));
                            }
                        }
                    }
                });

                // Only MainActivity shows the full ad at creation. isAdmobShow makes the first
                // onResume after this skip its own show call.
                if (this instanceof MainActivity) {
                    AdmobUtil.showFullAdver(this);
                    isAdmobShow = true;
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.activity_menu, menu);
        return true;
    }

    /**
     * menu_apps and menu_gallery return true directly. The other handled items break and return
     * whatever super.onOptionsItemSelected returns.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_apps:
                new AlertDialog.Builder(this)
                        .setTitle(R.string.menu_apps)
                        .setItems(R.array.spinner_apps, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                String pkgName = "com.simple.apps.wallpaper";
                                // Index 0, and any index above 3, keeps the default wallpaper
                                // package.
                                switch (which) {
                                    case 1:
                                        pkgName = "com.simple.apps.lockscreen";
                                        break;
                                    case 2:
                                        pkgName = "com.simple.apps.wallpaper.video";
                                        break;
                                    case 3:
                                        pkgName = "com.simple.apps.lockscreen.video";
                                        break;
                                }
                                goSimpleApps(pkgName);
                            }
                        })
                        .setNegativeButton(R.string.btn_name_cancel, null)
                        .create()
                        .show();
                return true;
            case R.id.menu_making:
                goSimpleApps("com.simple.apps.gif.editor");
                break;
            case R.id.menu_lockscreen_video:
                goSimpleApps("com.simple.apps.lockscreen.video");
                break;
            case R.id.menu_wallpaper_video:
                goSimpleApps("com.simple.apps.wallpaper.video");
                break;
            case R.id.menu_privacy_policy:
                try {
                    // The language code of the current configuration picks the page. Korean gets
                    // the page with id 1, and every other language gets id 2.
                    String locale = getResources().getConfiguration().locale.getLanguage();
                    Uri uri = Uri.parse("http://policy.example/2?id=" + getPackageName());
                    if (Locale.KOREAN.getLanguage().equalsIgnoreCase(locale)) {
                        uri = Uri.parse("http://policy.example/1?id=" + getPackageName());
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                } catch (android.content.ActivityNotFoundException ex) {
                    ex.printStackTrace();
                }
                break;
            case R.id.menu_gallery:
                MediaStoreUtil.getVideo(this);
                return true;
            case R.id.menu_more_apps:
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("http://play.google.com/store/search?q=pub:ExamplePublisher"));
                    startActivity(intent);
                } catch (android.content.ActivityNotFoundException ex) {
                    ex.printStackTrace();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Set by onCreate for MainActivity, cleared by the next onResume.
     */
    private boolean isAdmobShow = false;

    /**
     * makeAdver runs on every resume. The full-ad call only runs if AdmobUtil.isFullAdLoading is
     * set and this is not the first resume after a MainActivity creation.
     */
    @Override
    protected void onResume() {

        AdmobUtil.makeAdver(this);

        if (isAdmobShow) {

            isAdmobShow = false;
        } else {
            if (AdmobUtil.isFullAdLoading) {
                AdmobUtil.showFullAdver(this, true);
            }
        }

        super.onResume();
    }

    /**
     * A first back press sets isExit, shows the toast, schedules the reset 1000 ms later and
     * consumes the key. For example, presses at 0 ms and 600 ms finish the activity. Presses at 0
     * ms and 1500 ms each count as a first press, because the reset has already run.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!isExit) {
                isExit = true;
                Toast.makeText(this, R.string.toast_msg_exit, Toast.LENGTH_SHORT).show();
                exitHandler.sendEmptyMessageDelayed(0, 1000);
                return false;
            }
            // Falls through to super after finish so the default back handling still runs.
            finish();
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Clears the shared loading flag before releasing ads, so a later onResume in another activity
     * does not try to show this activity's full ad.
     */
    @Override
    public void onDestroy() {
        AdmobUtil.isFullAdLoading = false;
        AdmobUtil.onDestroy();

        super.onDestroy();
    }

    /**
     * 기기의 네트웍 연결 상태 확인
     */
    public static boolean isConnectedNetwork(Context context) {
        // Only Wi-Fi, WiMAX, mobile and mobile DUN networks count. Each must be available,
        // connected or connecting, and in the CONNECTED state, so a network that is still
        // connecting does not count. Returns false when nothing matches, but returns true when the
        // connectivity service is null or any exception is thrown.
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                // On API 23 and later the active network is checked first. The scan of all
                // networks below still runs whenever that check fails, on every API level.
                if (Build.VERSION.SDK_INT >= 23) {
                    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                    if (networkInfo != null) {
                        int type = networkInfo.getType();
                        // wifi
                        if (type == ConnectivityManager.TYPE_WIFI
                                // wimax
                                || type == ConnectivityManager.TYPE_WIMAX
                                // mobile
                                || type == ConnectivityManager.TYPE_MOBILE
                                // mobile dun
                                || type == ConnectivityManager.TYPE_MOBILE_DUN
                                ) {
                            if (networkInfo.isAvailable() && networkInfo.isConnectedOrConnecting() && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                                return true;
                            }
                        }
                    }
                }
                NetworkInfo[] networkInfos = connectivityManager.getAllNetworkInfo();
                if (networkInfos != null) {
                    for (int i = 0; i < networkInfos.length; i++) {
                        int type = networkInfos[i].getType();
                        if (type == ConnectivityManager.TYPE_WIFI
                                || type == ConnectivityManager.TYPE_WIMAX
                                || type == ConnectivityManager.TYPE_MOBILE
                                // mobile dun
                                || type == ConnectivityManager.TYPE_MOBILE_DUN
                                ) {
                            if (networkInfos[i].isAvailable() && networkInfos[i].isConnectedOrConnecting() && networkInfos[i].getState() == NetworkInfo.State.CONNECTED) {
                                return true;
                            }
                        }
                    }
                }
                return false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }

    /**
     * Looks for an exact package-name match among installed apps. An installed app is launched in
     * a new task, or a toast is shown if it has no launch intent. The method returns after the
     * first match. When there is no match, CommonUtil.goMarket is called with the package name.
     */
    protected void goSimpleApps(String pkgName) {
        final PackageManager pm = getPackageManager();
        for (ApplicationInfo packageInfo : pm.getInstalledApplications(PackageManager.GET_META_DATA)) {
            if (packageInfo.packageName.equals(pkgName)) {
                Intent launchIntent = pm.getLaunchIntentForPackage(packageInfo.packageName);
                if (null != launchIntent) {
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(launchIntent);
                } else {
                    Toast.makeText(BaseActivity.this, "Could not launch", Toast.LENGTH_SHORT).show();
                }

                return;
            }
        }

        CommonUtil.goMarket(this, pkgName);
    }

    /**
     * Skips the prompt if the wallpaper app is already installed.
     */
    protected void goDownload() {
        String newPkgName = "com.simple.apps.wallpaper";
        final PackageManager pm = getPackageManager();
        for (ApplicationInfo packageInfo : pm.getInstalledApplications(PackageManager.GET_META_DATA)) {
            if (packageInfo.packageName.equals(newPkgName)) {
                return;
            }
        }

        final SharedPreferences mPrefs = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);

        // The stored value is the day, formatted as yyyyMMdd in the default locale. A match means
        // the prompt was already answered today, so it appears at most once a day whichever button
        // was pressed. An empty default never matches, so the first run prompts.
        String download = mPrefs.getString("download", "");
        final Date date = new Date();
        final String currentTime = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(date);
        if (download.equals(currentTime)) {
            return;
        }

        // Checked before building the dialog and again before showing it, so no dialog is shown on
        // a finishing activity.
        if (isFinishing()) {
            return;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.popup_title_noti);
        // The message resource is a format string. The new app's name is filled in using Locale.US
        // formatting.
        builder.setMessage(String.format(Locale.US, getResources().getString(R.string.popup_msg_download), getResources().getString(R.string.new_app_name)));
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.btn_name_later, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int selectedIndex) {
                dialog.dismiss();

                SharedPreferences.Editor editor = mPrefs.edit();
                editor.putString("download", currentTime);
                editor.commit();
            }
        });
        builder.setPositiveButton(R.string.btn_name_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                CommonUtil.goMarket(BaseActivity.this, "com.simple.apps.wallpaper");

                SharedPreferences.Editor editor = mPrefs.edit();
                editor.putString("download", currentTime);
                editor.commit();
            }
        });
        final AlertDialog dialog = builder.create();
        if (dialog != null && !isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Returns false with no dialog for a Korean UI language. Otherwise it returns the "noti"
     * preference, which defaults to true. That value is returned whether or not a dialog was
     * actually shown, so a finishing activity still gets true.
     */
    protected boolean goNoti(int msgId, final String translateUrl) {
        final Locale defaultLoc = getResources().getConfiguration().locale;
        final String defaultLanguage = defaultLoc.getLanguage();
        if (defaultLanguage.equals(Locale.KOREAN.getLanguage())) {
            return false;
        }

        final SharedPreferences mPrefs = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);

        final boolean notiCheck = mPrefs.getBoolean("noti", true);
        if (notiCheck) {
            if (isFinishing()) {
                return notiCheck;
            }

            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.popup_title_noti);
            builder.setMessage(msgId);
            builder.setCancelable(false);
            // "Never" stores false, so later calls return false and show nothing.
            builder.setNegativeButton(R.string.btn_name_never, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int selectedIndex) {
                    dialog.dismiss();

                    SharedPreferences.Editor editor = mPrefs.edit();
                    editor.putBoolean("noti", false);
                    editor.commit();
                }
            });
            // "Yes" opens the given url but leaves the preference set, so the notice appears again
            // on later calls.
            builder.setPositiveButton(R.string.btn_name_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    Uri uri = Uri.parse(translateUrl);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            });
            final AlertDialog dialog = builder.create();
            if (dialog != null && !isFinishing()) {
                dialog.show();
            }
        }
        return notiCheck;
    }

    public void connect(final String query, final ConnectListener mConnectListener) {
        connect(query, null, mConnectListener);
    }

    /**
     * Runs on a new background thread, so OnStart and OnFinish are called off the main thread. Any
     * UI work inside them must be moved back to it.
     */
    public void connect(final String query, final HashMap<String, String> request, final ConnectListener mConnectListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mConnectListener != null) {
                        mConnectListener.OnStart();
                    }
                    // The query fills the path segment, and the request map is turned into the
                    // query-string suffix by CommonUtil.mapToQueryString.
                    String url = String.format(Locale.US, "http://192.168.0.5:8080/spring/select/%s.do%s", query, CommonUtil.mapToQueryString(request));
                    String data = CommonUtil.downloadUrl(url);
                    LogUtil.e("CommonUtils", data);
                    if (mConnectListener != null) {
                        mConnectListener.OnFinish(data);
                    }
                } catch (IOException exception) {
                    exception.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * The extension is whatever follows the last dot, compared ignoring case. For example,
     * "clip.final.MP4" gives "MP4", which opens as video. A path with no dot gives lastIndexOf -1,
     * so the whole path becomes the extension and the plain-text branch handles it.
     */
    public void Execute(final File fTrgt) {
        final String ext;
        final String path = fTrgt.toString();

        ext = path.substring(path.lastIndexOf(".") + 1);

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);

        Uri uri = Uri.fromFile(fTrgt);
        // On API 24 and later the file is shared through the FileProvider authority with a read
        // grant. Older versions pass a file URI. setFlags replaces any earlier flags on the
        // intent.
        if (Build.VERSION.SDK_INT >= 24) {
            uri = FileProvider.getUriForFile(this, "com.simple.apps.video.editor.provider", fTrgt);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        // 오디오
        if (ext.equalsIgnoreCase("m4a")
                || ext.equalsIgnoreCase("m4p")
                || ext.equalsIgnoreCase("wma")
                || ext.equalsIgnoreCase("ogg")
                || ext.equalsIgnoreCase("wav")
                || ext.equalsIgnoreCase("flac")
                || ext.equalsIgnoreCase("mp3")) {
            // Audio, image, video and apk are started without a catch, so an
            // ActivityNotFoundException from these branches reaches the caller.
            intent.setDataAndType(uri, "audio/*");
            startActivity(intent);

            // 이미지
        } else if (ext.equalsIgnoreCase("jpeg")
                || ext.equalsIgnoreCase("jpg")
                || ext.equalsIgnoreCase("png")
                || ext.equalsIgnoreCase("gif")
                || ext.equalsIgnoreCase("tiff")) {
            intent.setDataAndType(uri, "image/*");
            startActivity(intent);

            // 비디오
        } else if (ext.equalsIgnoreCase("m4v")
                || ext.equalsIgnoreCase("flv")
                || ext.equalsIgnoreCase("wmv")
                || ext.equalsIgnoreCase("3gp")
                || ext.equalsIgnoreCase("avi")
                || ext.equalsIgnoreCase("mpeg")
                || ext.equalsIgnoreCase("asf")
                || ext.equalsIgnoreCase("mp4")) {
            intent.setDataAndType(uri, "video/*");
            startActivity(intent);

            // 엑셀
        } else if (ext.equalsIgnoreCase("xls")
                || ext.equalsIgnoreCase("xlsx")) {
            intent.setDataAndType(uri, "application/vnd.ms-excel");
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, "Sorry, couldn't find a excel viewer", Toast.LENGTH_SHORT).show();
            }

            // pdf
        } else if (ext.equalsIgnoreCase("pdf")) {
            intent.setDataAndType(uri, "application/pdf");
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, "Sorry, couldn't find a pdf viewer", Toast.LENGTH_SHORT).show();
            }

            // apk
        } else if (ext.equalsIgnoreCase("apk")) {
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            startActivity(intent);

            // html
        } else if (ext.equalsIgnoreCase("html")) {
            intent.setDataAndType(uri, "text/html");
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, "Sorry, couldn't find a HTML viewer", Toast.LENGTH_SHORT).show();
            }

            // 텍스트
        } else if (ext.equalsIgnoreCase("txt")) {
            intent.setDataAndType(uri, "text/plain");
            try {
                startActivity(intent);
            } catch (android.content.ActivityNotFoundException e) {
                intent.setDataAndType(uri, "text/*");
                startActivity(intent);
            }

        } else {
            // Any other extension is offered as plain text. If no viewer is found, a toast names
            // the file.
            intent.setDataAndType(uri, "text/plain");
            try {
                startActivity(intent);
            } catch (android.content.ActivityNotFoundException e) {
                Toast.makeText(this, "Sorry, couldn't find anything to open " + fTrgt.getName(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Callback pair for connect. OnStart is called before the request and OnFinish with the
     * downloaded body, both on the worker thread.
     */
    public interface ConnectListener {
        public void OnStart();
        public void OnFinish(String data);
    }
}
