/*
 * Tests the engine's calls that leave the game, made through the ZActivities object the game view
 * registers under "activities": opening URLs, mail, shares and other apps, plus orientation,
 * vibration and exit. Apps are faked with ShadowPackageManager so the test controls what resolves,
 * and each call's effect is read back as the next activity the game started.
 */
package com.zf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Vibrator;

import com.zf3.network.WebViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

/** What the engine opens outside the game, and the device controls it asks for. */
@RunWith(RobolectricTestRunner.class)
public class LeaveGameTest {
    private ActivityController<ZActivity> game;
    private ZActivity activity;
    private ZActivities activities;
    private ShadowPackageManager packages;

    @Before
    public void startGame() throws Exception {
        game = GameLauncher.launch(null);
        activity = game.get();
        assertTrue(GameLauncher.idleUntil(() -> activity.view != null));
        // The engine reaches these calls through the view's JNI manager under this key.
        activities = (ZActivities) activity.view.getJNIManager().get("activities");
        packages = shadowOf(activity.getPackageManager());
        // Drops whatever launching started, so the next started activity is the one the test
        // caused.
        shadowOf(activity).clearNextStartedActivities();
    }

    @After
    public void stopGame() {
        GameLauncher.stop(game);
    }

    /** Installs an app whose one activity takes the intents the filter matches. */
    private void install(String pkg, int versionCode, IntentFilter filter) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        // Installing the package info makes its versionCode readable through getPackageVersion.
        packages.installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        packages.addActivityIfNotPresent(main);
        // Implicit intents resolve only to activities whose filter has CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(main, filter);
    }

    private static IntentFilter view(String scheme) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme(scheme);
        return filter;
    }

    private Intent opened(String url) {
        // openUrl must report success; the url is the assert message if it does not.
        assertTrue(url, activities.openUrl(url));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void opensLinksMailAndSharesOutsideTheGame() throws Exception {
        install("com.android.browser", 1, view("https"));
        assertEquals("https://www.facebook.com/zaldelix", opened("https://www.facebook.com/zaldelix").getDataString());
        assertEquals("https://www.twitter.com/zaldelix", opened("twitter.com/zaldelix").getDataString());
        install("com.facebook.katana", 3002850, view("fb"));
        assertEquals(3002850, activities.getPackageVersion("com.facebook.katana"));
        assertEquals("fb://facewebmodal/f?href=https://www.facebook.com/zaldelix",
                opened("https://www.facebook.com/zaldelix").getDataString());
        // Other links still go to the browser unchanged.
        assertEquals("https://example.com/news", opened("https://example.com/news").getDataString());
        // No app takes market links here, so openUrl returns false.
        assertFalse(activities.openUrl("market://details?id=com.zaldelix.cats"));

        activities.openMailComposer("support@zaldelix.com", "Help");
        // The mail intent arrives wrapped in a chooser, inside EXTRA_INTENT.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getScheme());
        assertEquals("support@zaldelix.com", mail.getData().getSchemeSpecificPart());
        assertEquals("Help", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        File shot = new File(activity.getFilesDir(), "shots/score.jpg");
        shot.getParentFile().mkdirs();
        // A tiny file is enough; the share needs only its path and .jpg extension.
        try (FileOutputStream out = new FileOutputStream(shot)) {
            out.write(new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        }
        activities.share("Share", "My score", "Beat this!", shot.getPath());
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", share.getType());
        assertEquals("Beat this!", share.getStringExtra(Intent.EXTRA_TEXT));
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file under filesDir is exposed through the app's provider as a content URI, with
        // read permission granted to the receiver.
        assertEquals("content://com.zaldelix.cats.provider/files/shots/score.jpg", image.toString());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void intentUrlCarriesItsParameters() {
        install("com.zaldelix.store", 1, new IntentFilter("com.zaldelix.store.OFFER"));
        Intent offer = opened("intent://com.zaldelix.store.OFFER?offer=42&from=menu&flag");
        assertEquals("com.zaldelix.store.OFFER", offer.getAction());
        assertEquals("42", offer.getStringExtra("offer"));
        assertEquals("menu", offer.getStringExtra("from"));
        assertEquals(2, offer.getExtras().size());
    }

    @Test
    public void launchesOtherAppsAndControlsTheDevice() {
        // Not installed yet, so there is nothing to launch.
        assertFalse(activities.launchApp("com.zaldelix.store"));
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        install("com.zaldelix.store", 7, launcher);
        assertTrue(activities.launchApp("com.zaldelix.store"));
        assertEquals("com.zaldelix.store.Main", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(7, activities.getPackageVersion("com.zaldelix.store"));
        // An unknown package gives -1.
        assertEquals(-1, activities.getPackageVersion("com.zaldelix.absent"));

        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = "com.zaldelix.store";
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        assertTrue(activities.isRunning("com.zaldelix.store"));
        // Process names match in full; a prefix of one does not.
        assertFalse(activities.isRunning("com.zaldelix"));

        activities.start(WebViewActivity.class);
        assertEquals(WebViewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activities.setOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());

        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // enableVibrator starts vibration and disableVibrator stops it.
        activities.enableVibrator();
        assertTrue(shadowOf(vibrator).isVibrating());
        activities.disableVibrator();
        assertFalse(shadowOf(vibrator).isVibrating());

        activities.exit();
        // exit() finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
