/*
 * Launches the manifest's launcher activity under Robolectric with native graphics. It prints the
 * text of every visible, non-empty TextView on the screen and renders the decor view to a PNG. If
 * invoking the launcher's okClicked handler, or the launcher's own setup, starts another activity,
 * that activity is built and recorded the same way as step 2. start drives the flow, show captures
 * one screen numbered by its step, and print walks the view tree.
 */
package com.lanrevo.vorsorgemedizin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: `mvn -q test -Pstart` launches the manifest's launcher screen under Robolectric, follows
 * the screens it opens, prints the texts each shows and saves a PNG of each under target/.
 * Surefire's default patterns skip this class in `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage returns null when the manifest declares no launcher activity,
        // and the next line then throws a NullPointerException.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<?> cls = Class.forName(intent.getComponent().getClassName());
        // setup() runs the lifecycle through resume, so the window's views exist. asSubclass
        // throws ClassCastException if the launcher class is not an Activity.
        Activity activity = Robolectric.buildActivity(cls.asSubclass(Activity.class), intent).setup().get();
        // Runs tasks posted to the main looper during startup, so the capture shows their effect.
        ShadowLooper.idleMainLooper();
        show(activity, 1);
        // The launcher's own button leads on (the splash's OK button, when the splash is shown).
        try {
            // The handler is called by reflection with a null View. An exception thrown inside it
            // arrives as an InvocationTargetException and fails the run.
            activity.getClass().getMethod("okClicked", View.class).invoke(activity, (View) null);
        } catch (NoSuchMethodException e) {
            // Not the splash screen: nothing to press.
        }
        // Robolectric records started activities instead of launching them. This also picks up one
        // started during setup, and is null when nothing was started.
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        if (next != null) {
            Activity home = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            ShadowLooper.idleMainLooper();
            show(home, 2);
        }
    }

    private static void show(Activity activity, int n) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + " (" + activity.getTitle() + ")");
        print(root);
        // Falls back to 480x800 when the decor view has no laid-out size, because createBitmap
        // rejects a zero width or height.
        int w = root.getWidth() > 0 ? root.getWidth() : 480;
        int h = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // For example, step 1 on SplashScreenActivity gives
        // target/start-1-SplashScreenActivity.png, relative to the working directory.
        File png = new File("target", "start-" + n + "-" + activity.getClass().getSimpleName() + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   picture: " + png.getAbsolutePath());
    }

    /**
     * Pre-order, depth-first walk. A view that is not VISIBLE is skipped together with its whole
     * subtree.
     */
    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            // Views without an id (NO_ID is -1) print "-". Otherwise the bare entry name is
            // printed, without the package or type.
            String id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "-";
            System.out.println("   [" + id + "] " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                print(g.getChildAt(i));
            }
        }
    }
}
