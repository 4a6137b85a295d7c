/*
 * Starts the app the way a device would, from the launcher activity the manifest names, and can
 * sign in with the username and password system properties. It then prints the texts visible on
 * the current screen and saves a picture of it. Without a username property only the first screen
 * is shown; with one, the launcher and then the hub are shown in turn.
 */
package com.syrevan.PointFit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start (README): launches the manifest's launcher activity, prints the texts on screen and
 * writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        System.out.println("== backend stand-in: " + App.backend().url);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launch intent is passed to the builder so the activity starts with the same intent a
        // home screen would send.
        Activity screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // The password property defaults to empty when only a username is given.
        if (System.getProperty("username") != null) {
            show(screen);
            screen.findViewById(R.id.buttonLogin).performClick();
            screen = App.next(screen, VirtualGymLoginActivity.class);
            ((EditText) screen.findViewById(R.id.editTextUsername)).setText(System.getProperty("username"));
            ((EditText) screen.findViewById(R.id.editTextPassword)).setText(System.getProperty("password", ""));
            screen.findViewById(R.id.bt_connect).performClick();
            screen = App.next(screen, MainActivity.class);
        }
        // Each call writes the same file, so after a sign-in the hub's picture replaces the
        // launcher's.
        show(screen);
    }

    static void show(Activity screen) throws Exception {
        System.out.println("== " + screen.getClass().getSimpleName() + ": " + screen.getTitle());
        View decor = screen.getWindow().getDecorView();
        printTexts(decor);
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== picture: target/start.png");
    }

    private static void printTexts(View view) {
        // Returning before the recursion skips a hidden view's whole subtree, not just the view
        // itself.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field is shown by its hint in brackets; with no hint either this becomes
            // [null] and the line is dropped.
            String shown = text.getText().length() > 0 ? text.getText().toString() : "[" + text.getHint() + "]";
            if (!shown.equals("[null]")) System.out.println("  " + shown);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
