/*
 * Stand-in for the network-service library torn.omea, which cannot be had: a small working server
 * over TCP and Java serialization, written from its callers in this project.
 */
package torn.omea.net;

import torn.omea.framework.errors.OmeaException;

public interface Server {
    public void setServiceProvider(String name, ServiceAgent agent);

    public boolean isUserListening(User user);

    public void dispatchMessage(String name, Object message, BroadcastHandler handler);

    public void sendToUser(String name, User user, Object message) throws OmeaException;
}
