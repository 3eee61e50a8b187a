/*
 * Keeps an in-memory copy of the save slots. Each slot is a Java-serialized map stored in a Google
 * Play Games snapshot whose unique name is the slot's decimal index. refresh loads snapshot
 * metadata on the executor `exe` and opens each slot through openSnapshot. It then deserializes
 * the bytes and hands the fresh list to the GL thread, which swaps it into cloudData and notifies
 * the delegate. writeToSlot opens, overwrites and commits a snapshot, then caches the map, while
 * readFromSlot answers only from that cache. openSnapshot blocks on await and merges conflicts
 * through SynchronousConflictResolver, which waits for the GL thread, so it cannot be called on
 * the GL thread itself.
 */
package com.zf.cloudstorage;

import android.opengl.GLSurfaceView;
import android.os.ConditionVariable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.data.AbstractDataBuffer;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.zf.socialgamingnetwork.ZGooglePlayServicesHelper;
import com.zf3.core.ZLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/*
 * Cloud storage backed by Google Play Games Saved Games snapshots.
 * Each slot is stored as a snapshot named by its slot index.
 */

public class ZGoogleSavedGamesCloudStorage extends ZCloudStorage
{
	private final static String TAG = "ZGoogleSavedGamesCloudStorage";
	private final static boolean DEBUG = false;

	private final GoogleApiClient client;
	/**
	 * One entry per slot, SLOTS entries in all, where null means no data is known for that slot.
	 * It is synchronized because the GL thread replaces entries while other threads may read or
	 * write them.
	 */
	private final List<Map<String, Object>> cloudData = newCloudDataList();

	/**
	 * Fills the list with exactly SLOTS nulls, so that set(slot, …) works for every valid index. A
	 * capacity alone would leave the size at zero, and set would throw.
	 */
	private static List<Map<String, Object>> newCloudDataList()
	{
		final List<Map<String, Object>> result = new ArrayList<Map<String, Object>>(ZCloudStorageMigrationProxy.SLOTS);
		for (int i = 0; i < ZCloudStorageMigrationProxy.SLOTS; ++i)
		{
			result.add(null);
		}
		return Collections.synchronizedList(result);
	}

	/**
	 * Reverses mapToByteArray. It returns null for an empty array or when reading or the cast to
	 * Map fails; such a failure is only printed, not thrown.
	 */
	private static Map<String, Object> byteArrayToMap(final byte[] bytes)
	{
		Map<String, Object> result = null;
		// Serialization throws exception when byte array is empty.
		if (bytes.length == 0)
		{
			return result;
		}
		try
		{
			final ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes));
			result = (Map<String, Object>) ois.readObject();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Serializes the whole map as one object. It returns null when serialization throws, for
	 * example when a value is not Serializable.
	 */
	private static byte[] mapToByteArray(final Map<String, Object> map)
	{
		byte[] result = null;
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try
		{
			final ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(map);
			result = baos.toByteArray();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Returns at once unless DEBUG is true. Otherwise it logs the prefix and every entry whose
	 * value is not null.
	 */
	private static void printMapDebug(final String prefix, final Map<String, Object> map)
	{
		if (!DEBUG)
		{
			return;
		}

		ZLog.d(TAG, prefix);
		if (map == null)
		{
			return;
		}

		ZLog.d(TAG, "map size = " + map.size());
		Iterator<String> keysIterator = map.keySet().iterator();
		while (keysIterator.hasNext())
		{
			final String key = keysIterator.next();
			final Object value = map.get(key);
			if (value == null)
			{
				continue;
			}

			ZLog.d(TAG, key + " - " + value.toString());
		}
	}

	/**
	 * A null map yields a null iterator, so delegate.resolveConflict receives null for a side that
	 * could not be deserialized.
	 */
	private static Iterator<Map.Entry<String, Object>> mapToIterator(final Map<String, Object> map)
	{
		if (map != null)
		{
			return map.entrySet().iterator();
		}

		return null;
	}

	/**
	 * The client is taken from the helper once. isAvailable reflects its connection state on every
	 * call.
	 */
	public ZGoogleSavedGamesCloudStorage(ZGooglePlayServicesHelper helper, final GLSurfaceView view, final ZCloudStorageDelegate delegate)
	{
		super(view, delegate);
		client = helper.getApiClient();
	}

	@Override
	protected boolean writeToSlot(final int slot, final Map<String, Object> map)
	{
		ZLog.i(TAG, "writeToSlot " + slot);
		try
		{
			// cloudData.size() stays at SLOTS, because resetCloudData refills the list to that
			// size.
			if (slot < 0 || slot >= cloudData.size())
			{
				ZLog.d(TAG, "Invalid slot : " + slot);
				return false;
			}
			// Blocks until the snapshot is open. Any conflict is resolved first, and because open
			// is called with create set to true, a missing slot is created.
			final Snapshot curSnapshot = openSnapshot(slot, 0);

			if (curSnapshot == null)
			{
				ZLog.i(TAG, "writeToSlot, can't open snapshot");
				return false;
			}

			printMapDebug("Writing map to slot(" + slot + "): ", map);
			final byte[] bytes = mapToByteArray(map);
			curSnapshot.getSnapshotContents().writeBytes(bytes);

			// The commit is asynchronous and its callback only logs. True is therefore returned
			// before the commit finishes, and the commit's outcome does not affect the result.
			Games.Snapshots.commitAndClose(client, curSnapshot, SnapshotMetadataChange.EMPTY_CHANGE)
					.setResultCallback(new ResultCallback<Snapshots.CommitSnapshotResult>()
					{
						@Override
						public void onResult(Snapshots.CommitSnapshotResult result)
						{
							ZLog.i(TAG, "Commit result: " + result.getStatus());
						}
					});

			// The cache is updated as soon as the commit is requested, so readFromSlot returns the
			// new map at once.
			cloudData.set(slot, map);
		}
		catch (final Exception e)
		{
			e.printStackTrace();
			return false;
		}

		return true;
	}

	@Override
	protected Map<String, Object> readFromSlot(final int slot)
	{
		// Returns null for an out-of-range slot, and also for a slot not yet loaded by refresh or
		// written.
		if (slot < 0 || slot >= cloudData.size())
		{
			return null;
		}
		return cloudData.get(slot);
	}

	@Override
	public boolean isAvailable()
	{
		try
		{
			return client.isConnected();
		}
		catch (Exception e)
		{
			ZLog.e(TAG, "", e);
			return false;
		}
	}

	@Override
	public void refresh(final int index)
	{
		ZLog.i(TAG, "refresh " + index);

		exe.execute(new Runnable()
		{
			@Override
			public void run()
			{
				AbstractDataBuffer<SnapshotMetadata> metadataBuffer = null;
				try
				{
					ZLog.i(TAG, "Loading snapsot...");

					// await blocks the executor thread. forceReload=false lets the client answer
					// from its cached metadata.
					final Snapshots.LoadSnapshotsResult loadSnapshotResult =
							Games.Snapshots.load(client, /* forceReload = */false).await();

					metadataBuffer = loadSnapshotResult.getSnapshots();
					ZLog.i(TAG, "Shapshots metadata loaded, status = " + loadSnapshotResult.getStatus() + ", count = " + metadataBuffer.getCount());
					// Results are collected in a separate list and swapped in later on the GL
					// thread, so readers never see a half-built list.
					final List<Map<String, Object>> freshData = newCloudDataList();
					// Stays true unless a slot listed in the metadata cannot be opened. A slot
					// with no snapshot at all stays null and still counts as success.
					boolean dataWasUpdated = true;

					for (int currentSnapshotIndex = 0; currentSnapshotIndex < ZCloudStorageMigrationProxy.SLOTS;
							++currentSnapshotIndex)
					{
						Map<String, Object> data = null;
						// The whole buffer is rescanned for each slot. For slot 2, the loop looks
						// for a snapshot named "2" and stops at the first match.
						Iterator<SnapshotMetadata> iter = metadataBuffer.iterator();
						while (iter.hasNext())
						{
							SnapshotMetadata md = iter.next();
							if (md.getUniqueName().equals("" + currentSnapshotIndex))
							{
								// May merge a conflict, write the merged state, and reopen before
								// returning.
								final Snapshot snapshot = openSnapshot(currentSnapshotIndex, 0);
								if (snapshot != null)
								{
									data = byteArrayToMap(snapshot.getSnapshotContents().readFully());
									printMapDebug("Read data(" + currentSnapshotIndex + ")", data);
								}
								else
								{
									dataWasUpdated = false;
								}
								break;
							}
						}

						freshData.set(currentSnapshotIndex, data);
					}

					final boolean updateSucceed = dataWasUpdated;

					// Both the swap and the callback run on the GL thread, so the delegate sees
					// cloudData already updated.
					view.queueEvent(new Runnable()
					{
						@Override
						public void run()
						{
							for (int slot = 0; slot < ZCloudStorageMigrationProxy.SLOTS; ++slot)
							{
								cloudData.set(slot, freshData.get(slot));
							}
							delegate.onRefreshed(index, updateSucceed);
						}
					});
				}
				catch (final Exception e)
				{
					e.printStackTrace();
					ZLog.i(TAG, "Exception occured: " + e.getMessage());

					// On any exception cloudData is left as it was, and the delegate is told the
					// refresh failed.
					view.queueEvent(new Runnable()
					{
						@Override
						public void run()
						{
							delegate.onRefreshed(index, false);
						}
					});
				}
				finally
				{
					// The metadata buffer is released on every path, whether the refresh succeeded
					// or not.
					if (metadataBuffer != null)
					{
						metadataBuffer.release();
					}
				}
			}
		});
	}

	/**
	 * attempt counts calls along the recursive reopen chain. A caller passes 0, which becomes 1
	 * here, and the eleventh call returns null.
	 */
	public Snapshot openSnapshot(final int index, int attempt)
	{
		ZLog.i(TAG, "openSnapshot, slot = " + index + ", attempt = " + attempt);

		// open not more than 10 times
		if ((++attempt) > 10)
		{
			ZLog.i(TAG, "openSnapshot, maxAttemptsReached");
			return null;
		}

		// The third argument creates the snapshot when none exists under that name.
		Snapshots.OpenSnapshotResult result = Games.Snapshots.open(client, "" + index, true).await();
		Snapshot snapshot = result.getSnapshot();

		if (result.getStatus().isSuccess())
		{
			// this is the success case for both overwrite and read snapshot
			ZLog.i(TAG, "openSnapshot, success");
			return snapshot;
		}
		else if (result.getStatus().getStatusCode() == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT)
		{
			// the opened snapshot conflicts with another version of it
			int resolutionIter = 0;
			byte[] mergedState = null;

			// resolve conflicts until the conflict status disappears
			while (result.getStatus().getStatusCode() == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT)
			{
				++resolutionIter;

				ZLog.i(TAG, "attempt " + resolutionIter);

				// In resolve, the conflicting snapshot's bytes are the local side and the opened
				// snapshot's bytes are the cloud side.
				final Snapshot conflictSnapshot = result.getConflictingSnapshot();
				byte[] resolvedState;
				try
				{
					resolvedState = new SynchronousConflictResolver(delegate).resolve(
							index,
							conflictSnapshot.getSnapshotContents().readFully(),
							snapshot.getSnapshotContents().readFully());
				}
				catch (IOException e)
				{
					e.printStackTrace();
					return null;
				}

				// Later rounds fold into earlier ones. Round 2 resolves its new result as local
				// against round 1's merged state as cloud. A null at any step aborts the open.
				if (mergedState != null)
				{
					// Also merge the new resolution with the previous one.
					mergedState = new SynchronousConflictResolver(delegate).resolve(index, resolvedState, mergedState);
				}
				else
				{
					mergedState = resolvedState;
				}

				// fail if the conflict couldn't be resolved
				if (mergedState == null)
				{
					ZLog.i(TAG, "openSnapshot, can't resolve conflict");
					return null;
				}

				ZLog.i(TAG, "openSnapshot, trying to resolve conflict...");
				// Determine which snapshot is newer.
				final Snapshot newerSnapshot =
						(snapshot.getMetadata().getLastModifiedTimestamp() > conflictSnapshot.getMetadata()
								.getLastModifiedTimestamp()) ? snapshot : conflictSnapshot;

				// The returned result can report yet another conflict, which repeats the loop with
				// its new conflicting snapshot.
				result = Games.Snapshots.resolveConflict(client, result.getConflictId(), newerSnapshot).await();
				ZLog.i(TAG, "resolve result :" + result.getStatus());

				// use the freshly received snapshot for the next iteration
				snapshot = result.getSnapshot();
			}

			// a failed resolution (a network error) holds no snapshot to write to
			if (!result.getStatus().isSuccess())
			{
				ZLog.i(TAG, "openSnapshot, unexpectedStatus " + result.getStatus());
				return null;
			}

			ZLog.i(TAG, "openSnapshot, conflicts are resolved with " + resolutionIter + " attempts");

			if (mergedState != null)
			{
				ZLog.i(TAG, "openSnapshot, writing resolution back to cloud...");

				// write merged conflict to snapshot
				result.getSnapshot().getSnapshotContents().writeBytes(mergedState);
				// commit the merged state
				Games.Snapshots.commitAndClose(client, result.getSnapshot(), SnapshotMetadataChange.EMPTY_CHANGE);
				// repeat request on read from server
				return openSnapshot(index, attempt);
			}

			// this should not happen
			ZLog.i(TAG, "openSnapshot, impossible branch");
			return result.getSnapshot();

		}
		else if (result.getStatus().getStatusCode() == GamesStatusCodes.STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE)
		{
			// Means snapshot was found but does not have data.
			ZLog.i(TAG, "openSnapshot, contents unavailable");
			// The snapshot is returned even though its contents could not be loaded.
			return result.getSnapshot();
		}
		else
		{
			ZLog.i(TAG, "openSnapshot, unexpectedStatus " + result.getStatus());
			return null;
		}

	}

	/**
	 * Refills the list with SLOTS nulls after clearing it, so the bounds checks and set(slot, …)
	 * keep working.
	 */
	@Override
	public void resetCloudData()
	{
		ZLog.i(TAG, "resetCloudData");
		super.resetCloudData();
		cloudData.clear();
		for (int i = 0; i < ZCloudStorageMigrationProxy.SLOTS; ++i)
		{
			cloudData.add(null);
		}
	}

	/**
	 * Turns the delegate's merge, which runs on the GL thread, into a blocking call for the thread
	 * running openSnapshot.
	 */
	private class SynchronousConflictResolver
	{
		private static final String TAG = "ZGoogleSavedGames conflict resolver";

		/**
		 * Created lazily and reused only by this instance. openSnapshot makes a new instance for
		 * every resolve call.
		 */
		private ConditionVariable mCondition = null;
		private byte[] result = null;
		private final ZCloudStorageDelegate delegate;

		public SynchronousConflictResolver(final ZCloudStorageDelegate delegate)
		{
			this.delegate = delegate;
		}

		/**
		 * Lets the delegate merge the two maps. If the delegate returns null, the cloud map is
		 * kept.
		 */
		private byte[] resolveProgress(byte[] localBytes, byte[] cloudBytes)
		{
			ZLog.i(TAG, "resolveProgress");

			Map<String, Object> localMap = byteArrayToMap(localBytes);
			Map<String, Object> cloudMap = byteArrayToMap(cloudBytes);

			printMapDebug("LOCAL", localMap);
			printMapDebug("CLOUD", cloudMap);

			Map<String, Object> resolvedMap = delegate.resolveConflict(mapToIterator(localMap),
					mapToIterator(cloudMap));

			if (resolvedMap == null)
			{
				ZLog.w(TAG, "Can't resolve state conflict.");
				resolvedMap = cloudMap; // Fall back to the cloud state.
			}
			else
			{
				ZLog.d(TAG, "Conflict resolved. ");
				printMapDebug("Resolved map: ", resolvedMap);
			}

			// Make sure the resolved state carries the CATS key.
			if ((resolvedMap != null) && !resolvedMap.containsKey("CATS"))
			{
				resolvedMap.put("CATS", "YOUR_PRODUCTION_KEY");
			}

			return mapToByteArray(resolvedMap);
		}

		/**
		 * Slots other than SLOT_PROGRESS are not merged. Their local bytes are returned as they
		 * are, which inside openSnapshot means the conflicting snapshot's bytes.
		 */
		public byte[] resolve(int slotIndex, final byte[] localBytes, final byte[] cloudBytes)
		{
			// resolve progress only for slot 0.
			if (slotIndex != ZCloudStorageMigrationProxy.SLOT_PROGRESS)
			{
				return localBytes;
			}

			if (mCondition == null)
			{
				mCondition = new ConditionVariable();
			}

			// Closed before the work is queued, so that block waits for this run's open and not
			// for an earlier one.
			mCondition.close();

			// resolution runs on the GL thread; wait for it to finish
			view.queueEvent(new Runnable() {
				@Override
				public void run()
				{
					result = resolveProgress(localBytes, cloudBytes);
					mCondition.open();
				}
			});

			// Waits until the GL thread has stored result and called open. Only then is result
			// read.
			mCondition.block();

			return result;
		}
	}

	/**
	 * No metadata is reported for this storage; the method returns an empty string.
	 */
	@Override
	public String getMetaData()
	{
		return "";
	}
}
