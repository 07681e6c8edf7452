/*
 * Token data returned by a connector's obtain or refresh calls.
 */
package mc.android.cloud;

import java.util.Date;

public class CloudProviderToken {
    public String accessToken;
    public String refreshToken;
    public Date expiresAt;
}
