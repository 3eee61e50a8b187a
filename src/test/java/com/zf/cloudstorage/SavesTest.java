/*
 * Launches the game with a Google account on the shadowed AccountManager and takes the
 * CloudSaveManager that the JNI manager holds under SAVE_MANAGER. The migration-finished
 * preference decides whether saves begin on Saved Games or first move over from a ZFileStorage
 * save. The native delegate's callbacks are shadowed to log into engine, and resolveConflict
 * answers with whatever map resolution holds. Saves are TreeMaps with a "CATS"="key" entry plus
 * one value, serialized with ObjectOutputStream. A second GoogleApiClient writes snapshots the
 * game did not make, which creates the conflicts.
 */
package com.zf.cloudstorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.zf.BaseGameSurfaceView;
import com.zf.GameLauncher;
import com.zf.ZActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import app.config.AppInitializer;

/** The engine's saves under SAVE_MANAGER, on Saved Games, with the move from the file storage. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SavesTest.ShadowNativeDelegate.class)
public class SavesTest {
    static final List<String> engine = Collections.synchronizedList(new ArrayList<>());
    /**
     * The engine's answer to a conflict, set by a test before the refresh that meets the conflict.
     */
    static Map<String, Object> resolution;

    @Implements(ZNativeCloudStorageDelegate.class)
    public static class ShadowNativeDelegate {
        @Implementation
        protected void onRefreshed(int index, boolean success) {
            engine.add("refreshed " + index + " " + success);
        }

        @Implementation
        protected void cloudDataChanged() {
            engine.add("changed");
        }

        @Implementation
        protected Map<String, Object> resolveConflict(Iterator<Map.Entry<String, Object>> local, Iterator<Map.Entry<String, Object>> cloud) {
            // Both sides are logged as sorted maps, so the expected strings do not depend on
            // iteration order.
            engine.add("conflict local " + toMap(local) + " cloud " + toMap(cloud));
            return resolution;
        }
    }

    private final Context app = RuntimeEnvironment.getApplication();
    private ActivityController<ZActivity> game;
    private BaseGameSurfaceView view;
    private CloudSaveManager saves;

    @Before
    public void signedInPlayer() {
        engine.clear();
        // Adds an account of type "com.google", so the player counts as signed in before the game
        // starts.
        shadowOf(AccountManager.get(app)).addAccount(new Account("player@example.com", "com.google"));
    }

    @After
    public void stopGame() {
        GameLauncher.stop(game);
    }

    private void startGame(boolean movedToSavedGames) throws Exception {
        // commit() writes synchronously, so the flag is stored before the launch reads it.
        app.getSharedPreferences(AppInitializer.PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean("ZF_GOOGLE_CLOUD_STORAGE_MIGRATION_FINISHED_KEY", movedToSavedGames).commit();
        game = GameLauncher.launch(null);
        assertTrue(GameLauncher.idleUntil(() -> game.get().view != null));
        view = game.get().view;
        // The object under SAVE_MANAGER must be a CloudSaveManager, or the cast fails.
        saves = (CloudSaveManager) view.getJNIManager().get(BaseGameSurfaceView.SAVE_MANAGER);
    }

    /** Waits for the storage's queued work, then for its answers on the GL thread. */
    private void settle() throws InterruptedException {
        // The order matters: the queued storage work has to finish before its callbacks are
        // drained on the GL thread.
        saves.flush();
        GameLauncher.drainGlThread(view);
    }

    /** Runs the migration's 3-second polls until the engine is told that the cloud data changed. */
    private void migrate() throws InterruptedException {
        // Each round moves the main looper 1 s ahead, so a 3-second poll fires about every third
        // round; 30 rounds give about 10 polls. The 20 ms sleep lets background work run.
        for (int i = 0; i < 30 && !engine.contains("changed"); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(20);
            GameLauncher.drainGlThread(view);
        }
        assertTrue(engine.contains("changed"));
        settle();
    }

    private Map<String, Object> slot(int slot) {
        Iterator<Map.Entry<String, Object>> entries = saves.restore(slot);
        // restore gives null for an empty slot; that null is passed on instead of being turned
        // into an empty map.
        return entries != null ? toMap(entries) : null;
    }

    @Test
    public void backupAndRestoreBothSlots() throws Exception {
        startGame(true);
        assertTrue(saves.isAvailable());
        saves.refresh(0);
        settle();
        // refresh(0) loads slot 1 as well; it is still empty at this point.
        assertNull(slot(1));

        saves.backup(map("level", 3), 0);
        saves.backup(map("coins", 50), 1);
        // Both backups are pushed out before resetCloudData drops the local data, which is why
        // slot 0 reads null until the next refresh.
        saves.flush();
        saves.resetCloudData();
        assertNull(slot(0));
        saves.refresh(0);
        settle();
        assertEquals(map("level", 3), slot(0));
        assertEquals(map("coins", 50), slot(1));
        // Each refresh(0) reports once with success, and no "changed" comes without a migration.
        assertEquals(Arrays.asList("refreshed 0 true", "refreshed 0 true"), engine);
    }

    @Test
    public void fileSavesMoveToSavedGames() throws Exception {
        // The file storage is only used with external storage mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Writes slot 0 in the file storage that the migration reads from.
        ZFileStorage olderStorage = new ZFileStorage(null, null);
        olderStorage.backup(map("level", 7), 0);
        olderStorage.flush();

        startGame(false);
        // Saved Games are unavailable until the migration has run.
        assertFalse(saves.isAvailable());
        migrate();
        assertTrue(saves.isAvailable());
        saves.resetCloudData();
        saves.refresh(0);
        settle();
        assertEquals(map("level", 7), slot(0));
        assertTrue(ZCloudStorageMigrationProxy.isMigrationFinished(view.getPreferences()));
    }

    @Test
    public void fileSaveHoldingOtherClassesIsNotMoved() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[32], "AES"));
        // Writes the file storage's remote save through ZFileStorage.crypt, holding a map whose
        // value is a java.io.File; such a save must not be moved.
        try (OutputStream file = new FileOutputStream(new ZFileStorage(null, null).remoteSave())) {
            ZFileStorage.crypt(new ByteArrayInputStream(bytes(map("level", new File("level")))), file, cipher);
        }

        startGame(false);
        migrate();
        saves.resetCloudData();
        saves.refresh(0);
        settle();
        // The migration still reports "changed", but slot 0 stays empty.
        assertNull(slot(0));
    }

    @Test
    public void conflictIsResolvedByTheEngine() throws Exception {
        startGame(true);
        GoogleApiClient otherDevice = otherDevice();
        // Opened on the other device before the local backup, so committing it later conflicts
        // with that backup.
        Snapshot stale = Games.Snapshots.open(otherDevice, "0", true).await().getSnapshot();
        saves.backup(map("level", 4), 0);
        saves.flush();
        commit(otherDevice, stale, map("level", 5));

        resolution = map("level", 6);
        saves.refresh(0);
        settle();
        assertEquals(Arrays.asList("conflict local {CATS=key, level=5} cloud {CATS=key, level=4}", "refreshed 0 true"), engine);
        // The engine's answer becomes slot 0 and is written to Saved Games, where the other device
        // reads back the same bytes.
        assertEquals(resolution, slot(0));
        byte[] kept = Games.Snapshots.open(otherDevice, "0", true).await().getSnapshot().getSnapshotContents().readFully();
        assertTrue(Arrays.equals(bytes(resolution), kept));
    }

    @Test
    public void conflictDuringTheMoveKeepsTheCloudSave() throws Exception {
        GoogleApiClient otherDevice = otherDevice();
        Snapshot first = Games.Snapshots.open(otherDevice, "0", true).await().getSnapshot();
        // Two snapshots opened on slot 0 and both committed leave a conflict in the cloud before
        // the game starts; the move keeps the first commit, level 8, without asking the engine.
        Snapshot second = Games.Snapshots.open(otherDevice, "0", true).await().getSnapshot();
        commit(otherDevice, first, map("level", 8));
        commit(otherDevice, second, map("level", 9));

        startGame(false);
        migrate();
        assertEquals(8, slot(0).get("level"));
        assertTrue(engine.stream().noneMatch(call -> call.startsWith("conflict")));
    }

    private GoogleApiClient otherDevice() {
        GoogleApiClient client = new GoogleApiClient.Builder(app).build();
        client.connect();
        return client;
    }

    private static void commit(GoogleApiClient client, Snapshot snapshot, Map<String, Object> data) throws Exception {
        snapshot.getSnapshotContents().writeBytes(bytes(data));
        Games.Snapshots.commitAndClose(client, snapshot, SnapshotMetadataChange.EMPTY_CHANGE);
    }

    private static byte[] bytes(Map<String, Object> data) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Serialized the same way as the saves, so the byte comparison in the conflict test can
        // hold.
        new ObjectOutputStream(buffer).writeObject(data);
        return buffer.toByteArray();
    }

    static Map<String, Object> map(String key, Object value) {
        // A TreeMap gives sorted printing and plain equals; every test save carries "CATS"="key"
        // plus the one value.
        Map<String, Object> map = new TreeMap<>();
        map.put("CATS", "key");
        map.put(key, value);
        return map;
    }

    static Map<String, Object> toMap(Iterator<Map.Entry<String, Object>> entries) {
        Map<String, Object> map = new TreeMap<>();
        // A null iterator gives an empty map.
        if (entries != null)
            entries.forEachRemaining(entry -> map.put(entry.getKey(), entry.getValue()));
        return map;
    }
}
