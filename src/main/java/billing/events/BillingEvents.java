/*
 * Declares the entry points through which store activity reaches the engine. Each method is
 * native, so its body lives in a loaded native library, and these parameter lists fix the
 * signatures that library has to provide.
 */
package billing.events;

/**
 * The engine's receivers of store events; BillingBase calls them on the GL thread.
 */
public class BillingEvents {
	public static native void startupEvent();
	public static native void basicEvent();
	public static native void itemEvent(String eventId);
	public static native void userEvent(String eventName);
	public static native void singleEvent(String eventName);
	public static native void taggedEvent(String eventName, String tag);
	public static native void tripleEvent(String eventName, String param1Name, String param1Value);
	public static native void screenEvent(String eventName);
	public static native void purchaseEvent(String sku, String title, int quantity, String description,
			String iconUrl, String category, String developerPayload, double price);
}
