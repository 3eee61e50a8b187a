/*
 * One-time state machine that moves save data from a source cloud storage to a target one. A
 * Handler polls resolveState every few seconds. The first step refreshes the target; if any slot
 * already holds data, the target is adopted without copying. Otherwise the source is refreshed,
 * its slots are buffered and then backed up into the target. Either path sets a preference flag
 * and attaches the app's delegate to the target. Until then, all ZCloudStorageInterface calls go
 * to a ZNullCloudStorage and isAvailable reports false.
 */
package com.zf.cloudstorage;

import android.opengl.GLSurfaceView;
import android.os.Handler;

import com.google.android.gms.common.api.GoogleApiClient;
import com.zf.AsyncPreferences;
import com.zf.socialgamingnetwork.ZGooglePlayServicesHelper;
import com.zf3.core.ZLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ZCloudStorageMigrationProxy implements ZCloudStorageDelegate, ZCloudStorageInterface {
	private static final String TAG = "ZCloudStorageMigrationProxy";
	private static final boolean DEBUG = false;
	
	/**
	 * USING_TARGET_STORAGE is the end state. resolveState has no case for it, so polling stops
	 * once it is reached.
	 */
	private static final int MIGRATION_USING_TARGET_STORAGE = 0;
	private static final int MIGRATION_FETCHING_TARGET_STORAGE_DATA = 1;
	private static final int MIGRATION_FETCHING_SOURCE_STORAGE_DATA = 2;
	private static final int MIGRATION_WRITING_SOURCE_DATA_TO_TARGET_STORAGE = 3;
	
	private ZCloudStorageDelegate targetDelegate;
	private ZCloudStorage sourceStorage;
	private ZCloudStorage targetStorage;
	private ZCloudStorage currentStorage;
	
	private final GoogleApiClient client;
	private GLSurfaceView view;
	private int migrationState = MIGRATION_FETCHING_TARGET_STORAGE_DATA;
	private static final String migrationFinishedKey = "ZF_GOOGLE_CLOUD_STORAGE_MIGRATION_FINISHED_KEY";
	private AsyncPreferences prefs;
	
	public static final int SLOT_PROGRESS = 0;
	public static final int SLOT_PURCHASES = 1;
	public static final int SLOTS = 2;
	
	/**
	 * Set when a storage refresh is issued and cleared in onRefreshed. While it is set,
	 * resolveState only reschedules itself.
	 */
	private boolean operationInProgress;
	/**
	 * Holds one entry per slot and stays null until handleSourceRefreshed reads that slot. It is
	 * synchronized because storage callbacks and handler polls touch it.
	 */
	private List<Map<String, Object>> dataForMigration;
	
	private final int handlerDelay;
	private final Runnable handlerCallback;
	private final Handler handler;

	/**
	 * Reads the flag that both completion paths write, handleTargetRefreshed and
	 * writeSourceDataToTargetStorage.
	 */
	public static boolean isMigrationFinished(AsyncPreferences prefs) {
		return prefs.getBoolean(migrationFinishedKey);
	}

	public ZCloudStorageMigrationProxy(ZCloudStorage sourceStorage, ZCloudStorage targetStorage, ZCloudStorageDelegate targetDelegate, AsyncPreferences prefs, ZGooglePlayServicesHelper playServiceHelper, GLSurfaceView view) {
		this.view = view;
		client = playServiceHelper.getApiClient();
		this.sourceStorage = sourceStorage;
		this.targetStorage = targetStorage;
		this.targetDelegate = targetDelegate;
		// Placeholder so refresh, backup, restore and the rest have a target before migration
		// ends.
		currentStorage = new ZNullCloudStorage();
		this.prefs = prefs;
		operationInProgress = false;
		dataForMigration = newCloudDataList();
		
		// Milliseconds, as used by Handler.postDelayed. Polls that wait for the API client use
		// five times this value, 15000 ms.
		handlerDelay = 3000;
		handlerCallback = new Runnable() {
			public void run() {
				resolveState();
			}
		};
		// The Handler binds to the constructing thread's Looper, and all polls run on that thread.
		handler = new Handler();
		
		// seems migration was not performed, so process it
		ZLog.d(TAG, "Seems migration did not performed yet. Starting ZCloudStorageMigrationProxy");
		
		// disable source and target storage deltas
		this.sourceStorage.setDelegate(new ZNullCloudStorageDelegate());
		// Both storages are muted before any refresh, so neither one notifies the app's delegate
		// mid-migration.
		this.targetStorage.setDelegate(new ZNullCloudStorageDelegate());

		// now migrate source storage data to target storage
		migrationState = MIGRATION_FETCHING_TARGET_STORAGE_DATA;
		// The first poll runs 3000 ms after construction, not at once.
		handler.postDelayed(handlerCallback, handlerDelay);
	}
	
	private void fetchDataFromTargetStorage() {
		ZLog.d(TAG, "Fetching data from target storage");
		operationInProgress = true;
		// The proxy becomes the delegate so the refresh result arrives in onRefreshed.
		targetStorage.setDelegate(this);
		targetStorage.refresh(SLOT_PROGRESS);
	}
	
	private void fetchDataFromSourceStorage() {
		ZLog.d(TAG, "Fetching data from source storage");
		operationInProgress = true;
		sourceStorage.setDelegate(this);
		sourceStorage.refresh(SLOT_PROGRESS);
	}
	
	private void writeSourceDataToTargetStorage() {
		ZLog.d(TAG, "Writing source data to target storage");
		
		// switch current storage to target storage and make it active
		currentStorage = targetStorage;
		// The app's delegate is attached only now, so it never sees the target in a half-migrated
		// state.
		currentStorage.setDelegate(targetDelegate);
		
		// set migration finished flag
		prefs.putBoolean(migrationFinishedKey, true, false);
		
		// apply source data to target storage
		ZLog.d(TAG, "Applying source data");
		// A slot left null, because the source gave no iterator for it, is not backed up, and the
		// target's content for that slot is kept.
		for (int i = 0; i < SLOTS; ++i) {
			Map<String, Object> data = dataForMigration.get(i);
			printMapDebug(data);
			if (data != null) currentStorage.backup(data, i);
		}
		ZLog.d(TAG, "Done");
		
		ZLog.d(TAG, "Migration completed, now using target storage");
		migrationState = MIGRATION_USING_TARGET_STORAGE;
		// The data-changed notice is queued on the GL thread, matching how the storages deliver
		// callbacks.
		view.queueEvent(new Runnable() {
			public void run() {
				currentStorage.getDelegate().cloudDataChanged();
			}
		});
	}
	
	/**
	 * Checks run in order. A pending operation waits 3000 ms, and a disconnected client waits
	 * 15000 ms. Each step reschedules right after starting, and the next poll then sees
	 * operationInProgress until the refresh answers. After the write step, the extra poll finds
	 * USING_TARGET_STORAGE, matches no case and posts nothing more.
	 */
	private void resolveState() {
		if (operationInProgress) {
			ZLog.d(TAG, stateToString(migrationState) + ": Operation is in progress");
			handler.postDelayed(handlerCallback, handlerDelay);
			return;
		}
		if (!client.isConnected()) {
			ZLog.d(TAG, stateToString(migrationState) + ": Google api client is not connected");
			handler.postDelayed(handlerCallback, handlerDelay * 5);
			return;
		}
		switch (migrationState) {
		case MIGRATION_FETCHING_TARGET_STORAGE_DATA:
			fetchDataFromTargetStorage();
			handler.postDelayed(handlerCallback, handlerDelay);
			break;
		case MIGRATION_FETCHING_SOURCE_STORAGE_DATA:
			fetchDataFromSourceStorage();
			handler.postDelayed(handlerCallback, handlerDelay);
			break;
		case MIGRATION_WRITING_SOURCE_DATA_TO_TARGET_STORAGE:
			writeSourceDataToTargetStorage();
			handler.postDelayed(handlerCallback, handlerDelay);
			break;
		}
	}
	
	private static void printMapDebug(Map<String, Object> map) {
		if (!DEBUG) return;
		
		if (map == null) {
			ZLog.d(TAG, "null");
			return;
		}
		for (String key : map.keySet()) {
			Object value = map.get(key);
			if (value == null) continue;
			ZLog.d(TAG, key + " - " + value.toString());
		}
	}
	
	/**
	 * Pre-filled with nulls so get(i) and set(i) are valid for every slot index from the start.
	 */
	private static List<Map<String, Object>> newCloudDataList() {
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>(SLOTS);
		for (int i = 0; i < SLOTS; ++i) result.add(null);
		return Collections.synchronizedList(result);
	}

	/**
	 * The target counts as empty only if every slot reads null or an empty map. One non-empty slot
	 * is enough to skip the copy.
	 */
	private void handleTargetRefreshed() {
		// check all slots for data
		boolean targetStorageEmpty = true;
		for (int i = 0; i < SLOTS; ++i) {
			Map<String, Object> data = targetStorage.readFromSlot(i);
			ZLog.d(TAG, stateToString(migrationState) + ": map for slot " + Integer.toString(i));
			printMapDebug(data);
			if (data != null && !data.isEmpty()) {
				targetStorageEmpty = false;
				break;
			}
		}
		if (targetStorageEmpty) {
			ZLog.d(TAG, stateToString(migrationState) + ": data in all slots is empty, do migration");

			// switch to restore data from source storage
			
			// disable target storage deltas
			targetStorage.setDelegate(new ZNullCloudStorageDelegate());
			
			// need to switch on restoring from source storage
			migrationState = MIGRATION_FETCHING_SOURCE_STORAGE_DATA;
		} else {
			ZLog.d(TAG, stateToString(migrationState) + ": there's some data in the target storage, so do not migration, just use target storage");
			
			// switch to using target storage
			currentStorage = targetStorage;
			currentStorage.setDelegate(targetDelegate);
		
			prefs.putBoolean(migrationFinishedKey, true, false);
	
			migrationState = MIGRATION_USING_TARGET_STORAGE;
			view.queueEvent(new Runnable() {
				public void run() {
					currentStorage.getDelegate().cloudDataChanged();
				}
			});
		}
		ZLog.d(TAG, "Done, using target storage");
	}

	/**
	 * A null iterator leaves that slot's buffer entry null, so writeSourceDataToTargetStorage
	 * skips it. Entries are copied into a TreeMap, which orders them by key.
	 */
	private void handleSourceRefreshed() {
		// fetch data from all slots
		for (int i = 0; i < SLOTS; ++i) {
			Iterator<Map.Entry<String, Object>> data = sourceStorage.restore(i);
			ZLog.d(TAG, stateToString(migrationState) + ": restoring source data from slot " + Integer.toString(i));
			if (data != null) {
				Map<String, Object> sortedData = new TreeMap<String, Object>();
				while (data.hasNext()) {
					Map.Entry<String, Object> entry = data.next();
					sortedData.put(entry.getKey(), entry.getValue());
				}
				printMapDebug(sortedData);
				dataForMigration.set(i, sortedData);
			} else {
				ZLog.d(TAG, stateToString(migrationState) + ": data is null in slot, skipping" + Integer.toString(i));
			}
		}
		
		// disable source storage deltas
		sourceStorage.setDelegate(new ZNullCloudStorageDelegate());
		
		// need to switch on writing data to target storage
		migrationState = MIGRATION_WRITING_SOURCE_DATA_TO_TARGET_STORAGE;
	}

	@Override
	public void onRefreshed(int index, boolean success) {
		ZLog.d(TAG, stateToString(migrationState) + ": data refreshed with success = " + Boolean.toString(success));
		
		// A poll is posted on every callback, successful or not. On failure the state is
		// unchanged, so that poll retries the same step.
		handler.postDelayed(handlerCallback, handlerDelay);
		if (!success) {
			operationInProgress = false;
			return;
		}
		
		// restoring data from target storage state
		if (migrationState == MIGRATION_FETCHING_TARGET_STORAGE_DATA) handleTargetRefreshed();
		// restoring data from source storage state
		else if (migrationState == MIGRATION_FETCHING_SOURCE_STORAGE_DATA) handleSourceRefreshed();
		// the operation ends once the state has moved on, so a poll in between starts none again
		operationInProgress = false;
	}

	@Override public void cloudDataChanged() {}
	@Override public void setup() {}
	
	@Override
	public Map<String, Object> resolveConflict(
			Iterator<Map.Entry<String, Object>> local,
			Iterator<Map.Entry<String, Object>> cloud) {
		// just ignore variants while not using cloud storage: null keeps the cloud data
		return null;
	}
	
	@Override
	public String getMetaData() {
		return currentStorage.getMetaData();
	}
	
	@Override
	public boolean isAvailable() {
		// Stays false during migration even when the target itself is available.
		return migrationState == MIGRATION_USING_TARGET_STORAGE && currentStorage.isAvailable();
	}

	@Override
	public void resetCloudData() {
		currentStorage.resetCloudData();
	}

	@Override
	public void refresh(int slot) {
		currentStorage.refresh(slot);
	}

	@Override
	public void backup(Map<String, Object> data, int slot) {
		currentStorage.backup(data, slot);
	}

	@Override
	public Iterator<Map.Entry<String, Object>> restore(int slot) {
		return currentStorage.restore(slot);
	}

	@Override
	public void flush() {
		currentStorage.flush();
	}
	
	/**
	 * Used only to build log messages.
	 */
	private String stateToString(int state) {
		switch (state) {
		case MIGRATION_FETCHING_TARGET_STORAGE_DATA:
			return "MIGRATION_FETCHING_TARGET_STORAGE_DATA";
		case MIGRATION_FETCHING_SOURCE_STORAGE_DATA:
			return "MIGRATION_FETCHING_SOURCE_STORAGE_DATA";
		case MIGRATION_WRITING_SOURCE_DATA_TO_TARGET_STORAGE:
			return "MIGRATION_WRITING_SOURCE_DATA_TO_TARGET_STORAGE";
		case MIGRATION_USING_TARGET_STORAGE:
			return "MIGRATION_USING_TARGET_STORAGE";
		}
		return "MIGRATION_UNKNOWN_STATE";
	}
}
