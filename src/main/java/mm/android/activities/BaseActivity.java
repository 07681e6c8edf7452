package mm.android.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Map;

import mc.android.services.SessionService;
import mc.android.services.SessionState;

import mm.android.R;

/**
 * The BaseActivity is ought to be extended by all Activities inside the mm.android.activites package.
 * It basically helps each mm.android.activity to connect to services.
 */
public class BaseActivity extends FragmentActivity 
{
	/**
	 * Set when the binder arrives and cleared on service disconnect, so it stays null before
	 * binding completes and after the service goes away.
	 */
	private SessionService sessionService;
    private boolean isBound = false;
    /**
     * Counts polls of the session state; reset on each connect and capped at 20, so with a 50 ms
     * delay the wait lasts about one second.
     */
    private int numTries = 0;
    private Handler waitSessionHandler;
    
    protected static final String TAG = BaseActivity.class.getSimpleName();
    
    private Tracker tracker;
    
    /**
     * Returns a reference to the main SessionService.
     * @return A SessionService instance.
     * @see SessionService
     */
	public SessionService getSession() 
	{
		if (this.sessionService == null) 
		{
			Log.d(TAG, "getSession() called on an empty session");
		}
		
		return this.sessionService;
	}
	
	/**
	 * Implement this method to be notified whenever the main SessionService was connected.
	 * @param session The main SessionService.
	 */
	protected void onSessionConnected(SessionService session) 
	{
		Log.d(TAG, "Session service connected");
	}
	
	/**
	 * Implement this method to be notified whenever the main SessionService was disconnected. 
	 */
	protected void onSessionDisconnected() {}
	
	void doBindService() 
	{
	    // Binding goes through the parent activity when one exists, so the same context must be
	    // used in doUnbindService or the unbind fails.
	    Activity a = this.getParent();
	    
	    if (a == null)
	    	a = this;
	    
		this.isBound = a.bindService(new Intent(this, SessionService.class), this.mConnection, Context.BIND_AUTO_CREATE);
	}
	
	void doUnbindService() 
	{
	    try 
	    {
	        // isBound is set once the bind is made, so destroying before the connection arrives
	        // still unbinds.
	        if (this.isBound) 
	        {
	            this.isBound = false;
	            if (this.waitSessionHandler != null) 
	            {
	            	// Pending polls are dropped first so waitForSessionToBecomeActive never runs
	            	// after unbinding.
	            	this.waitSessionHandler.removeCallbacksAndMessages(null);
	            	this.waitSessionHandler = null;
	            }
  
		    Activity a = this.getParent();
		    
		    if (a == null)
		    	a = this;
		    
		    a.unbindService(this.mConnection);

	        }
	    } 
	    catch (Exception ex) 
	    {
	    	// Unbinding a connection that is not registered throws, and it is logged here rather
	    	// than allowed to crash onDestroy.
	    	Log.e("BaseActivity", "Failed to unbind service", ex);
	    }
	}
	
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		this.doBindService();
	}
	
	protected void onDestroy() 
	{
		super.onDestroy();
		this.doUnbindService();
	}
	
	/**
	 * Determines whether this activity is being displayed on an x-large screen.
	 */
	public boolean isXLarge()
	{
		return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}
	
	/**
	 * Determines whether this activity is being displayed on a large screen.
	 */
	public boolean isLarge()
	{
		return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	
	/**
	 * Determines whether this activity is being displayed on a tablet.
	 */
	public boolean isTablet()
	{
		return isLarge() || isXLarge();
	}
	
	/**
	 * Determines whether this activity is being displayed on a phone.
	 */
	public boolean isPhone()
	{
		return !isTablet();
	}
	
	private ServiceConnection mConnection = new ServiceConnection() 
	{
	    @Override
	    public void onServiceConnected(ComponentName className, IBinder binder) 
	    {
	        BaseActivity.this.isBound = true;
	        BaseActivity.this.numTries = 0;
	        // The cast holds only because the binder comes from SessionService in this process; a
	        // remote binder would fail here.
	        BaseActivity.this.sessionService = ((SessionService.LocalBinder)binder).getService();
	        
	        BaseActivity.this.waitForSessionToBecomeActive();
	    }

	    @Override
	    public void onServiceDisconnected(ComponentName className) 
	    {
	    	// Subclasses are told before the reference is cleared, so getSession() still returns
	    	// the old service during the callback.
	    	BaseActivity.this.onSessionDisconnected();
	    	BaseActivity.this.sessionService = null;
	    }
	};
	
	/**
	 * Polls every 50 ms until the session is active. After 20 failed tries it stops without
	 * calling onSessionConnected, so subclasses get no signal.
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
            
            BaseActivity.this.onSessionConnected(sessionService);
        } 
        else if (this.numTries < 20) 
        { 
            this.numTries++;
            // A new Handler replaces the old one on every retry; it binds to the calling thread's
            // looper, which here is the main thread.
            this.waitSessionHandler = new Handler();
            this.waitSessionHandler.postDelayed(new Runnable() 
            {
                public void run() { BaseActivity.this.waitForSessionToBecomeActive(); }
            }, 50);
        }
    }
	
	/**
	 * Synchronized so concurrent callers create only one tracker, built lazily from the
	 * R.xml.analytics configuration.
	 */
	synchronized Tracker getTracker() 
	{
	    if (this.tracker == null) 
	    {
	    	GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
		    this.tracker = analytics.newTracker(R.xml.analytics);
	    }
	    
	    return this.tracker;
	}
	
	public void sendEvent(String category, String action)
	{
	    HitBuilders.EventBuilder eb = new HitBuilders.EventBuilder();
	    eb.setAction(action);
	    eb.setCategory(category);
	    
	    Map<String,String> map = eb.build();
	    
	    this.getTracker().send(map);
	}
}
