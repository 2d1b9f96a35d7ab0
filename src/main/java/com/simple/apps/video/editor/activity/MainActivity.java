/*
 * Runs the main editing screen, where the user loads videos or GIFs and sets scale, quality, speed
 * and rotation from four spinners. itemList holds the source videos and tempList the encoded
 * outputs at matching indexes. Any setting other than all-DEFAULT re-encodes every source in turn:
 * processing(int) builds an FFmpeg command, starts it through FFmpegUtil.execute on the UI thread,
 * and begins the next index from onFinish. init and initDefault reset the lists, the pager adapter
 * and the spinners whenever a new selection arrives. PROCESS_START and PROCESS_END messages on the
 * inherited m_CommonHandler open and close the progress state around long work.
 */
package com.simple.apps.video.editor.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.simple.apps.video.editor.R;
import com.simple.apps.video.editor.adapter.ViewPagerAdapter;
import com.simple.apps.video.editor.util.AdmobUtil;
import com.simple.apps.video.editor.util.CommonUtil;
import com.simple.apps.video.editor.util.DisplayUtil;
import com.simple.apps.video.editor.util.FFmpegUtil;
import com.simple.apps.video.editor.util.FileUtil;
import com.simple.apps.video.editor.util.LogUtil;
import com.simple.apps.video.editor.util.StorageUtil;
import com.simple.apps.video.editor.util.media.MediaScanUtil;
import com.simple.apps.video.editor.util.media.MediaStoreCallback;
import com.simple.apps.video.editor.util.media.MediaStoreItem;
import com.simple.apps.video.editor.util.media.MediaStoreUtil;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainActivity extends PermissionActivity implements AdapterView.OnItemSelectedListener {

    private final static String TAG = "MainActivity";

    /**
     * Encoder name placed after -c:v in every FFmpeg command. onCreate sets it from the saved
     * "choice" ("0" gives libx264, any other value libx265), and the settings dialog can change
     * it. It is read when a command is built, so a change affects only commands built afterwards.
     */
    public static String libCodec = "libx264";

    /**
     * Source videos now loaded. processing(int) reads it by index, the GIF chain overwrites its
     * entries in place, and init replaces it, clearing the old list object first.
     */
    public ArrayList<MediaStoreItem> itemList = new ArrayList<>();
    /**
     * Encoded outputs in itemList order, one per finished or running index. init sets it to null,
     * and processing() recreates it before a new pass. Save and share use it in preference to
     * itemList when it is not empty.
     */
    public ArrayList<MediaStoreItem> tempList = new ArrayList<>();

    /**
     * Scale chosen in the spinner. mScalePre holds the scale last applied, so selectedScale can
     * skip an unchanged choice and can restore the spinner after a cancelled custom width.
     */
    public Scale mScaleCur = Scale.DEFAULT;
    private Scale mScalePre = Scale.DEFAULT;
    /**
     * With mScaleCur, these values drive processing(): all four at DEFAULT shows the original
     * list, and any other mix triggers a full re-encode.
     */
    private Quality mQuality = Quality.DEFAULT;
    private Speed mSpeed = Speed.DEFAULT;
    private Rotate mRotate = Rotate.DEFAULT;

    /**
     * Each row holds a spinner id, its prompt string and its entry array. Row order sets the index
     * that onItemSelected switches on (0 scale, 1 quality, 2 speed, 3 rotate). Each array's entry
     * order must match its enum's ordinals, because a position becomes values()[position].
     */
    final int[][] mResArray = {
            {R.id.spinner_scale, R.string.prompt_scale, R.array.scale},
            {R.id.spinner_quality, R.string.prompt_quality, R.array.quality},
            {R.id.spinner_speed, R.string.prompt_speed, R.array.speed},
            {R.id.spinner_rotate, R.string.prompt_rotate, R.array.rotate},
    };

    private ViewPagerAdapter adapter;
    /**
     * Spinners in mResArray row order. onItemSelected finds the one that fired by comparing
     * adapters.
     */
    ArrayList<Spinner> mSpinners;

    /**
     * Width in pixels typed into the custom-width dialog; it is used only while mScaleCur is
     * SCALE_USER.
     */
    private int customWidth;       //SCALE - SCALE_USER
    /**
     * True while code itself calls setSelection(0) on the spinners, so onItemSelected ignores
     * those selections instead of starting an encode.
     */
    private boolean hasReset;


    /**
     * Number of GIF conversions finished in the current batch. Each success adds one, so it is
     * also the index of the next item to convert.
     */
    private int processingTotalCount;
    /**
     * Measured on a background thread in onCreate and passed to each new ViewPagerAdapter. It
     * holds the int default until that thread finishes.
     */
    public int supportedInstances;


    @Override
    public void onAttachedToWindow() {
        // On API 28 and up, reads the display cutout bounds only to log the height from
        // DisplayUtil.getNorchHeight. getRootWindowInsets can be null before layout; any exception
        // is caught and printed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                DisplayCutout displayCutout = getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
                if (displayCutout != null) {
                    List<Rect> rects = displayCutout.getBoundingRects();
                    int height = DisplayUtil.getNorchHeight(rects);
                    LogUtil.d("norchHeight: " + height);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        FirebaseAnalytics.getInstance(MainActivity.this);
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });


        // Restores the encoder picked in the settings dialog. A missing value counts as "0", the
        // libx264 default.
        String choice = loadString("choice");
        if (TextUtils.isEmpty(choice)) choice = "0";
        if ("0".equals(choice)) {
            libCodec = "libx264";
        } else {
            libCodec = "libx265";
        }


        Toolbar toolBar = findViewById(R.id.toolBar);
        toolBar.setLogo(R.drawable.ic_launcher_114);
        setSupportActionBar(toolBar);
        ((TextView) findViewById(R.id.txt_title)).setText(getResources().getString(R.string.app_name).replace("\n", " "));

        // hasReset stays true while the adapters are attached and set to position 0, so those
        // selections do not reach the filter logic.
        hasReset = true;
        mSpinners = new ArrayList<>();
        for (int i = 0; i < mResArray.length; i++) {
            Spinner s = findViewById(mResArray[i][0]);
            s.setPromptId(mResArray[i][1]);
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, mResArray[i][2], R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            s.setAdapter(adapter);
            s.setOnItemSelectedListener(this);
            s.setSelection(0);
            mSpinners.add(s);
        }
        hasReset = false;

        ViewPager pager = findViewById(R.id.ViewPager);
        // supportedInstances is still 0 here. The thread below updates both the field and this
        // adapter once the count is measured.
        adapter = new ViewPagerAdapter(this, null, supportedInstances);
        pager.setAdapter(adapter);

        // Off the UI thread, measures the codec instance count, then deletes every file left in
        // the app's external files directory, where getTempPath writes its temp_<n> outputs.
        // listFiles can return null; the exception that follows is caught inside the try.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    supportedInstances = MediaStoreUtil.getMaxCodecInstances();
                    adapter.supportedInstances = supportedInstances;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    String path = StorageUtil.getExternalFilesDir(getApplicationContext());
                    File fileDir = new File(path);
                    File[] listFile = fileDir.listFiles();
                    for (File file : listFile) {
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();


        // From API 23, if the app is not exempt from battery optimisation, opens the system
        // request screen for this package. A null PowerManager counts as exempt, and failures are
        // only printed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
                boolean hasPermission;
                if (powerManager != null) {
                    hasPermission = powerManager.isIgnoringBatteryOptimizations(getPackageName());
                } else {
                    hasPermission = true;
                }
                if (!hasPermission) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_menu, menu);
        // The settings item is shown only on API 21 and up. Returning true keeps the menu
        // displayed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (menu != null) {
                MenuItem item = menu.findItem(R.id.menu_setting);
                item.setVisible(true);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Save prefers the encoded outputs in tempList and falls back to itemList. Nothing happens
        // when both are empty.
        if (item.getItemId() == R.id.menu_save) {
            ArrayList<MediaStoreItem> finalItems = new ArrayList<>();
            if (tempList != null && tempList.size() > 0) {
                finalItems = tempList;
            } else if (itemList != null && itemList.size() > 0) {
                finalItems = itemList;
            }
            if (finalItems.size() > 0) {
                ArrayList<MediaStoreItem> itemsToSave = finalItems;
                // After the user confirms, the work runs on a new thread so the stream copies stay
                // off the UI thread.
                confirm(R.string.popup_msg_save_image, null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // PROCESS_START is sent before the copy loop and pairs with
                                        // PROCESS_END posted after it.
                                        m_CommonHandler.sendMessageDelayed(Message.obtain(m_CommonHandler, PROCESS_START), 100);
                                    }
                                });

                                // Each item is written through MediaStoreUtil.insert to a new mp4
                                // path from CommonUtil.getFilePath, and each item shows its own
                                // toast.
                                for (int i = 0; i < itemsToSave.size(); i++) {
                                    MediaStoreItem mediaItem = itemsToSave.get(i);
                                    String source = mediaItem.getFilePath();
                                    String dest = CommonUtil.getFilePath(getApplicationContext(), "mp4");

                                    InputStream in = MediaStoreUtil.getInputStream(getApplicationContext(), mediaItem);
                                    MediaStoreUtil.insert(getApplicationContext(), MediaStore.Video.Media.EXTERNAL_CONTENT_URI, dest, in, new MediaStoreCallback() {
                                        @Override
                                        public void onFinish(boolean isSucc) {
                                            if (isSucc) {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(MainActivity.this, R.string.toast_msg_save, Toast.LENGTH_SHORT).show();
                                                    }
                                                });

                                            } else {
                                                // When the MediaStore insert reports failure, the
                                                // file at the item's path is copied straight to
                                                // dest, and a media scan is started for the copy.
                                                boolean isCopySucc = FileUtil.copy(source, dest);
                                                if (isCopySucc) {
                                                    new MediaScanUtil(getApplicationContext(), dest);

                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Toast.makeText(MainActivity.this, R.string.toast_msg_save, Toast.LENGTH_SHORT).show();
                                                        }
                                                    });

                                                } else {
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Toast.makeText(MainActivity.this, R.string.toast_msg_save_fail, Toast.LENGTH_SHORT).show();
                                                        }
                                                    });
                                                }
                                            }
                                        }
                                    });
                                }

                                // Runs once the loop has issued every insert. The end message
                                // waits 100 + 10 ms, longer than the 100 ms start delay. The
                                // full-screen ad is requested at the same time.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        m_CommonHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                m_CommonHandler.sendMessageDelayed(Message.obtain(m_CommonHandler, PROCESS_END), 10);
                                            }
                                        }, 100);

                                        AdmobUtil.showFullAdver(MainActivity.this, true);
                                    }
                                });
                            }
                        }).start();
                    }
                });
            }
        }

        if (item.getItemId() == R.id.menu_file_share) {
            if (tempList != null && tempList.size() > 0) {
                CommonUtil.sendUris(this, "video/*", tempList);
            } else if (itemList != null && itemList.size() > 0) {
                CommonUtil.sendUris(this, "video/*", itemList);
            }
        }

        if (item.getItemId() == R.id.menu_setting) {
            // Opens a single-choice codec picker with the saved index preselected.
            // Integer.parseInt relies on the stored value being the index this dialog wrote.
            String choice = loadString("choice");
            if (TextUtils.isEmpty(choice)) choice = "0";
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.popup_tit_codec);
            builder.setSingleChoiceItems(R.array.codec_array, Integer.parseInt(choice), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Index 0 picks libx264. Every other index picks libx265 and shows a warning
                    // toast. The index is saved as a string so onCreate restores the same encoder.
                    if (which == 0) {
                        libCodec = "libx264";
                    } else {
                        libCodec = "libx265";
                        Toast.makeText(MainActivity.this, R.string.popup_msg_codec, Toast.LENGTH_LONG).show();
                    }
                    saveString("choice", String.valueOf(which));
                    dialog.dismiss();

                }
            });
            builder.setNegativeButton(R.string.btn_name_cancel, null);
            // Not cancelable, so only a choice or the Cancel button closes it. Cancel leaves
            // libCodec and the saved value unchanged.
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.show();
            return true;
        }

        if (item.getItemId() == R.id.menu_share) {
            // Builds the share text from the app name, with line breaks turned into spaces, plus a
            // store listing address made from the package name.
            String appName = getResources().getString(R.string.app_name);
            appName = appName.replace("\n", " ");
            CommonUtil.sendMsg(this, String.format(Locale.US
                                                    , "[%s]\nhttps://play.google.com/store/apps/details?id=%s"
                                                    , appName, getPackageName()
                        ));
        }

        // Only the settings branch returns early. Save, share and file share fall through to the
        // superclass result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        try {
            // Styles the first TextView child of the spinner, which shows the current selection:
            // centred, red, bold, one line with marquee ellipsis. Errors are only printed.
            int cnt = parent.getChildCount();
            for (int i = 0; i < cnt; i++) {
                View child = parent.getChildAt(i);
                if (child instanceof TextView) {
                    TextView tView = (TextView) child;
                    tView.setGravity(Gravity.CENTER);
                    tView.setTextColor(Color.RED);
                    tView.setSingleLine(true);
                    tView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                    tView.setTypeface(null, Typeface.BOLD);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // With no videos loaded, or during a reset done by code, a selection only changes the
        // styling.
        if (itemList == null || itemList.size() == 0) return;
        if (hasReset) return;
        // Finds the spinner by adapter identity. Its index in mSpinners picks the setting, and
        // position maps straight to an enum ordinal; for example, position 2 on the speed spinner
        // gives SPEED_SLOW.
        for (int i = 0; i < mSpinners.size(); i++) {
            Spinner s = mSpinners.get(i);
            if (s.getAdapter() == parent.getAdapter()) {
                switch (i) {
                    case 0:
                        // Scale goes through selectedScale because SCALE_USER needs a width from
                        // the user before any encode.
                        mScaleCur = Scale.values()[position];
                        selectedScale(s);
                        break;
                    case 1:
                        mQuality = Quality.values()[position];
                        processing();
                        break;
                    case 2:
                        mSpeed = Speed.values()[position];
                        processing();
                        break;
                    case 3:
                        mRotate = Rotate.values()[position];
                        processing();
                        break;
                }
            }
        }
    }


    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    private void selectedScale(final Spinner s) {
        // For SCALE_USER, asks for a width in a dialog. For any other scale, re-encodes only when
        // the value differs from the last applied one, then records it in mScalePre.
        if (mScaleCur == Scale.SCALE_USER) {
            LayoutInflater factory = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            final View view = factory.inflate(R.layout.input_edit, null);

            new AlertDialog.Builder(this)
                    .setTitle(R.string.popup_title_input_width)
                    .setView(view)
                    .setCancelable(false)
                    .setNegativeButton(R.string.btn_name_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Reverting the spinner fires onItemSelected again with the old
                            // position. mScaleCur then equals mScalePre, so no encode starts.
                            if (mScaleCur != mScalePre) {
                                s.setSelection(mScalePre.ordinal());
                            }
                        }
                    })
                    .setPositiveButton(R.string.btn_name_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String input = ((EditText) view.findViewById(R.id.txtEdit)).getText().toString();
                            // An empty entry is treated like Cancel: the spinner goes back to the
                            // previous scale and nothing is encoded.
                            if ("".equals(input)) {
                                if (mScaleCur != mScalePre) {
                                    s.setSelection(mScalePre.ordinal());
                                }
                                return;
                            }
                            if (mScaleCur == Scale.SCALE_USER)
                                customWidth = Integer.parseInt(input.trim());

                            processing();
                            // mScalePre changes only after processing() is called, so later
                            // selections are compared against the scale actually applied.
                            mScalePre = mScaleCur;
                        }
                    })
                    .create()
                    .show();

        } else if (mScaleCur != mScalePre) {
            processing();
            mScalePre = mScaleCur;
        }
    }

    private void processing() {
        // All four settings at DEFAULT restores the untouched sources. Any other mix clears the
        // outputs and re-encodes from index 0.
        if (itemList == null || itemList.size() <= 0) return;
        if (mScaleCur == Scale.DEFAULT &&
                mQuality == Quality.DEFAULT &&
                mSpeed == Speed.DEFAULT &&
                mRotate == Rotate.DEFAULT) {
            // The clone matters here. init clears the current itemList before adopting its
            // argument, so passing itemList itself would empty the very list it keeps.
            init((ArrayList<MediaStoreItem>) itemList.clone());

        } else {
            if (tempList != null) tempList.clear();
            else tempList = new ArrayList<>();

            processing(0);
        }
    }

    /**
     * Encodes source idx into temp_<idx>.mp4. The output entry is added to tempList before
     * encoding starts, so tempList indexes match itemList indexes. On success, onFinish starts the
     * next index, and the last index rebuilds the pager from tempList. A cancel stops the chain,
     * drops the cancelled entry and leaves tempList holding the finished outputs.
     */
    private void processing(final int idx) {
        final MediaStoreItem outputItem = new MediaStoreItem();
        outputItem.setFilePath(getTempPath(idx));
        // Added before encoding starts, so tempList.get(idx) lines up with itemList.get(idx).
        tempList.add(outputItem);
        final MediaStoreItem sourceItem = itemList.get(idx);

        Point sourceSize = MediaStoreUtil.getVideoSize(MainActivity.this, sourceItem);
        // With one source, a non-zero CommonActivity.videoSize replaces the size read from the
        // item. With several sources, each item's own size is used.
        if (itemList.size() == 1) {
            if (CommonActivity.videoSize != null) {
                if (!CommonActivity.videoSize.equals(0, 0)) {
                    sourceSize = CommonActivity.videoSize;
                }
            }
        }

        final Point videoSize = sourceSize;
        // The RetryListener callback builds the command. isRetry and the item's rotation flag both
        // mean width and height are handled as swapped.
        processing(sourceItem, videoSize, new CommonActivity.RetryListener() {
            @Override
            public void OnRetry(boolean isRetry) {

                boolean isRotated = MediaStoreUtil.isVideoRotated(getApplicationContext(), sourceItem);

                Point size = videoSize;

                // Swapping makes size.x the source's other side. For example, a 1920x1080 size
                // flagged as rotated gives 1080 as the base for sp.
                if (isRetry || isRotated) {
                    size = new Point(size.y, size.x);
                }

                String scale;

                // The ffmpeg scale filter gets the computed value on width normally and on height
                // when swapped. -2 lets ffmpeg choose the other side, keeping the aspect ratio and
                // an even size. trunc(n/2)*2 rounds the given side down to even, so 721 becomes
                // 720.
                if (!isRetry && !isRotated) {
                    scale = ",scale=trunc(%d/2)*2:-2";
                } else {
                    scale = ",scale=-2:trunc(%d/2)*2";
                }

                int sp;
                if (mScaleCur == Scale.SCALE_USER) {
                    sp = customWidth;
                    scale = String.format(Locale.US, scale, customWidth);

                } else {
                    // Each preset shrinks the size by ten percent per ordinal. SCALE_50 has
                    // ordinal 5, so a 1920-pixel side gives 1920 * (1 - 0.5) = 960. DEFAULT has
                    // ordinal 0 and keeps the full size, which still applies when only quality,
                    // speed or rotation changed.
                    sp = (int) (size.x * (1 - 0.1 * mScaleCur.ordinal()));
                    scale = String.format(Locale.US, scale, sp);
                }

                String quality;
                if (mQuality == Quality.DEFAULT) {
                    quality = "";
                } else {
                    // The constant rate factor rises by 2 per ordinal, from 25 for QUALITY_90
                    // (ordinal 1) to 43 for QUALITY_MIN (ordinal 10). DEFAULT adds no -crf option.
                    quality = "-crf " + (23 + 2 * mQuality.ordinal());
                }

                String speed, pts;
                float fAudio = 1;
                // fAudio is the factor applied to the video timestamps and to the expected
                // duration. The quarter and quadruple speeds chain two atempo stages of 0.5 or
                // 2.0. With no speed change, the audio is re-encoded with aac.
                speed = "-c:a aac";

                if (mSpeed == Speed.SPEED_SLOWEST) {
                    speed = "-af atempo=0.5,atempo=0.5";
                    fAudio = 4;

                } else if (mSpeed == Speed.SPEED_SLOW) {
                    speed = "-af atempo=0.5";
                    fAudio = 2;

                } else if (mSpeed == Speed.SPEED_FAST) {
                    speed = "-af atempo=2.0";
                    fAudio = 1f / 2;

                } else if (mSpeed == Speed.SPEED_FASTEST) {
                    speed = "-af atempo=2.0,atempo=2.0";
                    fAudio = 1f / 4;

                } else if (mSpeed == Speed.SPEED_REVERSE) {
                    // Reverse keeps fAudio at 1. The audio is reversed with areverse, and the
                    // reverse video filter is appended after rotation below.
                    speed = "-af areverse";
                }

                // Video timestamps are multiplied by fAudio. For example, SPEED_SLOWEST uses 4,
                // which stretches the picture to match audio slowed by two 0.5 atempo stages.
                pts = CommonUtil.parsedString("setpts=%.2f*PTS", fAudio);

                String rotate = "";

                // transpose=1 turns the picture 90 degrees clockwise and transpose=2
                // counter-clockwise. A 180-degree turn is a horizontal plus a vertical flip.
                if (mRotate == Rotate.ROTATE_90) {
                    rotate = ",transpose=1";

                } else if (mRotate == Rotate.ROTATE_180) {
                    rotate = ",hflip,vflip";

                } else if (mRotate == Rotate.ROTATE_270) {
                    rotate = ",transpose=2";

                } else if (mRotate == Rotate.ROTATE_V_FLIP) {
                    // For swapped sources, the vertical and horizontal flips trade filters,
                    // matching the axis swap used for scaling.
                    if (!isRetry && !isRotated) {
                        rotate = ",vflip";
                    } else {
                        rotate = ",hflip";
                    }

                } else if (mRotate == Rotate.ROTATE_H_FLIP) {
                    if (!isRetry && !isRotated) {
                        rotate = ",hflip";
                    } else {
                        rotate = ",vflip";
                    }
                }

                if (mSpeed == Speed.SPEED_REVERSE) {
                    rotate += ",reverse";
                }

                // Expected output length, in the units MediaStoreUtil.getDuration returns, scaled
                // with the speed change; for example, 10000 at SPEED_FAST becomes 5000.
                // FFmpegUtil.execute receives it along with idx and the list size.
                final long duration = (long) (MediaStoreUtil.getDuration(MainActivity.this, sourceItem) * fAudio);

                // -vf gets pts, scale and rotate joined together, because scale and rotate begin
                // with a comma, e.g. setpts=1.00*PTS,scale=trunc(960/2)*2:-2,transpose=1.
                // __SRC_PATH__ stays literal, and the input path is passed separately to
                // FFmpegUtil.execute. -y overwrites the temp_<idx> file from an earlier pass.
                final String commandFormat = "-y -i __SRC_PATH__ -c:v " + libCodec + " %s -preset ultrafast -vf %s%s%s %s -threads 0 %s";
                final String command = String.format(Locale.US, commandFormat, quality, pts, scale, rotate, speed, getTempPath(idx));

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The source is prepared on a worker thread. Only after that is the item's
                        // temp path read and the encode started on the UI thread.
                        FFmpegUtil.setSourceMediaStoreItem(getApplicationContext(), sourceItem);
                        final String path = sourceItem.getTempPath();

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                FFmpegUtil.execute(MainActivity.this
                                        , command
                                        , path
                                        , null
                                        , duration
                                        , idx
                                        , itemList.size()
                                        , new FFmpegUtil.FFmpegExecuteListener() {
                                    @Override
                                    public void onStart() {
                                    }

                                    @Override
                                    public void onSuccess() {
                                    }

                                    @Override
                                    public void onFailure() {
                                    }

                                    @Override
                                    public boolean onFinish(boolean isCancel) {

                                        if (!isCancel) {
                                            // The pager is rebuilt from tempList only after the
                                            // final index, with the old adapter destroyed first.
                                            // isRunning is then cleared and PROCESS_END is sent
                                            // about 110 ms later.
                                            if (idx == itemList.size() - 1) {
                                                if (adapter != null) {
                                                    adapter.onDestory();
                                                    adapter = null;
                                                }

                                                ViewPager pager = findViewById(R.id.ViewPager);
                                                adapter = new ViewPagerAdapter(MainActivity.this, tempList, supportedInstances);
                                                pager.setAdapter(adapter);

                                                isRunning = false;
                                                m_CommonHandler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        m_CommonHandler.sendMessageDelayed(Message.obtain(m_CommonHandler, PROCESS_END), 10);
                                                    }
                                                }, 100);

                                            } else {
                                                processing(idx + 1);
                                            }
                                        } else {
                                            tempList.remove(outputItem);
                                        }
                                        return true;
                                    }

                                });
                            }
                        });
                    }
                }).start();
            }
        });
    }

    /**
     * Resets all four settings and spinners, replaces the pager adapter with one over list, and
     * sends PROCESS_END. The work runs on the UI thread, so worker threads can call it. itemList
     * and tempList are left unchanged.
     */
    public void initDefault(final ArrayList<MediaStoreItem> list) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mScaleCur = Scale.DEFAULT;
                mScalePre = Scale.DEFAULT;
                mQuality = Quality.DEFAULT;
                mSpeed = Speed.DEFAULT;
                mRotate = Rotate.DEFAULT;

                // Guarded the same way as in init, so the spinner reset starts no encode.
                hasReset = true;
                for (Spinner s : mSpinners)
                    s.setSelection(0);
                hasReset = false;

                if (adapter != null) {
                    adapter.onDestory();
                    adapter = null;
                }
                if (adapter == null) {
                    ViewPager pager = findViewById(R.id.ViewPager);
                    adapter = new ViewPagerAdapter(MainActivity.this, list, supportedInstances);
                    pager.setAdapter(adapter);
                } else {
                    adapter.setItems(list);
                }

                m_CommonHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        m_CommonHandler.sendMessageDelayed(Message.obtain(m_CommonHandler, PROCESS_END), 10);
                    }
                }, 100);
            }
        });
    }

    /**
     * Temp output for an index; for example, position 2 gives temp_2.mp4 in the app's external
     * files directory.
     */
    public String getTempPath(int position) {
        return getTempPath(String.valueOf(position), "mp4");
    }

    public String getTempPath(String position, String ext) {
        // Fallback base, used only when StorageUtil.getExternalFilesDir throws: the DCIM folder on
        // external storage.
        String path = StorageUtil.getExternalStorageDirectory(getApplicationContext()) + "/" + Environment.DIRECTORY_DCIM;

        try {
            path = String.format(Locale.US, "%s/temp_%s.%s", StorageUtil.getExternalFilesDir(getApplicationContext()), position, ext);
        } catch (Exception e) {
            path = String.format(Locale.US, "%s/temp_%s.%s", path, position, ext);
            e.printStackTrace();
        }
        try {
            // Creates the parent folder so the output file can be written there. Any exception is
            // printed and the path is still returned.
            File destFolder = new File(path).getParentFile();
            destFolder.mkdirs();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return path;
    }

    public void onItemClick(View v) {
        // Forwards view clicks to the current pager adapter. Clicks are ignored while no adapter
        // exists.
        if (adapter != null) {
            adapter.onItemClick(v);
        }
    }


    public void onClick(final View v) {
        // Handles the main buttons by view id. Each check is separate, so only the branch for the
        // matching id runs.
        int id = v.getId();
        if (id == R.id.btnDelete) {
            confirm(R.string.popup_msg_init, null, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // init(null) drops every source and output, hides the item layout and shows
                    // the info panel.
                    init(null);
                }
            });
        }

        if (id == R.id.btnMovie) {
            if (itemList == null || itemList.size() == 0) {
                alert(R.string.popup_msg_convert_select);
                return;
            }
            // The convert button needs loaded videos, then passes the click to the adapter's own
            // handling.
            if (adapter != null) {
                adapter.onItemClick(v);
            }
        }

        if (id == R.id.btnGallery) {
            MediaStoreUtil.getVideo(this);
        }

        // Both request codes are handled in onActivityResult.
        if (id == R.id.btnMulti) {
            Intent intent = new Intent(MainActivity.this, MultiVideoSelectorActivity.class);
            startActivityForResult(intent, MultiVideoSelectorActivity.MEDIA_STORE_MULTIPLE_CHOOSE_VIDEO_REQUEST_CODE);
        }

        if (id == R.id.btnGIF) {
            Intent intent = new Intent(MainActivity.this, MultiPhotoSelectorActivity.class);
            intent.putExtra(MultiPhotoSelectorActivity.EXTRA_HAS_GIF_ONLY, true);
            startActivityForResult(intent, MultiPhotoSelectorActivity.MEDIA_STORE_MULTIPLE_CHOOSE_IMAGE_REQUEST_CODE);
        }

        // Makes the current encoded outputs the new sources. After confirmation, each output is
        // copied off the UI thread to the adapter's temp path for its index and replaces the
        // itemList entry.
        if (id == R.id.btnSet) {
            if (itemList == null || itemList.size() == 0) {
                alert(R.string.popup_msg_videos_select);
                return;
            }
            confirm(R.string.popup_msg_change_default, null, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (adapter != null) {

                        m_CommonHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                m_CommonHandler.sendMessageDelayed(Message.obtain(m_CommonHandler, PROCESS_START), 100);
                            }
                        });

                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                try {
                                    // An exception, such as a null tempList after init, ends the
                                    // loop and is printed. The UI step below still runs.
                                    for (int i = 0; i < tempList.size(); i++) {
                                        String tempPath = tempList.get(i).getFilePath();

                                        MediaStoreItem item = new MediaStoreItem();
                                        String path = adapter.getTempPath(i);
                                        item.setFilePath(path);

                                        // Index i of tempList and itemList refers to the same
                                        // video, because processing(int) builds them in step.
                                        // The source is replaced only once the copy is made.
                                        if (!FileUtil.copy(tempPath, path)) continue;
                                        itemList.remove(i);
                                        itemList.add(i, item);
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Shows the encoded list when there is one, otherwise the
                                        // sources, with all settings reset to DEFAULT.
                                        if (tempList != null && tempList.size() > 0) {
                                            initDefault(tempList);
                                        } else {
                                            initDefault(itemList);
                                        }
                                    }
                                });
                            }
                        }).start();
                    }
                }
            });
        }
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, including a cancelled picker, is ignored, so the
        // branches below read data without a null check.
        if (resultCode != RESULT_OK) return;
        switch (requestCode) {
            case CropActivity.CROP_REQUEST:
                if (adapter != null) {
                    if (itemList != null && itemList.size() > 0) {
                        MediaStoreItem croppedItem = data.getParcelableExtra(CropActivity.EXTRA_CROP_ITEM);
                        if (croppedItem != null) {
                            // With one video, the filters are reset before the crop result
                            // replaces it. With several videos, the chosen settings stay.
                            if (itemList.size() == 1) {
                                mScaleCur = Scale.DEFAULT;
                                mScalePre = Scale.DEFAULT;
                                mQuality = Quality.DEFAULT;
                                mSpeed = Speed.DEFAULT;
                                mRotate = Rotate.DEFAULT;

                                hasReset = true;
                                for (Spinner s : mSpinners)
                                    s.setSelection(0);
                                hasReset = false;
                            }
                            // The cropped item takes the slot of the video selected in the pager,
                            // so every other index stays in place.
                            itemList.remove(adapter.selectedIdx);
                            itemList.add(adapter.selectedIdx, croppedItem);
                        }
                        // initDefault gets a copy, so the new adapter's list is a separate object
                        // from itemList.
                        initDefault((ArrayList<MediaStoreItem>) itemList.clone());
                    }
                }
                break;

            case MultiVideoSelectorActivity.MEDIA_STORE_MULTIPLE_CHOOSE_VIDEO_REQUEST_CODE:
                final ArrayList<MediaStoreItem> items = data
                        .getParcelableArrayListExtra(MultiVideoSelectorActivity.KEY_MULTI_VIDEOS);
                if (items != null && items.size() != 0) {
                    // The selected videos replace the current sources through init, which also
                    // drops the outputs and resets the settings.
                    init(items);
                }
                break;
            case MultiPhotoSelectorActivity.MEDIA_STORE_MULTIPLE_CHOOSE_IMAGE_REQUEST_CODE:
                ArrayList<MediaStoreItem> selected = data.getParcelableArrayListExtra(MultiPhotoSelectorActivity.KEY_MULTI_IMAGES);
                if (selected != null && selected.size() != 0) {
                    // GIF picks become itemList directly, without init, because the chain below
                    // overwrites each entry with its converted video. The counter resets so
                    // conversion starts at index 0.
                    itemList = selected;
                    processingTotalCount = 0;
                    processingGIFToVideo(processingTotalCount);
                }
                break;
            case 104:
                // PROCESS_START here is matched by PROCESS_END on every path below, the early
                // returns included; the end is sent after the start so that it closes the
                // indicator the start opened.
                m_CommonHandler.sendMessageDelayed(Message.obtain(m_CommonHandler, PROCESS_START), 100);
                Uri uri = data.getData();
                if (uri == null) {
                    m_CommonHandler.sendMessageDelayed(Message.obtain(m_CommonHandler, PROCESS_END), 110);
                    return;
                }

                // From API 19, tries to keep read access to the picked Uri. It first asks for a
                // read plus persistable grant, falls back to read only if that combination is
                // rejected, then calls takePersistableUriPermission with the read and write flags
                // the result intent carried.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    try {
                        grantUriPermission(getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                    } catch (IllegalArgumentException e) {
                        grantUriPermission(getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    } catch (SecurityException e) {
                        e.printStackTrace();
                    }
                    try {
                        final int flag = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        getContentResolver().takePersistableUriPermission(uri, flag);
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Resolves a file path for the Uri. An item that fails MediaStoreItem.isValid
                // closes the progress state and stops here.
                final String path = FileUtil.getVideoPath(getApplicationContext(), uri);
                final MediaStoreItem item = new MediaStoreItem();
                item.setUri(uri);
                item.setFilePath(path);
                if (!MediaStoreItem.isValid(item)) {
                    m_CommonHandler.sendMessageDelayed(Message.obtain(m_CommonHandler, PROCESS_END), 110);
                    return;
                }

                // With no path, only the progress state is closed and nothing is loaded.
                if (TextUtils.isEmpty(path)) {
                    m_CommonHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            m_CommonHandler.sendMessageDelayed(Message.obtain(m_CommonHandler, PROCESS_END), 10);
                        }
                    }, 100);

                    return;

                } else if (path.toLowerCase().startsWith("http")) {
                    m_CommonHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            m_CommonHandler.sendMessageDelayed(Message.obtain(m_CommonHandler, PROCESS_END), 10);
                        }
                    }, 100);
                    Toast.makeText(this, R.string.toast_msg_download_image, Toast.LENGTH_LONG).show();
                    Uri url = Uri.parse(path);
                    Intent i = new Intent(Intent.ACTION_VIEW, url);
                    startActivity(i);
                    return;
                }

                // Above API 29, an unreadable path is checked with FileUtil.canReadProcPath on a
                // worker thread. If that check also fails, the content is written to a file from
                // CommonUtil.getExternalFilesDir and that file is used; the original path is kept
                // if the write fails.
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                    try {
                        File file = new File(path);
                        if (!file.canRead()) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!FileUtil.canReadProcPath(getApplicationContext(), path)) {
                                        final String cacheFile = CommonUtil.getExternalFilesDir(getApplicationContext(), FileUtil.getFileExtensionFromUrl(path));
                                        boolean isSuccess = MediaStoreUtil.write(getApplicationContext(), item, cacheFile);
                                        if (!isSuccess) {
                                            item.setFilePath(path);

                                        } else {
                                            item.setFilePath(cacheFile);
                                        }
                                    }

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            final ArrayList<MediaStoreItem> items = new ArrayList<>();
                                            items.add(item);
                                            init(items);

                                            m_CommonHandler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    m_CommonHandler.sendMessageDelayed(Message.obtain(m_CommonHandler, PROCESS_END), 10);
                                                }
                                            }, 100);
                                        }
                                    });
                                }
                            }).start();
                            // The worker thread finishes the load and sends PROCESS_END itself, so
                            // this path returns rather than fall through.
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // A readable file loads directly as a one-item list.
                final ArrayList<MediaStoreItem> pickedItems = new ArrayList<>();
                pickedItems.add(item);
                init(pickedItems);

                m_CommonHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        m_CommonHandler.sendMessageDelayed(Message.obtain(m_CommonHandler, PROCESS_END), 10);
                    }
                }, 100);
                break;
        }
    }

    /**
     * Scale spinner choices in spinner order. Ordinals 1 to 9 are the tenths removed from the size
     * in processing(int), and SCALE_USER uses customWidth instead.
     */
    public enum Scale {
        DEFAULT,
        SCALE_90,
        SCALE_80,
        SCALE_70,
        SCALE_60,
        SCALE_50,
        SCALE_40,
        SCALE_30,
        SCALE_20,
        SCALE_10,
        SCALE_USER
    }

    /**
     * Ordinal n, from 1 to 10, becomes -crf 23 + 2n. DEFAULT adds no option.
     */
    public enum Quality {
        DEFAULT,
        QUALITY_90,
        QUALITY_80,
        QUALITY_70,
        QUALITY_60,
        QUALITY_50,
        QUALITY_40,
        QUALITY_30,
        QUALITY_20,
        QUALITY_10,
        QUALITY_MIN
    }

    /**
     * Speed spinner choices in spinner order. Each one picks an atempo or areverse audio filter
     * and a timestamp factor in processing(int).
     */
    public enum Speed {
        DEFAULT,
        SPEED_SLOWEST,
        SPEED_SLOW,
        SPEED_FAST,
        SPEED_FASTEST,
        SPEED_REVERSE
    }

    /**
     * Rotate spinner choices. The two flips trade axes for sources handled as swapped.
     */
    public enum Rotate {
        DEFAULT,
        ROTATE_90,
        ROTATE_180,
        ROTATE_270,
        ROTATE_V_FLIP,
        ROTATE_H_FLIP
    }

    /**
     * Swaps in a new source list. It drops the outputs, clears the old itemList, gives the pager a
     * fresh adapter and returns every setting to DEFAULT. A null or empty list hides the item
     * layout.
     */
    private void init(ArrayList<MediaStoreItem> list) {
        if (tempList != null) {
            // tempList becomes null here. processing() creates a new one before the next encode,
            // and save, share and btnSet check for null.
            tempList.clear();
            tempList = null;
        }
        if (itemList != null) {
            // Clearing empties the old list object in place, which is why callers pass a clone
            // when the new list comes from itemList.
            itemList.clear();
        }
        itemList = list;
        findViewById(R.id.itemLayout).setVisibility(View.GONE);
        if (list != null && list.size() >0) {
            findViewById(R.id.itemLayout).setVisibility(View.VISIBLE);
        }

        if (adapter != null) {
            adapter.onDestory();
            adapter = null;
        }
        if (adapter == null) {
            ViewPager pager = findViewById(R.id.ViewPager);
            adapter = new ViewPagerAdapter(this, list, supportedInstances);
            pager.setAdapter(adapter);
        } else {
            adapter.setItems(list);
        }

        showSize(list);

        mScaleCur = Scale.DEFAULT;
        mScalePre = Scale.DEFAULT;
        mQuality = Quality.DEFAULT;
        mSpeed = Speed.DEFAULT;
        mRotate = Rotate.DEFAULT;

        hasReset = true;
        for (Spinner s : mSpinners)
            s.setSelection(0);
        hasReset = false;
    }


    private void showSize(ArrayList<MediaStoreItem> items) {
        // The info scroll view is shown only when there are no items.
        ScrollView scroll = findViewById(R.id.svInfo);
        if (items != null && items.size() > 0) {
            scroll.setVisibility(View.GONE);

        } else {
            scroll.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        // AdmobUtil.isFullAdLoading is static, so it is reset here before this activity goes away.
        AdmobUtil.isFullAdLoading = false;

        // Deletes the temp files on a worker thread, as onCreate does. Glide's memory cache is
        // cleared on the main thread and its disk cache on a separate thread, since Glide requires
        // disk clearing off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String path = StorageUtil.getExternalFilesDir(getApplicationContext());
                    File fileDir = new File(path);
                    File[] listFile = fileDir.listFiles();
                    for (File file : listFile) {
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

        Glide.get(this).clearMemory();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Glide.get(MainActivity.this).clearDiskCache();
            }
        }).start();

        super.onDestroy();
    }

    private void processingGIFToVideo(final int idx) {
        // Converts the GIF at idx into a video at adapter.getTempPath(idx). onFinish then chains
        // to the next index until processingTotalCount reaches the list size.
        final MediaStoreItem item = itemList.get(idx);

        new Thread(new Runnable() {
            @Override
            public void run() {
                FFmpegUtil.setSourceMediaStoreItem(getApplicationContext(), item);
                final String path = item.getTempPath();

                final String destPath = adapter.getTempPath(idx);
                // -an drops the audio and yuv420p sets the pixel format. The scale expression
                // rounds each side down to even, so a 301x201 GIF becomes 300x200.
                final String commandFormat = "-y -i %s -vf scale=trunc(iw/2)*2:trunc(ih/2)*2 -c:v " + libCodec + " -preset ultrafast -pix_fmt yuv420p -an -threads 0 -strict -2 %s";
                final String command = String.format(Locale.US, commandFormat, "__SRC_PATH__", destPath);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FFmpegUtil.execute(MainActivity.this
                                , command
                                , path
                                , null
                                , new FFmpegUtil.FFmpegExecuteListener() {

                            // These fields belong to this listener. Each item gets a new listener,
                            // so the final toast reports only the last conversion's result.
                            int resId = R.string.toast_msg_save_video;
                            boolean isFailure = false;

                            @Override
                            public void onStart() {
                                // For the first item only, relabels the progress dialog text 150
                                // ms after the start.
                                if (processingTotalCount == 0) {
                                    m_CommonHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (m_ProcessDialog != null) {
                                                TextView progressText = m_ProcessDialog.findViewById(R.id.ProgressText);
                                                if (progressText != null) {
                                                    progressText.setText(R.string.popup_msg_change_videos);
                                                }
                                            }
                                        }
                                    }, 150);
                                }
                            }

                            @Override
                            public void onSuccess() {
                                resId = R.string.toast_msg_save_video;
                            }

                            @Override
                            public void onFailure() {
                                isFailure = true;
                                resId = R.string.toast_msg_save_video_fail;
                            }

                            @Override
                            public boolean onFinish(boolean isCancel) {
                                // On cancel, the list is shown as it stands, with earlier items
                                // converted and the rest still GIFs, and no further index starts.
                                if (isCancel) {
                                    init((ArrayList<MediaStoreItem>) itemList.clone());

                                } else {
                                    // The converted video replaces the GIF at the same index, so
                                    // the later indexes stay valid.
                                    itemList.remove(idx);

                                    MediaStoreItem videoItem = new MediaStoreItem();
                                    videoItem.setFilePath(destPath);
                                    itemList.add(idx, videoItem);

                                    processingTotalCount++;
                                    // After the last item, the pager is rebuilt, a toast shows,
                                    // isRunning is cleared and the dialog is closed before
                                    // PROCESS_END is sent.
                                    if (processingTotalCount >= itemList.size()) {
                                        init((ArrayList<MediaStoreItem>) itemList.clone());

                                        Toast.makeText(MainActivity.this, resId, Toast.LENGTH_SHORT).show();

                                        isRunning = false;
                                        if (m_ProcessDialog != null) {
                                            m_ProcessDialog.dismiss();
                                            m_ProcessDialog = null;
                                        }

                                        m_CommonHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                m_CommonHandler.sendMessageDelayed(Message.obtain(m_CommonHandler, PROCESS_END), 10);
                                            }
                                        }, 150);

                                    } else {
                                        processingGIFToVideo(processingTotalCount);
                                    }
                                }
                                return true;
                            }
                        });
                    }
                });
            }
        }).start();
    }
}
