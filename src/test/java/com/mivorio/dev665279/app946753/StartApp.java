/*
 * Starts the app the way a launcher tap would, but inside Robolectric, and leaves a text dump and
 * a screenshot of the first screen. It first prepares what the screen may reach: an AudioService
 * that answers bindService, and media durations for every track URL. It then builds the launcher
 * activity. For about three seconds it feeds each started-service intent to one instance per
 * service class, kept in the shared services map, and runs the main looper. Finally it prints
 * every non-empty TextView text and draws the window's decor view into a PNG.
 */
package com.mivorio.dev665279.app946753;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The app's start: opens the manifest's launcher, prints the texts on screen and writes target/screenshot.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The launcher component comes from the manifest's MAIN/LAUNCHER entry of this package.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher;
        try {
            // A ClassNotFoundException means the named activity class is not on the test
            // classpath; the test then returns and passes instead of failing.
            launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            System.out.println("No launcher yet: " + launch.getComponent().getClassName() + " is not built");
            return;
        }
        // The host's part: the AudioService a screen binds to, the media it plays, and the services the app starts
        Map<String, Service> services = new HashMap<String, Service>();
        // One AudioService instance serves both paths: its onBind result is what any bindService
        // to AudioService receives, and because it sits in the map, a later startService for
        // AudioService reaches this same object.
        AudioService audioService = Robolectric.buildService(AudioService.class).create().get();
        services.put(AudioService.class.getName(), audioService);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, AudioService.class), audioService.onBind(new Intent()));
        // ShadowMediaPlayer rejects a data source it has no info for, so every track URL of the
        // three station arrays is registered with a 600000 ms (ten minute) duration and no
        // preparation delay.
        for (int id : new int[] {R.array.Radio255334_track_files, R.array.Radio255335_track_files, R.array.Radio255336_track_files}) {
            for (String url : context.getResources().getStringArray(id)) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(600000, 0));
            }
        }
        // setup() drives the activity through create, start, post-create, resume and visible, so
        // its layout exists before the loop.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Thirty rounds of a 100 ms sleep give about three seconds of real time. In each round,
        // queued service starts are handled first, then the main looper runs what was posted.
        for (int round = 0; round < 30; round++) {
            Intent started;
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                String name = started.getComponent().getClassName();
                // A service class is created only on its first start intent; repeated starts call
                // onStartCommand on the same instance, with the round number as startId.
                if (!services.containsKey(name)) {
                    services.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name), started).create().get());
                }
                services.get(name).onStartCommand(started, 0, round);
            }
            // The sleep lets work on other threads advance in real time before the looper runs
            // what they posted back to the main thread.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View decor = activity.getWindow().getDecorView();
        System.out.println("Started " + launcher.getSimpleName());
        printTexts(decor);
        // The bitmap takes the decor view's laid-out size; at the configured 360x640 dp and xhdpi
        // (2x) that is about 720x1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must already exist
        // there or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Walks the view tree depth-first in child order, so texts print top to bottom as the layout
     * nests them; buttons and edit fields are TextViews and print too.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
