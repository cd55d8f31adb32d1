/*
 * Stand-in for the network-service library torn.omea, which cannot be had: a small working server
 * over TCP and Java serialization, written from its callers in this project.
 */
package torn.omea.framework.errors;

public class OmeaException extends Exception {
    public OmeaException(String message) {
        super(message);
    }

    public OmeaException(Throwable cause) {
        super(cause);
    }
}
