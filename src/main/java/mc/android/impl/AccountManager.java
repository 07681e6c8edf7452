/*
 * Implements the account and payment-plan calls against the server through the shared Session.
 * Each method gets a request builder from the session with an HTTP verb and a URL built on the
 * session's server URL, adds any form body parameters, and reads the reply as a string. The
 * callback then routes the result: a request exception goes straight to failure, and any status
 * other than 200 becomes a ServiceException carrying that code. A 200 body is parsed by a new XML
 * handler, and the handler's result is passed to success.
 */
package mc.android.impl;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Response;

import java.net.HttpURLConnection;
import java.util.Collection;

import mc.android.Consumer;
import mc.android.ServiceException;
import mc.android.accounts.Account;
import mc.android.accounts.PaymentPlan;
import mc.android.accounts.PurchaseInfo;

public class AccountManager implements mc.android.accounts.AccountManager {

	// fields

	private final Session session;
	
	// construction
	
	public AccountManager(Session session) {
		// The caller supplies the session, and every request takes its base URL and its builder
		// from it.
		this.session = session;
	}

	@Override
	public void getPlans(
		final String appKey,
		final Consumer<Collection<PaymentPlan>> success, final Consumer<Throwable> failure) {
		
		// With server URL S and appKey "demo", the request goes to S/apps/demo/plans.
		this.session
			.getRequestBuilder("GET",
				String.format("%s/apps/%s/plans",
					this.session.getServerUrl(),
					appKey))
			.asString()
			.withResponse()
			.setCallback(new FutureCallback<Response<String>>() {
				@Override
				public void onCompleted(Exception ex, Response<String> res) {
					// The exception is checked first so that the response headers are read only
					// when the request completed.
					if (ex != null) {
						failure.accept(ex);
					}
					else if (res.getHeaders().code() != HttpURLConnection.HTTP_OK) {
						failure.accept(new ServiceException(
							res.getHeaders().code(),
							"failed to get payment plans"));
					}
					else {
						PaymentPlanHandler handler = new PaymentPlanHandler();
						handler.parse(res.getResult());
						// Passes the handler's plans field as the list result; the single-plan
						// methods below pass its plan field instead.
						success.accept(handler.plans);
					}
				}
			});
	}

	@Override
	public void getPlanById(
		final String appKey, final String planid,
		final Consumer<PaymentPlan> success, final Consumer<Throwable> failure) {
		
		// Appends the plan id, so appKey "demo" and planid "p1" give S/apps/demo/plans/p1.
		this.session
			.getRequestBuilder("GET",
				String.format("%s/apps/%s/plans/%s",
					this.session.getServerUrl(),
					appKey,
					planid))
			.asString()
			.withResponse()
			.setCallback(new FutureCallback<Response<String>>() {
				@Override
				public void onCompleted(Exception ex, Response<String> res) {
					if (ex != null) {
						failure.accept(ex);
					}
					else if (res.getHeaders().code() != HttpURLConnection.HTTP_OK) {
						failure.accept(new ServiceException(
							res.getHeaders().code(),
							"failed to get payment plan"));
					}
					else {
						PaymentPlanHandler handler = new PaymentPlanHandler();
						handler.parse(res.getResult());
						success.accept(handler.plan);
					}
				}
			});
	}

	@Override
	public void createPlan(
		final PaymentPlan plan,
		final Consumer<PaymentPlan> success, final Consumer<Throwable> failure) {

		// The plan's own appKey picks the URL, and the numeric fields are sent as text: userLimit
		// 10 becomes "10" and storageGB 2.5f becomes "2.5".
		this.session
			.getRequestBuilder("POST",
				String.format("%s/apps/%s/plans",
					this.session.getServerUrl(),
					plan.appKey))
			.setBodyParameter("name", plan.name)
			.setBodyParameter("description", plan.description)
			.setBodyParameter("id", plan.id)
			.setBodyParameter("userLimit", Integer.toString(plan.userLimit))
			.setBodyParameter("deviceLimit", Integer.toString(plan.deviceLimit))
			.setBodyParameter("storageGB", Float.toString(plan.storageGB))
			.setBodyParameter("selfService", Boolean.toString(plan.selfService))
			.setBodyParameter("amount", Float.toString(plan.amount))
			.asString()
			.withResponse()
			.setCallback(new FutureCallback<Response<String>>() {
				@Override
				public void onCompleted(Exception ex, Response<String> res) {
					if (ex != null) {
						failure.accept(ex);
					}
					else if (res.getHeaders().code() != HttpURLConnection.HTTP_OK) {
						failure.accept(new ServiceException(
							res.getHeaders().code(),
							"failed to create payment plan"));
					}
					else {
						PaymentPlanHandler handler = new PaymentPlanHandler();
						handler.parse(res.getResult());
						success.accept(handler.plan);
					}
				}
			});
	}
	
	@Override
	public void getAccount(
		final Consumer<Account> success, final Consumer<Throwable> failure) {
		
		this.session
			.getRequestBuilder("GET",
				String.format("%s/account",
					this.session.getServerUrl()))
			.asString()
			.withResponse()
			.setCallback(new FutureCallback<Response<String>>() {
				@Override
				public void onCompleted(Exception ex, Response<String> res) {
					if (ex != null) {
						failure.accept(ex);
					}
					else if (res.getHeaders().code() != HttpURLConnection.HTTP_OK) {
						failure.accept(new ServiceException(
							res.getHeaders().code(),
							"failed to get account information"));
					}
					else {
						// Both account calls decode the body with AccountHandler and pass its
						// account field to success.
						AccountHandler handler = new AccountHandler();
						handler.parse(res.getResult());
						success.accept(handler.account);
					}
				}
			});
	}

	@Override
	public void consumePurchase(
		final PurchaseInfo purchase,
		final Consumer<Account> success, final Consumer<Throwable> failure) {

		// Sends the platform type as text, the day count as a decimal string and the receipt; the
		// reply body is parsed as an account, the same way as in getAccount.
		this.session
			.getRequestBuilder("POST",
				String.format("%s/account/purchases",
					this.session.getServerUrl()))
			.setBodyParameter("platformType", purchase.platformType.toString())
			.setBodyParameter("numberOfDays", Integer.toString(purchase.numberOfDays))
			.setBodyParameter("receipt", purchase.receipt)
			.asString()
			.withResponse()
			.setCallback(new FutureCallback<Response<String>>() {
				@Override
				public void onCompleted(Exception ex, Response<String> res) {
					if (ex != null) {
						failure.accept(ex);
					}
					else if (res.getHeaders().code() != HttpURLConnection.HTTP_OK) {
						failure.accept(new ServiceException(
							res.getHeaders().code(),
							"failed to process in-app purchase"));
					}
					else {
						AccountHandler handler = new AccountHandler();
						handler.parse(res.getResult());
						success.accept(handler.account);
					}
				}
			});
	}
}
