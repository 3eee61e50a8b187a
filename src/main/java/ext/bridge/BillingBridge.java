package ext.bridge;

import com.zf.billing.BillingBase;

/**
 * What the engine finds under "billing": the store backend it drives.
 */
public class BillingBridge {
	public final BillingBase billing;

	public BillingBridge(BillingBase billing) {
		this.billing = billing;
	}
}
