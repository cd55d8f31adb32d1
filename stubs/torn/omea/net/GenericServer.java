/*
 * Stand-in for the network-service library torn.omea, which cannot be had: a small working server
 * over TCP and Java serialization, written from its callers in this project.
 */
package torn.omea.net;

import torn.omea.framework.errors.OmeaException;

public abstract class GenericServer implements Server {
    /**
     * Authorizes the login object of a new connection: returns its user, null for anonymous.
     */
    public interface Delegate {
        public User performAuthorization(Call call) throws OmeaException;
    }

    public abstract int getCallCount();

    public abstract void shutdown();
}
