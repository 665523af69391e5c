/*
 * Outcome of a billing call: success, or failure with a reason text.
 */
package com.solvarex.appygamer.billing;

public interface BillingListener {
	void onSuccess();

	void onFailure(String reason);
}
