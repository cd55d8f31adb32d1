/*
 * Stand-in for the network-service library torn.omea, which cannot be had: a small working server
 * over TCP and Java serialization, written from its callers in this project.
 */
package torn.omea.net;

/**
 * Chooses the connections that a dispatched message is pushed to.
 */
public interface BroadcastHandler {
    public boolean sendToAnonymous(Object message);

    public boolean sendToUser(User user, Object message);
}
