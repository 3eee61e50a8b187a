package ext.bridge;

/**
 * Tells the engine about writes to the key/value store.
 */
public class SaveTracker {
	public static native void onSave();

	public static native void onKeySaved(String key);
}
