package mc.android;

/**
 * Produces a value on demand, with no argument.
 */
public interface Supplier<T> {
	/**
	 * Get a single result from a Supplier.
	 * @return a single result from a Supplier.
	 */
	public T get(); 
}
