/*
 * Checks that AndroidFileSystem takes its files and cache directories, asset manager, file checks
 * and asset checks from the Application registered in the ServiceLocator, and that every one of
 * them returns false or null when no application is registered.
 */
package com.zf3.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import services.ServiceLocator;

@RunWith(RobolectricTestRunner.class)
public class AndroidFileSystemTest {
    private final AndroidFileSystem fs = new AndroidFileSystem();

    @Before
    public void setUp() {
        // Releasing the locator and clearing the application before each test gives
        // withoutContextGivesNothing a locator with no context, even if another test registered
        // one.
        ServiceLocator.getInstance().release();
        ServiceLocator.getInstance().setApplication(null);
    }

    @Test
    public void answersFromTheRegisteredContext() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceLocator.getInstance().setApplication(app);

        assertEquals(app.getFilesDir().getAbsolutePath(), fs.filesDirectory());
        assertEquals(app.getCacheDir().getAbsolutePath(), fs.cachesDirectory());
        assertSame(app.getAssets(), fs.assetManager());

        // The file is created only after the first check, so the same path is seen first as absent
        // and then as present.
        File file = new File(fs.filesDirectory(), "save.bin");
        assertFalse(fs.fileExists(file.getPath()));
        assertTrue(file.createNewFile());
        assertTrue(fs.fileExists(file.getPath()));

        assertTrue(fs.assetExists("images/android-logo-mask.png"));
        assertFalse(fs.assetExists("no/such/asset.dat"));
    }

    @Test
    public void withoutContextGivesNothing() {
        assertFalse(fs.assetExists("anything"));
        assertNull(fs.assetManager());
        assertNull(fs.filesDirectory());
        assertNull(fs.cachesDirectory());
    }
}
