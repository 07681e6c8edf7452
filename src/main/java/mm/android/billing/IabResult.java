package mm.android.billing;

/**
 * Represents the result of an in-app billing operation. A result is composed of
 * a response code (an integer) and possibly a message (String). You can get
 * those by calling { IabResult.getResponse()} and
 * {@link IabResult#getMessage()}, respectively. You can also inquire whether
 * the result is a success or a failure by calling {@link #isSuccess()} and
 * {@link #isFailure()}.
 */
public class IabResult
{
	int mResponse;
	String mMessage;

	/**
	 * Creates a new instance of the {IabResult} class.
	 * 
	 * @param response
	 *            The response flag.
	 * @param message
	 *            The message to show.
	 */
	public IabResult(int response, String message)
	{
		this.mResponse = response;

		// A blank or whitespace-only message falls back to the description of the code; otherwise
		// the description is appended, e.g. "Purchase failed (response: <desc>)".
		if (message == null || message.trim().length() == 0)
			this.mMessage = IabHelper.getResponseDesc(response);
		else
			this.mMessage = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
	}

	/**
	 * Returns the response flag.
	 */
	public int getResponse()
	{
		return this.mResponse;
	}

	/**
	 * Returns the message.
	 */
	public String getMessage()
	{
		return this.mMessage;
	}

	/**
	 * Returns whether the response flag does not indicate an error.
	 */
	public boolean isSuccess()
	{
		// 0 is the billing response code for success
		return this.mResponse == 0;
	}

	/**
	 * Returns whether the response flag indicates an error.
	 */
	public boolean isFailure()
	{
		// Any nonzero code counts as a failure, including codes that carry no error message.
		return !this.isSuccess();
	}

	/**
	 * Returns a string representation of the response flag and it's internal
	 * message (if existent).
	 */
	public String toString()
	{
		return "IabResult: " + getMessage();
	}
}
