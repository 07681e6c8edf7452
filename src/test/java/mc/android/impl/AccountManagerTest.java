/*
 * Runs the account manager's plan and purchase calls against the service and server of the
 * OnServer rule, with each test signing up through Ui.signUp first. Each call gets the ok and fail
 * callbacks of an Await. The test then reads value(), or error() where a failure is expected.
 */
package mc.android.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collection;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mc.android.accounts.Account;
import mc.android.accounts.AccountManager;
import mc.android.accounts.PaymentPlan;
import mc.android.accounts.PurchaseInfo;
import mm.android.Await;
import mm.android.OnServer;
import mm.android.R;
import mm.android.Ui;

/** Payment plans and the account's purchases against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class AccountManagerTest {

    /** The plan whose accounts the app sells 30-day passes to. */
    private static final String PASS_PLAN = "E65C4F98-5AB4-43EE-99F3-49DB1359B1FD";

    @Rule
    public final OnServer on = new OnServer();

    @Test
    public void anApplicationsPlansAreListedFetchedAndCreated() {
        String key = RuntimeEnvironment.getApplication().getString(R.string.app_key);
        AccountManager accounts = Ui.signUp(on.service, "ann@example.com", "Ann", "Test", "Ann-password").getAccountManager();
        Await<Collection<PaymentPlan>> plans = new Await<>();
        accounts.getPlans(key, plans.ok(), plans.fail());
        // The application's plan list is expected to start with the pass plan; fetching that plan
        // by id then confirms that it belongs to the same app key.
        assertEquals(PASS_PLAN, plans.value().iterator().next().id);

        Await<PaymentPlan> one = new Await<>();
        accounts.getPlanById(key, PASS_PLAN, one.ok(), one.fail());
        assertEquals(key, one.value().appKey);

        PaymentPlan team = new PaymentPlan();
        team.appKey = key;
        team.name = "Team";
        team.userLimit = 5;
        team.amount = 9.5f;
        Await<PaymentPlan> created = new Await<>();
        accounts.createPlan(team, created.ok(), created.fail());
        assertEquals("Team", created.value().name);
        // A delta of 0 works here because 9.5 is exactly representable as a float.
        assertEquals(9.5f, created.value().amount, 0);
        Await<PaymentPlan> fetched = new Await<>();
        // Fetching by the id the server assigned checks that the user limit was stored, and not
        // just echoed in the create response.
        accounts.getPlanById(key, created.value().id, fetched.ok(), fetched.fail());
        assertEquals(5, fetched.value().userLimit);
    }

    @Test
    public void aPurchaseExtendsTheAccount() {
        Ui.signUp(on.service, "ann@example.com", "Ann", "Test", "Ann-password");
        // A new account starts on the pass plan but is not premium until a purchase is consumed.
        assertEquals(PASS_PLAN, on.service.getAccountInfo().paymentPlanId);
        assertFalse(on.service.isPremium());

        // a receipt the store never gave is refused, and the account stays free
        PurchaseInfo pass = new PurchaseInfo();
        pass.numberOfDays = 30;
        pass.receipt = "made-up";
        Await<Account> refused = new Await<>();
        on.service.getAccountManager().consumePurchase(pass, refused.ok(), refused.fail());
        refused.error();
        // The account is fetched and saved again, so isPremium is checked against the server's
        // state after the refusal.
        Await<Account> account = new Await<>();
        on.service.getAccountManager().getAccount(account.ok(), account.fail());
        on.service.saveAccountInfo(account.value());
        assertFalse(on.service.isPremium());

        // Only receipts the server replacement was told to accept are honoured.
        on.server.acceptReceipt("receipt-1");
        pass.receipt = "receipt-1";
        Await<Account> bought = new Await<>();
        on.service.getAccountManager().consumePurchase(pass, bought.ok(), bought.fail());
        long left = bought.value().nextChargeDate.getTime() - new Date().getTime();
        // The 29-to-30-day window allows for the time between the server setting the charge date
        // and this clock read: a date set exactly 30 days ahead and read a few milliseconds later
        // still falls inside it.
        assertTrue(left > TimeUnit.DAYS.toMillis(29) && left <= TimeUnit.DAYS.toMillis(30));
        on.service.saveAccountInfo(bought.value());
        assertTrue(on.service.isPremium());
    }
}
