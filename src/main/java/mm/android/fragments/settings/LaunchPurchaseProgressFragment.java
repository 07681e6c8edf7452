/*
 * Once the session service connects, fetches the signed-in account and saves it to the session. It
 * then starts the purchase flow in MainActivity if the account is on one fixed payment plan, and
 * shows a wrong-account-type alert otherwise. The fragment removes itself after either outcome,
 * and also after a fetch error, where it shows a generic error alert.
 */
package mm.android.fragments.settings;

import android.app.Activity;
import android.os.Bundle;

import mc.android.Consumer;
import mc.android.accounts.Account;
import mc.android.services.SessionService;

import mm.android.R;
import mm.android.activities.MainActivity;
import mm.android.fragments.ProgressFragment;

public class LaunchPurchaseProgressFragment extends ProgressFragment
{
	public static LaunchPurchaseProgressFragment newInstance()
	{
		LaunchPurchaseProgressFragment f = new LaunchPurchaseProgressFragment();
		
		f.setArguments(new Bundle());
		
		return f;
	}

	@Override
	protected void onSessionConnected(SessionService session)
	{
		super.onSessionConnected(session);
		
		session.getAccountManager().getAccount(new Consumer<Account>() {
			@Override
			public void accept(Account acc) {
				session.saveAccountInfo(acc);
				
				// Only a case-insensitive match with this fixed plan id leads to the purchase
				// flow; every other plan id gets the alert.
				if(acc.paymentPlanId.equalsIgnoreCase("E65C4F98-5AB4-43EE-99F3-49DB1359B1FD"))
				{
					Activity act = getActivity();
					if(act != null && act instanceof MainActivity)
					{
						((MainActivity)act).launchPurchaseFlow();
					}
				} 
				else 
				{
					showSimpleAlertDialog(R.string.wrong_account_type_title,
							R.string.wrong_account_type_message);
				}
				
				remove();
			}
		}, new Consumer<Throwable>() {
			@Override
			public void accept(Throwable ex) {
				remove();
				showSimpleAlertDialog(R.string.operation_error_title, R.string.operation_error_message);
			}
		});
	}
}
