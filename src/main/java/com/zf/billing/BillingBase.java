/*
 * Store-independent base for in-app billing: subclasses supply connect, availability checks,
 * detail lookups and purchasing, and set ready when they can take requests. Products are
 * registered under a caller-chosen key that maps to a ProductInfo holding the store sku, and
 * findProductKey and getProductId translate between the two. Billing results are forwarded to
 * BillingEvents either directly through the static send methods, or through the queue methods,
 * which post the same calls onto the GLSurfaceView rendering thread.
 */
package com.zf.billing;

import android.app.Activity;
import android.opengl.GLSurfaceView;

import billing.events.BillingEvents;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class BillingBase
{
	/**
	 * Store sku plus product type; the one-argument constructor defaults the type to "inapp".
	 */
	public static class ProductInfo {
	    public String sku;

	    public String type;

	    public ProductInfo(String sku) {
	        this.sku = sku;
	        this.type = "inapp";
	    }

	    public ProductInfo(String sku, String type) {
	        this.sku = sku;
	        this.type = type;
	    }
	}

	/**
	 * Adds display and purchase data. Price is a plain double with no currency attached;
	 * formatPrice takes the currency code separately.
	 */
	public static class DetailedProduct extends ProductInfo
	{
		public String title;
		public int quantity;
		public String description;
		public String iconUrl;
		public String category;
		public String developerPayload;
		public double price;

		public DetailedProduct(String sku, String title, int quantity, String description,
							   String iconUrl, String category, String developerPayload,
							   String type) {
			this(sku, title, quantity, description, iconUrl, category, developerPayload, type, 0);
		}

		public DetailedProduct(String sku, String title, int quantity, String description,
							   String iconUrl, String category, String developerPayload,
							   String type,	double price) {
			super(sku, type);
			this.title = title;
			this.quantity = quantity;
			this.description = description;
			this.iconUrl = iconUrl;
			this.category = category;
			this.developerPayload = developerPayload;
			this.price = price;
		}

		/**
		 * Uses the default "inapp" type and sets category and developerPayload to empty strings
		 * rather than null.
		 */
		public DetailedProduct(String sku, String title, int quantity, String description,
							   String iconUrl, double price) {
			super(sku);
			this.title = title;
			this.quantity = quantity;
			this.description = description;
			this.iconUrl = iconUrl;
			this.category = "";
			this.developerPayload = "";
			this.price = price;
		}

		public DetailedProduct(String sku, String title, int quantity, String description,
							   String iconUrl) {
			// The long literal 0 widens to a double price of 0.0 and picks the six-argument
			// constructor.
			this(sku, title, quantity, description, iconUrl, 0l);
		}
	}

	/**
	 * Starts false and is never set in this class; subclasses are responsible for raising it.
	 */
	protected boolean ready = false;
	protected Activity activity;
	protected GLSurfaceView glView;
	/**
	 * Keyed by the id given to addProduct, not by sku; several keys may map to the same sku.
	 */
	protected HashMap<String, ProductInfo> products;

	public BillingBase(Activity activity, GLSurfaceView glView)
	{
		this.activity	= activity;
		this.glView     = glView;
		this.products   = new HashMap<>();
	}

	public abstract void connect();
	public abstract boolean isBillingAvailable();
	public abstract boolean isSupportedOnDevice();
	public abstract void requestProductDetails(String[] skuNames);
	public abstract void purchaseProduct(String skuName);

	public void onPurchaseConsumed(String skuName) {}
	/**
	 * A second call with the same id replaces the earlier entry.
	 */
	public void addProduct(String id, ProductInfo productInfo) {
		products.put(id, productInfo);
	}

	protected String findProductKey(String productSku)
	{
		// Linear scan over the values. If several keys share the sku, which one is returned
		// depends on HashMap order. If none matches, the empty string is returned. productSku must
		// be non-null.
		for (Map.Entry<String, ProductInfo> entry : products.entrySet()) {
			if (productSku.equals(entry.getValue().sku)) {
				return entry.getKey();
			}
		}

		return "";
	}

	protected String getProductId(String productKey)
	{
		// The key must have been added first; for an unknown key get returns null and reading sku
		// throws NullPointerException.
		return products.get(productKey).sku;
	}

	/**
	 * Returns skus rather than map keys, in HashMap order, with duplicates kept when keys share a
	 * sku.
	 */
	public List<String> getProductIds() {
		List<String> productIds = new ArrayList<>();

		for (Map.Entry<String, ProductInfo> entry : products.entrySet()) {
			productIds.add(entry.getValue().sku);
		}

		return productIds;
	}

	protected boolean hasProduct(String productId) {
		// Checks map keys, the ids passed to addProduct, not sku values.
		return products.containsKey(productId);
	}

	// Event forwarding helpers
	protected static void sendStartupEvent() { BillingEvents.startupEvent(); }
	protected static void sendBasicEvent() { BillingEvents.basicEvent(); }
	protected static void sendItemEvent(final String eventId) {
		BillingEvents.itemEvent(eventId);
	}
	protected static void sendUserEvent(final String eventName) {
		BillingEvents.userEvent(eventName);
	}
	protected static void sendSingleEvent(final String eventName) {
		BillingEvents.singleEvent(eventName);
	}

	protected static void sendTaggedEvent(final String eventName, final String tag) {
		BillingEvents.taggedEvent(eventName, tag);
	}

	protected static void sendTripleEvent(final String eventName, final String param1Name, final String param1Value) {
		BillingEvents.tripleEvent(eventName, param1Name, param1Value);
	}

	protected static void sendScreenEvent(final String eventName) {
		BillingEvents.screenEvent(eventName);
	}

	/**
	 * Uses the default locale's currency layout with the given ISO 4217 currency. For example,
	 * "USD" and 0.99 under a US locale give "$0.99". An unknown code makes Currency.getInstance
	 * throw IllegalArgumentException.
	 */
	public static String formatPrice(final String priceCurrencyCode,
									 final double price) {
		NumberFormat nf = NumberFormat.getCurrencyInstance(Locale.getDefault());

		nf.setCurrency(Currency.getInstance(priceCurrencyCode));

		return nf.format(price);
	}

	protected static void sendPurchaseEvent(final String sku,
											final String title,
											final int quantity,
											final String description,
											final String iconUrl,
											final String category,
											final String developerPayload,
											final double price) {

		BillingEvents.purchaseEvent(sku, title, quantity, description,
									iconUrl, category, developerPayload, price);
	}

	protected void queueStartupEvent() {
		// Each queue method wraps its matching send call in a Runnable, so the BillingEvents call
		// runs later on the GL rendering thread instead of the caller's thread.
		glView.queueEvent(new Runnable() {
			public void run() {
				BillingBase.sendStartupEvent();
			}
		});
	}

	protected void queueBasicEvent() {
		glView.queueEvent(new Runnable() {
			public void run() {
				BillingBase.sendBasicEvent();
			}
		});
	}

	protected void queueItemEvent(final String eventId) {
		glView.queueEvent(new Runnable() {
			public void run() {
				BillingBase.sendItemEvent(eventId);
			}
		});
	}

	protected void queueUserEvent(final String userId) {
		glView.queueEvent(new Runnable() {
			public void run() {
				BillingBase.sendUserEvent(userId);
			}
		});
	}

	protected void queueSingleEvent(final String eventName) {
		glView.queueEvent(new Runnable() {
			public void run() {
				BillingBase.sendSingleEvent(eventName);
			}
		});
	}

	protected void queueTaggedEvent(final String eventName, final String tag) {
		glView.queueEvent(new Runnable() {
			public void run() {
				BillingBase.sendTaggedEvent(eventName, tag);
			}
		});
	}

	protected void queueTripleEvent(final String eventName, final String param1Name, final String param1Value) {
		glView.queueEvent(new Runnable() {
			public void run() {
				// Each triple event is followed by a single event with the same name, so one call
				// produces two BillingEvents calls.
				BillingBase.sendTripleEvent(eventName, param1Name, param1Value);
				BillingBase.sendSingleEvent(eventName);
			}
		});
	}

	protected void queueScreenEvent(final String screenName) {
		glView.queueEvent(new Runnable() {
			public void run() {
				BillingBase.sendScreenEvent(screenName);
			}
		});
	}
	
	// Queues a purchase event on the GL thread
	protected void queuePurchaseEvent(final String sku,
									  final String title,
									  final int quantity,
									  final String description,
									  final String iconUrl,
									  final String category,
									  final String developerPayload,
									  final double price) {
		glView.queueEvent(new Runnable() {
			public void run() {
				BillingBase.sendPurchaseEvent(sku,
											  title,
											  quantity,
											  description,
											  iconUrl,
											  category,
											  developerPayload,
											  price);
			}
		});
	}

	/**
	 * The developer payload is ignored here; the call just starts a purchase of skuName through
	 * the subclass.
	 */
	public void handleResult(final String skuName, final String developerPayload)
	{
		purchaseProduct(skuName);
	}

	public boolean isReady() {
		return ready;
	}

	/**
	 * Defaults to no restore support; subclasses that can restore purchases override it.
	 */
	public boolean supportsRestore() { return false; }


}
