package palio.pelements;

import java.util.HashMap;

import palio.Instance;

/**
 * A session of an instance, anonymous when it has no user.
 */
public class PSession {
    private final Instance instance;
    private final PUser user;
    private final Long id;
    /**
     * The field is volatile, so a time written by one request thread is seen by the others.
     */
    private volatile long lastUsed;

    /**
     * Registers the new session with its instance under a new ID.
     */
    public PSession(Instance instance, PUser user, String clientIP, HashMap headers) {
        this.instance = instance;
        this.user = user;
        // Constructing a session is what registers it. instance and user are assigned before it is
        // stored in the instance.
        this.id = instance.addSession(this);
        activate();
    }

    /**
     * Records the last use of the session.
     */
    public void activate() {
        lastUsed = System.currentTimeMillis();
    }

    public Instance getInstance() {
        return instance;
    }

    public Long getID() {
        return id;
    }

    public Long getUserID() {
        return user != null ? user.getID() : null;
    }

    public String getUserName() {
        return user != null ? user.getName() : null;
    }
}
