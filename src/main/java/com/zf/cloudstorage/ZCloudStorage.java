package com.zf.cloudstorage;

import android.opengl.GLSurfaceView;

import com.zf.utils.ExecutorFactory;
import com.zf3.core.ZLog;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * A storage of two save slots. Writes run in call order on exe, off the engine's GL thread, since
 * a write may wait for the delegate there; answers reach the delegate on the view's GL thread.
 */
public abstract class ZCloudStorage implements ZCloudStorageInterface {
	private static final String TAG = "ZCloudStorage";

	protected final GLSurfaceView view;
	protected ZCloudStorageDelegate delegate;
	protected final ExecutorService exe = ExecutorFactory.createExecutor(1, 59);

	protected ZCloudStorage(GLSurfaceView view, ZCloudStorageDelegate delegate) {
		this.view = view;
		this.delegate = delegate;
	}

	protected abstract boolean writeToSlot(int slot, Map<String, Object> data);

	protected abstract Map<String, Object> readFromSlot(int slot);

	public ZCloudStorageDelegate getDelegate() {
		return delegate;
	}

	public void setDelegate(ZCloudStorageDelegate delegate) {
		this.delegate = delegate;
	}

	@Override
	public void backup(final Map<String, Object> data, final int slot) {
		exe.execute(new Runnable() {
			public void run() {
				if (!writeToSlot(slot, data))
					ZLog.w(TAG, "Backup of slot " + slot + " failed");
			}
		});
	}

	@Override
	public Iterator<Map.Entry<String, Object>> restore(int slot) {
		Map<String, Object> data = readFromSlot(slot);
		return data != null ? data.entrySet().iterator() : null;
	}

	/** Waits until the writes and refreshes queued so far have run. */
	@Override
	public void flush() {
		try {
			exe.submit(new Runnable() {
				public void run() {
				}
			}).get();
		} catch (Exception e) {
			ZLog.e(TAG, "flush", e);
		}
	}

	@Override
	public void setup() {
	}

	@Override
	public void resetCloudData() {
	}

	@Override
	public String getMetaData() {
		return "";
	}
}
