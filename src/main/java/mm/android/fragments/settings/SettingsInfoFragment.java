/*
 * Shows the signed-in user's details read-only, with a sign-out button and an edit button. Edit is
 * forwarded to the parent fragment when that parent implements Listener. Once the session
 * connects, displayUserInfo fills the labels from the cached user and account. For accounts on one
 * fixed payment plan, it can also reveal an upgrade section whose button calls
 * MainActivity.purchaseClicked. For those accounts it also replaces the account-type text with
 * either a premium expiry date or FREE.
 */
package mm.android.fragments.settings;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import mc.android.accounts.Account;
import mc.android.accounts.AccountType;
import mc.android.services.SessionService;
import mc.android.users.User;

import mm.android.R;
import mm.android.activities.MainActivity;
import mm.android.fragments.BaseFragment;

public class SettingsInfoFragment extends BaseFragment
{
	/**
	 * Equals 86,400,000, which is well below the int limit of about 2.1 billion, so the product
	 * does not overflow.
	 */
	private static final int MILLIS_IN_DAY = 1000 * 60 * 60 * 24;
	private View fragView;
	
	public interface Listener{
		public void editClicked();
	}
	
	public static SettingsInfoFragment newInstance(){
		SettingsInfoFragment f = new SettingsInfoFragment();
		
		Bundle args = new Bundle();
		f.setArguments(args);
		
		return f;
	}
	
	/**
	 * Falls back to a listener that does nothing, so pressing edit has no effect when there is no
	 * parent or the parent is not a Listener.
	 */
	private Listener getListener(){
		Fragment f = getParentFragment();
		return (f instanceof Listener) ? (Listener)f : new Listener() {
			@Override
			public void editClicked() {
			}
		};
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fragView = inflater.inflate(R.layout.fragment_settings_info, container, false);
		
		Button signoutButton = (Button)fragView.findViewById(R.id.button_signout);
		signoutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// DIALOG_SIGNOUT is a request code passed through to the confirm dialog.
				showConfirmDialog(R.string.confirm_signout_title, R.string.confirm_signout_message,
						MainActivity.DIALOG_SIGNOUT);
			}
		});
		
		Button editButton = (Button)fragView.findViewById(R.id.button_edit_settings);
		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getListener().editClicked();
			}
		});
		
		return fragView;
	}

	@Override
	public void onSessionConnected(SessionService session) {
		super.onSessionConnected(session);
		
		displayUserInfo();
	}
	
	public void displayUserInfo()
	{
		User uinfo = getSession().getUserInfo();
		Account account = getSession().getAccountInfo();
		
		TextView emailView = (TextView)fragView.findViewById(R.id.value_email);
		emailView.setText(uinfo.email);
		
		TextView roomidView = (TextView)fragView.findViewById(R.id.value_username);
		roomidView.setText(uinfo.username);
		
		TextView firstName = (TextView)fragView.findViewById(R.id.value_firstname);
		firstName.setText(uinfo.firstName);
		
		TextView lastName = (TextView)fragView.findViewById(R.id.value_lastname);
		lastName.setText(uinfo.lastName);
		
		TextView accountType = (TextView)fragView.findViewById(R.id.value_account_type);
		// This is the default text; it is overwritten below for accounts on the fixed plan.
		accountType.setText(uinfo.accountType.toString());
		
		if(account.paymentPlanId.equalsIgnoreCase("E65C4F98-5AB4-43EE-99F3-49DB1359B1FD"))
		{
			Date now = new Date();
			// The upgrade section appears only when the next charge is less than 180 whole days
			// away. For example, 200 days ahead stays hidden, while a date already past gives a
			// negative count and shows it. A missing date counts as 0, so it also shows.
			if(dateDiffDays(now, account.nextChargeDate) < 180)
			{
				Button purchaseButton = (Button)fragView.findViewById(R.id.button_30day_pass);
				purchaseButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Activity act = getActivity();
						if(act != null && act instanceof MainActivity)
						{
							((MainActivity)act).purchaseClicked();
						}
					}
				});
				
				fragView.findViewById(R.id.upgrade).setVisibility(View.VISIBLE);
			}
			
			if(getSession().isPremium())
			{
				// The pattern gives the day without a leading zero, the short month name and a
				// four-digit year, in the default locale.
				SimpleDateFormat formatter = new SimpleDateFormat("d MMM yyyy");
				String typeStr = String.format("PREMIUM expires on %s", formatter.format(account.nextChargeDate));
				accountType.setText(typeStr);
			} else
			{
				accountType.setText(AccountType.FREE.toString());
			}
		}
	}
	
	/**
	 * Integer division truncates toward zero, so 1.9 days gives 1 and -1.9 days gives -1. A null
	 * on either side gives 0.
	 */
	private long dateDiffDays(Date start, Date end)
	{
		if(start == null || end == null)
			return 0;
		
		return (end.getTime() - start.getTime()) / MILLIS_IN_DAY;
	}
}
