/*
 * Stand-in for the network-service library torn.omea, which cannot be had: a small working server
 * over TCP and Java serialization, written from its callers in this project.
 */
package torn.omea.net;

/**
 * One call of a client: its user (null: anonymous) and the object it sent.
 */
public class Call {
    private final User user;
    private final Object argument;

    public Call(User user, Object argument) {
        this.user = user;
        this.argument = argument;
    }

    public Object listenTo() {
        return argument;
    }

    public User getUser() {
        return user;
    }
}
