package palio.services.users;

import palio.pelements.PSession;

import torn.omea.net.User;

/**
 * A user of a service, logged in through a session of an instance.
 */
public class SessionUser implements User {
    private final PSession session;

    public SessionUser(PSession session) {
        this.session = session;
    }

    /**
     * The instance name comes from the session, which works even when the session is anonymous and
     * has no user.
     */
    public String getInstanceName() {
        return session.getInstance().getName();
    }
}
