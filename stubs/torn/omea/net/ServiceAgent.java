/*
 * Stand-in for the network-service library torn.omea, which cannot be had: a small working server
 * over TCP and Java serialization, written from its callers in this project.
 */
package torn.omea.net;

import torn.omea.framework.errors.OmeaException;

/**
 * Serves the calls of one service; its result is answered to the caller.
 */
public interface ServiceAgent {
    public Object performCall(Call call) throws OmeaException;
}
