/*
 * Serializable record of one stored cloud account: row id, service type, tokens, label and expiry.
 */
package mc.android.cloud;

import java.io.Serializable;
import java.util.Date;

public class CloudProvider implements Serializable {
    public String providerId;
    public CloudProviderType type;
    public String accessToken;
    public String refreshToken;
    public String label;
    public Date expiresAt;
}
