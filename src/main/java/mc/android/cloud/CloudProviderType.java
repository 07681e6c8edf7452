/*
 * Cloud service kinds, each with an integer code and the string stored in the providers table.
 */
package mc.android.cloud;

public enum CloudProviderType {
    ANY(0, "ANY"),
    GDRIVE(1, "GDRIVE"),
    ONEDRIVE(2, "ONEDRIVE"),
    BOX(3, "BOX"),
    DROPBOX(4, "DROPBOX");
    private final String strVal;
    private final int value;
    CloudProviderType(int value, String strVal){
        this.value = value;
        this.strVal = strVal;
    }
    public int toInt(){
        return this.value;
    }
    /**
     * Returns the fixed string rather than the constant's name, and this is the form written to
     * storage.
     */
    public String toString(){
        return this.strVal;
    }
    /**
     * Both lookups return null when nothing matches; fromString ignores case, so "gdrive" yields
     * GDRIVE.
     */
    public static CloudProviderType fromInt(int value) {
        CloudProviderType retVal = null;
        for (CloudProviderType type : CloudProviderType.values()) {
            if(type.toInt() == value){
                retVal = type;
                break;
            }
        }

        return retVal;
    }
    public static CloudProviderType fromString(String value) {
        CloudProviderType retVal = null;
        for (CloudProviderType type : CloudProviderType.values()) {
            if(type.toString().equalsIgnoreCase(value)){
                retVal = type;
                break;
            }
        }

        return retVal;
    }
}
