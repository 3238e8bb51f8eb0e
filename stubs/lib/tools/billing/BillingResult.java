// Stand-in for the in-app billing kit's result (IabResult, renamed lib.tools.billing.BillingResult): the store's response code and message.
package lib.tools.billing;

public class BillingResult {

	private final int response;
	private final String message;

	BillingResult(int response, String message) {
		this.response = response;
		// An empty message stays empty here, unlike IabResult, which puts the response's
		// description in its place.
		this.message = message;
	}

	/** Response 0 (BILLING_RESPONSE_RESULT_OK) is success; any other code is a failure. */
	public boolean isSuccess() {
		return response == BillingHelper.RESPONSE_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "BillingResult: " + message + " (response " + response + ")";
	}
}
