/*
 * A one-method callback that receives a value; the service interfaces deliver both results and
 * errors through it.
 */
package mc.android;

public interface Consumer<T> {
	public void accept(T value); 
}
