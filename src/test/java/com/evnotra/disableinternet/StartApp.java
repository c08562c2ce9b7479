package com.evnotra.disableinternet;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.evnotra.disableinternet.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start on the Robolectric phone, left out of the default test run
 * (mvn test -Dtest=StartApp): gives the phone a few installed apps, launches MainActivity as the
 * launcher does, prints the rows it shows and saves the screen to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /** Package, name and icon colour of each sample app; Settings is a system app. */
    static final Object[][] APPS = {
            {"com.example.calculator", "Calculator", Color.RED},
            {"com.example.calendar", "Calendar", Color.GREEN},
            {"com.example.mail", "Mail", Color.BLUE},
            {"com.android.settings", "Settings", Color.GRAY}};

    public static void installApps() {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        for (Object[] app : APPS) {
            PackageInfo info = new PackageInfo();
            info.packageName = (String) app[0];
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = info.packageName;
            info.applicationInfo.nonLocalizedLabel = (String) app[1];
            info.applicationInfo.flags = app[1].equals("Settings") ? ApplicationInfo.FLAG_SYSTEM : 0;
            pm.installPackage(info);
            pm.setApplicationIcon(info.packageName, new ColorDrawable((Integer) app[2]));
        }
    }

    /** Launches MainActivity with the intent that the launcher sends. */
    public static ActivityController<MainActivity> launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.evnotra.disableinternet");
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    /** Runs the main thread's queue while other threads (Glide, the search filter) finish. */
    public static void idle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** The rows that the screen shows, by app name. */
    public static Map<String, View> rows(MainActivity activity) {
        Map<String, View> rows = new LinkedHashMap<>();
        RecyclerView list = activity.findViewById(R.id.appList);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.put(((TextView) row.findViewById(R.id.rowAppName)).getText().toString(), row);
        }
        return rows;
    }

    public static CompoundButton rowSwitch(MainActivity activity, String name) {
        return rows(activity).get(name).findViewById(R.id.rowAppSwitch);
    }

    @Test
    public void start() throws Exception {
        installApps();
        MainActivity activity = launch().get();
        idle();

        for (String name : rows(activity).keySet()) {
            System.out.println(name + ": " + (rowSwitch(activity, name).isChecked() ? "on" : "off"));
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
