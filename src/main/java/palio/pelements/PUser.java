package palio.pelements;

import java.util.HashMap;

import palio.Instance;

/**
 * A user of an instance.
 */
public class PUser {
    private final Instance instance;
    private final Long id;
    private final String name;

    public PUser(Instance instance, Long id, String name) {
        this.instance = instance;
        this.id = id;
        this.name = name;
    }

    public Instance getInstance() {
        return instance;
    }

    public Long getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Opens a new session of this user; the old one, if any, is dropped from its instance.
     */
    public PSession login(String clientIP, HashMap headers, PSession old) {
        // The old session is removed from its own instance before the new one gets an ID, so it
        // can no longer be found by its old ID.
        if (old != null) {
            old.getInstance().removeSession(old.getID());
        }
        return new PSession(instance, this, clientIP, headers);
    }
}
