package com.evravex.spconnect3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import devicestubs.CalendarProviderStandIn;
import devicestubs.ContactsProviderStandIn;
import stubserver.SpStubServer;

/**
 * The start (not a test; left out of `mvn test`): the host's part of starting the app. The server
 * stand-in runs, the device providers are registered, the storage is mounted, and Robolectric
 * creates the launcher activity through the manifest's application class; the texts on the screen
 * are printed and a screenshot is saved to target/screen.png.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The server is stopped in finally, so a failing start frees its port.
        SpStubServer server = SpStubServer.start();
        try {
            Robolectric.setupContentProvider(CalendarProviderStandIn.class, "com.android.calendar");
            Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
            // the cloud sign-in's token service: this machine's stand-in
            android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
                    .edit().putString("STS_URL", "http://127.0.0.1:" + server.port() + "/extSTS.srf").commit();
            // the device's storage, mounted
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            // The broadcast tells receivers that storage is ready. The idle after it delivers the
            // broadcast before the activity starts.
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///sdcard")));
            shadowOf(Looper.getMainLooper()).idle();
            // The screen is read only after another idle, once the posted layout work has run.
            Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();

            View root = activity.getWindow().getDecorView();
            System.out.println("Screen texts:");
            printTexts(root);
            System.out.println("Site URL of the server stand-in (for \"Add site\"): " + server.siteUrl());

            // The bitmap takes the decor view's laid-out size. Native graphics mode makes draw()
            // produce real pixels.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The path is relative to the working directory, normally the project root under
            // Maven.
            File png = new File("target/screen.png");
            FileOutputStream out = new FileOutputStream(png);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("Screenshot: " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    private static void printTexts(View view) {
        // the pager's other pages are laid out beside the screen: only what is on it is printed
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            // An off-screen page is skipped together with all its children.
            return;
        }
        // Empty texts are not printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
