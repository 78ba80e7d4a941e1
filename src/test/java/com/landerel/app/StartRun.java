package com.landerel.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.telledex.mediacenter.MCApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

/**
 * Starts an app the way Android does: the Application (created before this runs), then the
 * launcher activity and the screens it leads to. Prints what came up and writes each screen to
 * target/start-<app>-<n>-<activity>.png. Not part of the suite (README, "Starting the apps"):
 * mvn -o -B test -Dtest=StartRun#tvApp (or #mediaCenter)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRun {

    @Test
    public void tvApp() throws Exception {
        run("tv");
    }

    @Test
    @Config(application = MCApplication.class)
    public void mediaCenter() throws Exception {
        run("mc");
    }

    private void run(String name) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication sa = shadowOf(app);
        System.out.println("[start] application: " + app.getClass().getName());
        List<Intent> started = sa.getAllStartedServices();
        for (Intent i : started) {
            System.out.println("[start] service started: " + i.getComponent().getClassName());
        }
        if (started.isEmpty()) {
            System.out.println("[start] services started: none");
        }
        for (ShadowApplication.Wrapper w : sa.getRegisteredReceivers()) {
            System.out.println("[start] receiver: " + w.getBroadcastReceiver().getClass().getName());
        }
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(launch, 0);
        Intent next = launch.setClassName(app, launchers.get(0).activityInfo.name);
        for (int n = 1; next != null && n <= 3; n++) {
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class);
            System.out.println("[start] screen " + n + ": " + cls.getName());
            Activity a = Robolectric.buildActivity(cls, next).setup().get();
            // The screens wait on loader threads and timers: let them run for a few seconds.
            for (int t = 0; t < 50 && shadowOf(a).peekNextStartedActivity() == null; t++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            writePng(a.getWindow().getDecorView(),
                    new File("target", "start-" + name + "-" + n + "-" + cls.getSimpleName() + ".png"));
            next = shadowOf(a).getNextStartedActivity();
            if (next == null) {
                System.out.println("[start] screen " + n + " stays");
            }
        }
    }

    private static void writePng(View v, File f) throws Exception {
        v.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1280, 720);
        Bitmap b = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[start] wrote " + f.getPath());
    }
}
