/*
 * Declares asynchronous account operations: reading the account, applying a purchase, and listing,
 * fetching or creating payment plans for an app key. Each call reports its result through callback
 * and its failure through onError.
 */
package mc.android.accounts;

import java.util.Collection;

import mc.android.Consumer;

public interface AccountManager {
	public void getAccount(Consumer<Account> callback, Consumer<Throwable> onError);
	public void consumePurchase(PurchaseInfo purchaseInfo, Consumer<Account> callback, Consumer<Throwable> onError);
	public void getPlans(String appKey, Consumer<Collection<PaymentPlan>> callback, Consumer<Throwable> onError);
	public void getPlanById(String appKey, String planKey, Consumer<PaymentPlan> callback, Consumer<Throwable> onError);
	public void createPlan(PaymentPlan plan, Consumer<PaymentPlan> callback, Consumer<Throwable> onError);
}
