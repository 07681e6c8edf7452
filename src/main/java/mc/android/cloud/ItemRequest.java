/*
 * Listing request; defaults are 1000 results, empty query and page token, and a null itemId
 * without an argument.
 */
package mc.android.cloud;

public class ItemRequest {
    public String itemId;
    public String pageToken;
    public int maxResults;
    public String query;

    public ItemRequest(String itemId){
        this.itemId = itemId;
        this.maxResults = 1000;
        this.query = "";
        this.pageToken = "";
    }
    public ItemRequest(){
        this(null);
    }
}
