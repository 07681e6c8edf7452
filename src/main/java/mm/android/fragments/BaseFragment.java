package mm.android.fragments;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import mc.android.services.SessionService;
import mc.android.services.SessionState;

import mm.android.activities.MainActivity;

/**
 * The BaseFragment is ought to be extended by all Fragments inside the
 * mm.android.fragments package. It basically helps each mm.android.fragment to
 * connect to services and helps to pass common tasks to the MainActivity.
 * @see MainActivity
 * @see SessionService
 */
public class BaseFragment extends Fragment
{
	private SessionService sessionService;
	private boolean isBound = false;
	private int numTries = 0;
	private Handler waitSessionHandler;
	
	private final static String TAG = "BASE_FRAGMENT";

	void doBindService()
	{
		// Binds through the application, so a retained fragment's binding outlives the activity
		// that made it; getActivity() must be non-null, so calling this before onAttach throws.
		this.isBound = this.getActivity().getApplicationContext().bindService(new Intent(this.getActivity(), SessionService.class), this.connection, Context.BIND_AUTO_CREATE);
	}

	void doUnbindService()
	{
		try
		{
			if (this.isBound)
			{
				this.isBound = false;
				if (this.waitSessionHandler != null)
				{
					this.waitSessionHandler.removeCallbacksAndMessages(null);
					this.waitSessionHandler = null;
				}
				// getActivity() can be null after detach, which would make this throw and land in
				// the catch, leaving the binding open.
				this.getActivity().getApplicationContext().unbindService(this.connection);
			}
		}
		catch (Exception ex)
		{
			Log.e(TAG, "Failed to unbind service", ex);
		}
	}

	/**
	 * Returns a reference to the main SessionService.
	 * 
	 * @return A SessionService instance.
	 * @see SessionService
	 */
	public SessionService getSession()
	{
		return this.sessionService;
	}

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.doBindService();
	}

	public void onDestroy()
	{
		super.onDestroy();
		this.doUnbindService();
	}

	/**
	 * Implement this method to be notified whenever the session service was
	 * connected.
	 * 
	 * @param session
	 *            The SessionService instance.
	 */
	protected void onSessionConnected(SessionService session)
	{}

	private ServiceConnection connection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			BaseFragment.this.isBound = true;
			BaseFragment.this.numTries = 0;
			// Holds only for an in-process SessionService, whose binder is a LocalBinder.
			BaseFragment.this.sessionService = ((SessionService.LocalBinder) binder).getService();

			BaseFragment.this.waitForSessionToBecomeActive();
		}

		public void onServiceDisconnected(ComponentName className)
		{
			// No disconnect callback is given to subclasses here, unlike BaseActivity;
			// getSession() just returns null afterwards.
			BaseFragment.this.sessionService = null;
		}
	};

	/**
	 * Shows a simple alert dialog with given title- and message-string
	 * resources.
	 * 
	 * @param titleId
	 *            The resource id of the title.
	 * @param messageId
	 *            The resource id of the message.
	 */
	public void showSimpleAlertDialog(int titleId, int messageId)
	{
		Activity activity = this.getActivity();

		if (activity != null)
			((MainActivity) activity).showSimpleAlertDialog(titleId, messageId);
	}

	/**
	 * Shows a confirm dialog with given title- and message-string resources.
	 * 
	 * @param titleid
	 *            The resource id of the title.
	 * @param messageid
	 *            The resource id of the message.
	 * @param dialogid
	 *            The ID of the dialog.
	 */
	public void showConfirmDialog(int titleid, int messageid, int dialogid, Bundle args)
	{
		Activity activity = this.getActivity();

		if (activity != null)
			((MainActivity) activity).showConfirmDialog(titleid, messageid, dialogid, args);
	}

	/**
	 * Shows a confirm dialog with given title- and message-string resources.
	 * 
	 * @param titleid
	 *            The resource id of the title.
	 * @param messageid
	 *            The resource id of the message.
	 * @param dialogid
	 *            The ID of the dialog.
	 */
	public void showConfirmDialog(int titleid, int messageid, int dialogid)
	{
		this.showConfirmDialog(titleid, messageid, dialogid, new Bundle());
	}

	/**
	 * Indicates whether the stacked list of Fragments can still be popped.
	 */
	public boolean canPopStack()
	{
		return this.getChildFragmentManager().getBackStackEntryCount() > 0;
	}

	/**
	 * Pops the next Fragment from the stack.
	 */
	public void popStack()
	{
		this.getChildFragmentManager().popBackStack();
	}

	/**
	 * Pops all Fragments on the stack until only the root-Fragment remains.
	 */
	public void popToRoot()
	{
		// A null name with INCLUSIVE pops every back-stack entry immediately, leaving only the
		// fragment added without addToBackStack.
		this.getChildFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	/**
	 * Hides the system's keyboard.
	 */
	public void hideKeyboard()
	{
		Activity act = this.getActivity();

		// call parent-activity to hide the keyboard
		if (act != null && act instanceof MainActivity)
			((MainActivity) act).hideKeyboard();
	}

	/**
	 * Same polling as BaseActivity: at most 20 retries 50 ms apart, then it silently gives up.
	 */
	private void waitForSessionToBecomeActive()
	{
		if (this.sessionService.getState() == SessionState.SESSION_ACTIVE)
		{
			if (this.waitSessionHandler != null)
			{
				this.waitSessionHandler.removeCallbacksAndMessages(null);
				this.waitSessionHandler = null;
			}
			this.onSessionConnected(this.sessionService);
		}
		else if (this.numTries < 20)
		{
			this.numTries++;
			this.waitSessionHandler = new Handler();
			this.waitSessionHandler.postDelayed(new Runnable()
			{
				public void run()
				{
					BaseFragment.this.waitForSessionToBecomeActive();
				}
			}, 50);
		}
	}
	
	public void sendEvent(String category, String action)
	{
	    Activity act = this.getActivity();

		// forward the event to the parent-activity
		if (act != null && act instanceof MainActivity)
			((MainActivity) act).sendEvent(category, action);
	}
}
