/*
 * Abstract base for store billing backends. It keeps a registry from app-side product ids to
 * market ids, and subclasses supply the actual product query, purchase and restore calls.
 * Subclasses report results through the invoke* methods. Each of these wraps the matching static
 * callback in a Runnable and queues it on the GLSurfaceView, so the callback runs on the GL
 * thread. The static callbacks pass their arguments straight to static methods of bk_2.
 */
package com.zf.billing;

import android.app.Activity;
import android.opengl.GLSurfaceView;

import bk.bk.bk_2;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class ZBillingManager {
	protected Activity activity;
	protected GLSurfaceView view;
	/**
	 * Keyed by the app-side product id, with the value holding the market id. Adding an id that is
	 * already present replaces the earlier description.
	 */
	protected HashMap<String, ProductDescription> products; 
	
	/**
	 * The one-argument constructor sets itemType to "inapp".
	 */
	public static class ProductDescription {
		public String marketid;
		public String itemType;
		public ProductDescription(String marketid) {
			super();
			this.marketid = marketid;
			this.itemType = "inapp";
		}
		public ProductDescription(String marketid, String itemType) {
			super();
			this.marketid = marketid;
			this.itemType = itemType;
		}
	}

	/**
	 * Price and text data supplied locally instead of fetched from a store. Constructors without
	 * realPrice pass 0.0. The five- and six-argument constructors set title and description to ""
	 * and get itemType "inapp" through super(marketid).
	 */
	public static class HardcodeProductDescription extends ProductDescription {
		public String price;
		public int amount;
		public String priceValue;
		public String currencyCode;
		public String title;
		public String description;
		public double realPrice;
		
		public HardcodeProductDescription(String marketid, String price,
				int amount, String priceValue, String currencyCode, String title, String description, String itemType, double realPrice) {
			super(marketid, itemType);
			this.price = price;
			this.amount = amount;
			this.priceValue = priceValue;
			this.currencyCode = currencyCode;
			this.title = title;
			this.description = description;
			this.realPrice = realPrice;
		}
		
		public HardcodeProductDescription(String marketid, String price,
				int amount, String priceValue, String currencyCode, String title, String description, String itemType) {
			this(marketid, price, amount, priceValue, currencyCode, title, description, itemType, 0.0);
		}

		public HardcodeProductDescription(String marketid, String price,
				int amount, String priceValue, String currencyCode, double realPrice) {
			super(marketid);
			this.price = price;
			this.amount = amount;
			this.priceValue = priceValue;
			this.currencyCode = currencyCode;
			this.title = "";
			this.description = "";
			this.realPrice = realPrice;
		}
		
		public HardcodeProductDescription(String marketid, String price,
				int amount, String priceValue, String currencyCode) {
			this(marketid, price, amount, priceValue, currencyCode, 0.0);
		}
	}
	
	/**
	 * Starts false and changes only if a subclass assigns it; isAvailable just returns it.
	 */
	protected boolean available = false;
	
	public ZBillingManager(Activity activity, GLSurfaceView view) {
		this.activity = activity;
		this.view = view;
		products = new HashMap<String, ProductDescription>();
	}
	
	public void addProduct(String id, ProductDescription productDescription) {
		products.put(id, productDescription);
	}
	
	protected String getProductMarketId(String id) {
		// Throws NullPointerException for an id that was never added, so check hasProduct first.
		return products.get(id).marketid;
	}

	/**
	 * Linear scan over the map. If several ids share a market id, the first match in HashMap
	 * iteration order wins. Returns "" when no product matches.
	 */
	protected String getProductIdByMarketId(String marketId) {
		for (Map.Entry<String, ProductDescription> product : products.entrySet()) {
			if (marketId.equals(product.getValue().marketid)) return product.getKey();
		}
		return "";
	}

	protected boolean hasProduct(String id) {
		return products.containsKey(id);
	}
	
	/**
	 * Builds one entry per registered product, in HashMap order. A market id shared by two ids
	 * appears twice.
	 */
	public List<String> getSkus() {
		List<String> skus = new ArrayList<String>();
		
		for (Map.Entry<String, ProductDescription> product : products.entrySet()) {
			skus.add(product.getValue().marketid);
		}
		
		return skus;
	}
	
	public abstract void requestProductsData(String[] idsToQuery);
	public abstract void purchase(String id);
	public abstract void restorePurchases();
	public abstract boolean showProcessingOnProductsRequest();
	public abstract boolean showProcessingOnPurchase();
	
	public boolean isAvailable() {
		return available;
	}

	/**
	 * Does nothing by default; a subclass has to override it for consuming to take effect.
	 */
	public void forceConsume(String transaction) {
	}
	
	public boolean isRestoreOnLaunchRequired() {
		return false;
	}
	
	/**
	 * The default locale decides symbol placement and separators, and the currency decides the
	 * symbol. For example, "USD" with 1.99 under an en_US default gives "$1.99". An unknown
	 * currency code makes Currency.getInstance throw IllegalArgumentException.
	 */
	public static String getFormattedPrice(String currencyCode, double price) {
		NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
		Currency currency = Currency.getInstance(currencyCode);
		format.setCurrency(currency);
		return format.format(price);
	}
	
	/**
	 * The default drops customPayloadData and does a plain purchase.
	 */
	public void purchase(String id, String customPayloadData) {
		purchase(id);
	}
	
	/**
	 * The static callbacks run on whatever thread calls them; the invoke* wrappers below are what
	 * move them onto the GL thread.
	 */
	protected static void productDataReceived(final String id, final String price, final int amount, final String priceValue, final String currencyCode, final String title, final String description, double realPrice) {
		bk_2.bk(id, price, amount, priceValue, currencyCode, title, description, realPrice);
	}

	protected static void productDataRequestCompleted() {
		bk_2.bl();
	}

	protected static void productDataRequestError(String error) {
		bk_2.bn(error);
	}

	/**
	 * The parameters are final so the anonymous Runnable can capture them for the later run on the
	 * GL thread.
	 */
	protected void invokeProductDataReceived(final String id, final String price, final int amount, final String priceValue, final String currencyCode, final String title, final String description, final double realPrice) {
		view.queueEvent(new Runnable() {
			public void run() {
				productDataReceived(id, price, amount, priceValue, currencyCode, title, description, realPrice);
			}
		});
	}
	
	protected void invokeProductDataRequestCompleted() {
		view.queueEvent(new Runnable() {
			public void run() {
				productDataRequestCompleted();
			}
		});
	}

	protected void invokeProductDataRequestError(final String error) {
		view.queueEvent(new Runnable() {
			public void run() {
				productDataRequestError(error);
			}
		});
	}

	protected static void purchased(String id) {
		bk_2.bk(id);
	}

	protected static void transactionDataReceived(String id, String signature, String purchaseData) {
		bk_2.bo(id, signature, purchaseData);
	}

	protected static void purchaseCanceled(String id) {
		bk_2.bl(id);
	}

	protected static void purchaseRequestError(String id, String error) {
		bk_2.bk(id, error);
	}
	
	protected void invokePurchased(final String id) {
		view.queueEvent(new Runnable() {
			public void run() {
				purchased(id);
			}
		});
	}

	/**
	 * Both calls share one queued Runnable, so transaction data always reaches bk_2 before the
	 * purchased notification for the same id.
	 */
	protected void invokePurchased(final String id, final String signature, final String purchaseData) {
		view.queueEvent(new Runnable() {
			public void run() {
				transactionDataReceived(id, signature, purchaseData); 
				purchased(id);
			}
		});
	}
	
	protected void invokePurchaseCanceled(final String id) {
		view.queueEvent(new Runnable() {
			public void run() {
				purchaseCanceled(id);
			}
		});
	}
	
	protected void invokePurchaseRequestError(final String id, final String error) {
		view.queueEvent(new Runnable() {
			public void run() {
				purchaseRequestError(id, error);
			}
		});
	}
	
	protected static void restoreRequestCompleted() {
		bk_2.bk();
	}

	protected static void restoreRequestError(String error) {
		bk_2.bm(error);
	}
	
	protected void invokeRestoreRequestCompleted() {
		view.queueEvent(new Runnable() {
			public void run() {
				restoreRequestCompleted();
			}
		});
	}

	protected void invokeRestoreRequestError(final String error) {
		view.queueEvent(new Runnable() {
			public void run() {
				restoreRequestError(error);
			}
		});
	}
}
