package com.zf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import services.ServiceLocator;

@RunWith(RobolectricTestRunner.class)
public class ZResourceLoaderTest {
    private Activity activity;
    private ZResourceLoader loader;
    /**
     * The fixed bytes every save writes and every load is compared against.
     */
    private final byte[] data = "level 12, 3 stars".getBytes();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).create().get(); // not started: no ANR watchdog
        ServiceLocator.getInstance().setActivity(activity);
        loader = new ZResourceLoader();
    }

    @After
    public void tearDown() {
        // Releasing the locator keeps one test's activity out of the next test.
        ServiceLocator.getInstance().release();
    }

    @Test
    public void savesLoadsListsAndRemovesInternalFiles() {
        assertEquals(activity.getFilesDir().getAbsolutePath(), loader.getInternalStoragePath());
        assertEquals(activity.getCacheDir().getAbsolutePath(), loader.getCachePath());
        assertTrue(loader.getFreeSpace() > 0);

        loader.saveData(data, "internal://saves/slot1.bin");
        loader.saveData(data, "internal://saves/slot2.txt");
        assertTrue(loader.isFileExists("internal://saves/slot1.bin"));
        assertArrayEquals(data, loader.loadData("internal://saves/slot1.bin"));
        // getFiles filters names by prefix "slot" and suffix ".bin": of slot1.bin and slot2.txt,
        // only slot1.bin matches, returned as a bare name, not a path.
        assertArrayEquals(new String[] {"slot1.bin"}, loader.getFiles("internal://saves", "slot", ".bin"));

        loader.remove("internal://saves/slot1.bin");
        assertFalse(loader.isFileExists("internal://saves/slot1.bin"));
        // With no match left, getFiles returns null rather than an empty array.
        assertNull(loader.getFiles("internal://saves", "slot", ".bin"));

        // The folder still holds slot2.txt, so removeFolder must delete a folder together with its
        // contents.
        loader.removeFolder("internal://saves");
        assertFalse(new File(activity.getFilesDir(), "saves").exists());
        // createFolder must make the intermediate folder "a" along with "b".
        loader.createFolder("internal://a/b");
        assertTrue(new File(activity.getFilesDir(), "a/b").isDirectory());
    }

    @Test
    public void topLevelExternalAbsoluteAndAssetPaths() {
        // A file directly under the internal root, with no subfolder.
        loader.saveData(data, "internal://profile.bin");
        assertArrayEquals(data, loader.loadData("internal://profile.bin"));
        loader.saveData(data, "external://cache/x.bin");
        assertTrue(loader.isFileExists("external://cache/x.bin"));
        assertArrayEquals(data, loader.loadData("external://cache/x.bin"));

        // A path with no scheme is used as it stands; here it points into the cache dir.
        String absolute = loader.getCachePath() + "/abs.bin";
        loader.saveData(data, absolute);
        assertArrayEquals(data, loader.loadData(absolute));
        loader.remove(absolute);
        assertFalse(loader.isFileExists(absolute));

        // Read from the APK's assets; the test asks only that it is non-empty.
        byte[] asset = loader.loadData("assets://images/android-logo-mask.png");
        assertTrue(asset != null && asset.length > 0);
    }

    @Test
    public void missingFilesAndAssetsLoadAsNull() {
        assertNull(loader.loadData("internal://none.bin"));
        assertNull(loader.loadData("external://none.bin"));
        assertNull(loader.loadData(loader.getCachePath() + "/none.bin"));
        assertNull(loader.loadData("assets://no/such/asset.dat"));
        assertFalse(loader.isFileExists("internal://none.bin"));
    }
}
