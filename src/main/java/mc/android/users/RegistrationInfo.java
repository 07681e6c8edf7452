package mc.android.users;

/**
 * What a new user registers with. Fields left null are not sent.
 */
public class RegistrationInfo {
    public String email;
    public String username;
    public String firstName;
    public String lastName;
    /**
     * signup replaces this with its encoded form before sending.
     */
    public String password;
    public String invitationId;
    public String paymentPlanId;
}
