package mc.android.services;

/**
 * Whether the session service is ready for its clients.
 */
public enum SessionState {
    /**
     * The runtime and caches are not yet built in this state.
     */
    SESSION_INACTIVE,
    SESSION_ACTIVE
}
