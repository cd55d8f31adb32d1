package palio.services.users;

import palio.pelements.PUser;

import torn.omea.net.User;

/**
 * A user of a service, logged in as a user of an instance.
 */
public class PalioUser implements User {
    private final PUser user;

    public PalioUser(PUser user) {
        this.user = user;
    }

    /**
     * The instance name comes from the wrapped user, not from any session.
     */
    public String getInstanceName() {
        return user.getInstance().getName();
    }
}
