/*
 * Serializable description of one file or folder in a cloud listing, with JSON metadata carried
 * across serialization as text.
 */
package mc.android.cloud;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

public class Item implements Serializable {
    public String itemId;
    public String title;
    public Date dateModified;
    public boolean isFolder;
    public String contentType;
    public long length;
    transient public JSONObject metadata = new JSONObject();

    // metadata is not serializable, so it is written as its JSON text
    private synchronized void writeObject(ObjectOutputStream oos) throws IOException {
        oos.defaultWriteObject();
        // A null metadata is written as an empty object; readObject must read the string in this
        // same order, after the default fields.
        oos.writeObject(this.metadata != null ? this.metadata.toString() : "{}");
    }
    private void readObject(ObjectInputStream ois)throws ClassNotFoundException, IOException{
        ois.defaultReadObject();
        loadJSON((String) ois.readObject());
    }
    /**
     * Text that fails to parse leaves an empty object, so metadata is never null after
     * deserialization.
     */
    private void loadJSON(String json){
        try {
            this.metadata = new JSONObject(json);
        } catch (Exception ex){
            this.metadata = new JSONObject();
        }
    }

}
