/*
 * Pairs a timestamp string with a collection of items; the collection starts as an empty
 * ArrayList.
 */
package mc.android;

import java.util.ArrayList;
import java.util.Collection;

public class ItemCollection<T> {
	
	public String timestamp;
	public Collection<T> items;
	
	public ItemCollection() {
		items = new ArrayList<T>();
	}
}
