/*
 * Starts the app the way a phone's launcher does and checks its first dialogs. launch() reads the
 * launcher intent from the package manager and builds whatever activity that intent names. The
 * tests cover three paths: consent then yes, which stores the answer and asks for permissions;
 * consent then no, which closes the screen; and no network with consent already given, which shows
 * a network dialog whose OK closes the screen. screenshot() saves the first test's screen with the
 * consent dialog over it.
 */
package com.simple.apps.video.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.simple.apps.video.editor.activity.MainActivity;
import com.simple.apps.video.editor.activity.PermissionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/** S1: the app starts as a phone starts it; this is also the README's start command (target/start.png). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    private static Activity launch() throws Exception {
        Context context = Host.context();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Taking the class from the launcher intent's component means the test follows the
        // manifest's launcher entry rather than naming an activity itself.
        Class<?> cls = Class.forName(launcher.getComponent().getClassName());
        return (Activity) Robolectric.buildActivity(cls.asSubclass(Activity.class), launcher).setup().get();
    }

    @Test
    public void launcherShowsConsentAndYesAsksForPermissions() throws Exception {
        // Robolectric creates the application class that the manifest declares.
        assertTrue(Host.context() instanceof MyApplication);
        Activity activity = launch();
        assertTrue(activity instanceof MainActivity);
        Host.idle(500);
        AlertDialog consent = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(consent.isShowing());
        screenshot(activity, consent, new File("target/start.png"));

        consent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle(100);
        // Yes stores "Y" under "agree" and then asks for permissions with PermissionActivity's
        // request code.
        assertEquals("Y", PreferenceManager.getDefaultSharedPreferences(activity).getString("agree", null));
        assertEquals(PermissionActivity.REQUEST_PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void consentNoClosesTheScreen() throws Exception {
        Activity activity = launch();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.idle(100);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutNetworkOkClosesTheScreen() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) Host.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both the active network info and the list of networks are emptied, so the app sees no
        // network whichever query it makes.
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(cm).clearAllNetworks();
        // Consent is already stored as "Y" here, so the latest dialog is the network one.
        PreferenceManager.getDefaultSharedPreferences(Host.context()).edit().putString("agree", "Y").commit();
        Activity activity = launch();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(Host.context().getString(R.string.popup_msg_network), Host.message(dialog));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle(100);
        assertTrue(activity.isFinishing());
    }

    /** Draws the screen and the dialog over it into a PNG. */
    static void screenshot(Activity activity, Dialog dialog, File file) throws Exception {
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the laid-out size of the decor view, which createBitmap rejects if
        // either side is zero.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (dialog != null) {
            View window = dialog.getWindow().getDecorView();
            // Shifts the canvas so the dialog is centred: for a 1080-wide screen and a 900-wide
            // dialog, it moves by 90.
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality value has no effect here, because PNG is lossless and ignores it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
