/*
 * A page of items plus the token for requesting the next page.
 */
package mc.android.cloud;

import java.util.ArrayList;

public class ItemList extends ArrayList<Item> {
    public String nextPageToken;
}
