/*
 * Drives MainActivity under Robolectric through the ad screen, the options menu, the Back key and
 * GIF loading. Each test starts from a fresh activity, launched with the "agree" preference
 * already committed as "Y" and then idled for half a second. Started activities are read one at a
 * time through next(). Several tests drain that queue first, so they see only the intents caused
 * by their own clicks.
 */
package com.simple.apps.video.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;

import com.simple.apps.video.editor.activity.AdActivity;
import com.simple.apps.video.editor.activity.MainActivity;
import com.simple.apps.video.editor.widget.GifMovieView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Ads stand-in and AdActivity, the menus, Back to exit, and GifMovieView. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private MainActivity activity;

    @Before
    public void setUp() {
        Host.mediaStore();
        // The preference is committed before launch, so MainActivity reads it from its very first
        // lifecycle call.
        PreferenceManager.getDefaultSharedPreferences(Host.context()).edit().putString("agree", "Y").commit();
        activity = Host.launch(MainActivity.class);
        Host.idle(500);
    }

    /**
     * Pops the next intent the activity started, or null once all have been read; each call
     * consumes one.
     */
    private Intent next() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void mainScreenOpensAdActivityWhichStoresTheTimeThenAsksForAnAdAnHourLater() {
        boolean opened = false;
        // Every queued intent is checked, not just the first, because launch can start more than
        // one activity.
        for (Intent intent; (intent = next()) != null; ) {
            opened |= intent.getComponent() != null && AdActivity.class.getName().equals(intent.getComponent().getClassName());
        }
        assertTrue(opened);

        // The package name plus "_preferences" is the file that PreferenceManager's default
        // instance uses, so this reads the same store AdActivity writes.
        SharedPreferences prefs = Host.context().getSharedPreferences(Host.context().getPackageName() + "_preferences", 0);
        // A freshly built AdActivity is expected to finish inside onCreate and leave a positive
        // destroyTime behind.
        AdActivity ad = Robolectric.buildActivity(AdActivity.class).create().get();
        assertTrue(ad.isFinishing());
        long stored = prefs.getLong("destroyTime", 0);
        assertTrue(stored > 0);

        // 3600001 ms is one hour plus one millisecond, just past the hour mark. With that stored,
        // the activity must still finish, keep the time unchanged and start nothing.
        long anHourAgo = System.currentTimeMillis() - 3600001L;
        prefs.edit().putLong("destroyTime", anHourAgo).commit();
        ad = Robolectric.buildActivity(AdActivity.class).create().get();
        assertTrue(ad.isFinishing());
        assertEquals(anHourAgo, prefs.getLong("destroyTime", 0));
        assertEquals(null, shadowOf(ad).getNextStartedActivity());
    }

    @Test
    public void sisterAppsLaunchWhenInstalledElseOpenTheirStorePage() throws Exception {
        // A phone shows an app that targets SDK 30 only the other apps that its manifest queries.
        String manifest = new String(java.nio.file.Files.readAllBytes(new File("src/main/AndroidManifest.xml").toPath()));
        for (String pkg : new String[]{"com.simple.apps.wallpaper", "com.simple.apps.lockscreen", "com.simple.apps.wallpaper.video",
                "com.simple.apps.lockscreen.video", "com.simple.apps.gif.editor"}) {
            assertTrue(pkg, manifest.contains("<package android:name=\"" + pkg + "\" />"));
        }
        // Item 1 of the app list is the lockscreen app. The first pick's intents are drained and
        // the pick repeated, so the assertion reads only the second pick's store intent.
        shadowOf(activity).clickMenuItem(R.id.menu_apps);
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        Host.idle(100);
        while (next() != null) ;
        shadowOf(activity).clickMenuItem(R.id.menu_apps);
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        Host.idle(100);
        assertEquals("market://details?id=com.simple.apps.lockscreen", next().getDataString());

        // Registers a package with a MAIN/LAUNCHER activity so the package manager can resolve a
        // launch intent. menu_making must then start that component directly instead of a store
        // page.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.simple.apps.gif.editor";
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(Host.context().getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(info.packageName, info.packageName + ".Main");
        shadowOf(Host.context().getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(Host.context().getPackageManager()).addIntentFilterForActivity(main, launcher);
        shadowOf(activity).clickMenuItem(R.id.menu_making);
        assertEquals(main, next().getComponent());
    }

    @Test
    public void policyAndMoreAppsOpenTheirPages() {
        while (next() != null) ;
        shadowOf(activity).clickMenuItem(R.id.menu_privacy_policy);
        // The default locale gets policy page 2; the Korean test below expects page 1 for the same
        // menu item.
        assertEquals("http://policy.example/2?id=com.simple.apps.video.editor", next().getDataString());
        shadowOf(activity).clickMenuItem(R.id.menu_more_apps);
        assertTrue(next().getDataString().startsWith("http://play.google.com/store/search"));
    }

    @Test
    @Config(qualifiers = "ko")
    public void koreanGetsItsOwnPolicyPage() {
        while (next() != null) ;
        shadowOf(activity).clickMenuItem(R.id.menu_privacy_policy);
        assertEquals("http://policy.example/1?id=com.simple.apps.video.editor", next().getDataString());
    }

    @Test
    public void backTwiceWithinASecondExits() {
        // The first Back only warns with a toast. After 1.1 s the window has lapsed, so the second
        // Back only warns again. The third, coming straight after it, finishes the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.toast_msg_exit), ShadowToast.getTextOfLatestToast());
        Host.idle(1100);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(shadows = HostMovie.class)
    public void gifMovieViewPlaysAGifFromAPath() {
        // Under the HostMovie shadow a 120x80 file is expected to report a 300 ms duration.
        File gif = Host.gif("movie.gif", 120, 80);
        GifMovieView view = new GifMovieView(activity);
        boolean[] loaded = {false};
        // The listener hears of the load on the UI thread, with the movie already set.
        view.setMovie(activity, gif.getAbsolutePath(), () -> loaded[0] = view.getMovie() != null && android.os.Looper.myLooper() == android.os.Looper.getMainLooper());
        // Loading runs off the calling thread, so the test polls until the listener has fired on
        // the main looper.
        Host.waitUntil(() -> loaded[0]);
        assertEquals(120, view.getMovie().width());
        assertEquals(80, view.getMovie().height());
        assertEquals(300, view.getMovie().duration());
        view.setPaused(true);
        assertTrue(view.isPaused());
    }
}
