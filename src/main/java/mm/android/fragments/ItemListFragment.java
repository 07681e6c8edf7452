/*
 * Binds a list fragment to SessionService when it is attached and unbinds on destroy, then polls
 * the session until it is active before calling onSessionConnected. Polling runs on a Handler
 * every 50 ms with at most 20 retries, and doUnbindService cancels any poll still queued.
 */
package mm.android.fragments;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ListFragment;
import android.util.Log;

import mc.android.services.SessionService;
import mc.android.services.SessionState;

public class ItemListFragment extends ListFragment
{
	private SessionService sessionService;
	private boolean isBound = false;
	private int numTries = 0;
	private Handler waitSessionHandler;

	void doBindService()
	{
		// Binds through the hosting activity, so it runs from onAttach, where getActivity is
		// already set.
		this.isBound = this.getActivity().bindService(new Intent(this.getActivity(), SessionService.class), this.connection, Context.BIND_AUTO_CREATE);
	}

	void doUnbindService()
	{
		try
		{
			if (this.isBound)
			{
				// Cleared first, so a repeated call skips the unbind.
				this.isBound = false;
				if (this.waitSessionHandler != null)
				{
					// Drops a queued poll so it cannot fire after unbinding.
					this.waitSessionHandler.removeCallbacksAndMessages(null);
					this.waitSessionHandler = null;
				}
				this.getActivity().unbindService(this.connection);
			}
		}
		catch (Exception ex)
		{
			Log.e("LIST", "Failed to unbind service", ex);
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

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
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
			ItemListFragment.this.isBound = true;
			// Reset so that every new connection gets its full 20 retries.
			ItemListFragment.this.numTries = 0;
			ItemListFragment.this.sessionService = ((SessionService.LocalBinder) binder).getService();

			ItemListFragment.this.waitForSessionToBecomeActive();
		}

		public void onServiceDisconnected(ComponentName className)
		{
			ItemListFragment.this.sessionService = null;
		}
	};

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
			// A session that never turns active is checked at 0, 50, … 1000 ms, 21 checks in all.
			// Polling then stops and onSessionConnected is never called.
			this.numTries++;
			// A new Handler uses the current thread's looper. The field keeps only the latest
			// Handler, which is the only one with a pending post.
			this.waitSessionHandler = new Handler();
			this.waitSessionHandler.postDelayed(new Runnable()
			{
				public void run()
				{
					ItemListFragment.this.waitForSessionToBecomeActive();
				}
			}, 50);
		}
	}
}
