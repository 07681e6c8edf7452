/*
 * A checked exception that carries a numeric status code with its message or cause.
 */
package mc.android;

public class ServiceException extends Exception {

	private final int statusCode;
	
	/**
	 * When no status code is given, it defaults to 1001.
	 */
	public ServiceException(String message) {
		super(message);
		statusCode = 1001; 
	}

	public ServiceException(int statusCode, Throwable throwable) {
		super(throwable);
		this.statusCode = statusCode;
	}

	public ServiceException(int statusCode, String message) {
		super(message);
		this.statusCode = statusCode;
	}
	
	public int getStatusCode() {
		return statusCode;
	}
}
