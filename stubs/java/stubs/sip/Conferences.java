// What the SIP replacement asks of the product-server replacement: attendees' passwords, and who joins and leaves.
package stubs.sip;

/**
 * The conference is the meeting id (the INVITE's Request-URI user), the user the attendee id (the From user).
 * Called on the SIP stack's threads.
 */
public interface Conferences {

    /** The attendee's SIP password (the meeting's AVPassword), or null if the meeting has no such attendee. */
    String password(String conference, String user);

    /** The attendee's call is up (the ACK to the server's 200 OK came). */
    void joined(String conference, String user);

    /** The attendee hung up a call that was up. */
    void left(String conference, String user);
}
