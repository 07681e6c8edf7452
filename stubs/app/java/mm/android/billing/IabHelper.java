// Stand-in for Google Play in-app billing (out of reach here): purchases end unpaid unless a test sets one.
package mm.android.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for Google Play in-app billing, which can't be had here. Setup succeeds; a purchase
 * ends unpaid, as when the user cancels, unless a test's own call has set one with
 * setPurchaseForTest.
 */
public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    private static final String[] RESPONSE_DESCRIPTIONS = {
            "OK", "User canceled", "Unknown", "Billing unavailable", "Item unavailable",
            "Developer error", "Error", "Item already owned", "Item not owned"
    };

    private static String testReceipt;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        /** receipt is the purchase's signed data, or null when nothing was bought. */
        void onIabPurchaseFinished(IabResult result, String receipt);
    }

    /** Only a test calls this: the next purchase flow ends paid with this receipt. */
    public static void setPurchaseForTest(String receipt) {
        testReceipt = receipt;
    }

    public IabHelper(Context context) {
    }

    public static String getResponseDesc(int code) {
        if (code >= 0 && code < RESPONSE_DESCRIPTIONS.length) {
            return RESPONSE_DESCRIPTIONS[code];
        }
        return "Unknown error " + code;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        // Answers before returning, unlike IabHelper, which answers once the Play billing service
        // is bound.
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String payload) {
        String receipt = testReceipt;
        testReceipt = null;
        if (receipt == null) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, null), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, null), receipt);
        }
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Always false here, whereas IabHelper claims the result of its own purchase request.
        return false;
    }

    public void dispose() {
    }
}
