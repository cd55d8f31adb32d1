/*
 * Stand-in for the network-service library torn.omea, which cannot be had: a small working server
 * over TCP and Java serialization, written from its callers in this project.
 */
package torn.omea.net;

import java.util.HashMap;

import torn.omea.framework.errors.OmeaException;

/**
 * Hands each call to the agent of its user's group, made once per group.
 */
public abstract class ServiceMultiplexer14 implements ServiceAgent {
    private final HashMap<Object, ServiceAgent> agents = new HashMap<Object, ServiceAgent>();

    protected abstract Object getUserGroup(User user);

    protected abstract ServiceAgent createServiceForUserGroup(Object group);

    public Object performCall(Call call) throws OmeaException {
        Object group = getUserGroup(call.getUser());
        ServiceAgent agent;
        synchronized (agents) {
            agent = agents.get(group);
            if (agent == null) {
                agent = createServiceForUserGroup(group);
                agents.put(group, agent);
            }
        }
        return agent.performCall(call);
    }
}
