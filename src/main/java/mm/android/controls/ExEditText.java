package mm.android.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * The ExEditText is a simple class which extends the basic EditText. Its only
 * difference is that it invokes the back-click method, no matter the keyboard
 * is in focus or not.
 */
public class ExEditText extends EditText
{
	public interface OnBackListener
	{
		public void onBack();
	}

	private OnBackListener backListener;

	/**
	 * Creates a new instance of the {ExEditText} class.
	 * 
	 * @param context
	 *            A Context object for the view.
	 * @param attrs
	 *            The xml attributes inside the layout.
	 * @param defStyle
	 *            The style applied to the class.
	 */
	public ExEditText(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	/**
	 * Creates a new instance of the {ExEditText} class.
	 * 
	 * @param context
	 *            A Context object for the view.
	 * @param attrs
	 *            The xml attributes inside the layout.
	 */
	public ExEditText(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Creates a new instance of the {ExEditText} class.
	 * 
	 * @param context
	 *            A Context object for the view.
	 */
	public ExEditText(Context context)
	{
		super(context);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event)
	{
		boolean ret;

		// Handles BACK only on key release, so the listener fires once per press and not on both
		// down and up.
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP))
		{
			if (backListener != null)
				backListener.onBack();

			// Returning false lets the system still process BACK, such as closing the keyboard,
			// after the listener has run.
			ret = false;
		}
		else
		{
			ret = super.onKeyPreIme(keyCode, event);
		}

		return ret;
	}

	/**
	 * Defines the OnBackListener-callback.
	 * 
	 * @param backListener
	 *            The OnBackListener instance that will receive the callbacks.
	 */
	public void setOnBackListener(OnBackListener backListener)
	{
		this.backListener = backListener;
	}
}
