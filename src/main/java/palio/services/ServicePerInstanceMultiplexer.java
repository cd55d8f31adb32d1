/*
 * Splits a shared service by Palio instance: each user is grouped under the instance it names, and
 * each group gets its own service agent built by the subclass. That agent sees a Server view that
 * only reaches its instance's users. The view forwards to the shared server, filtering listening
 * checks and broadcasts by instance name.
 */
package palio.services;

import palio.Instance;
import palio.services.users.PalioUser;
import palio.services.users.SessionUser;

import torn.omea.framework.errors.OmeaException;
import torn.omea.net.BroadcastHandler;
import torn.omea.net.Server;
import torn.omea.net.ServiceAgent;
import torn.omea.net.ServiceMultiplexer14;
import torn.omea.net.User;

/**
 * Multiplexer which dispatches calls between different instances. It also hides users of
 * other instances by multiplexing them by instances.  
 *
 */
public abstract class ServicePerInstanceMultiplexer extends ServiceMultiplexer14 {
    private final Server server;
    
    public ServicePerInstanceMultiplexer(Server server) {
        this.server = server;
    }
    
    protected Object getUserGroup(User user) {
        return Instance.getInstance(getInstanceName(user));
    }
    
    private String getInstanceName(User user) {
        // Users that are not PalioUser must be SessionUser, or the cast throws.
        if (user instanceof PalioUser) return ((PalioUser)user).getInstanceName();
        else return ((SessionUser)user).getInstanceName();
    }
    
    protected ServiceAgent createServiceForUserGroup(final Object instance) {
        // The view compares names, so a user counts as part of the group only when its instance
        // name equals this instance's name.
        return createServiceForInstance((Instance)instance,new Server() {
            // Provider registration through this view is ignored.
            public void setServiceProvider(String name,ServiceAgent agent) {}

            public boolean isUserListening(User user) {
                return ((Instance)instance).getName().equals(getInstanceName(user)) && server.isUserListening(user);
            }

            public void dispatchMessage(String name,Object message,final BroadcastHandler handler) {
                server.dispatchMessage(name,message,new BroadcastHandler() {
                    // Broadcasts never go to anonymous receivers, and the original handler is only
                    // called for users of this instance.
                    public boolean sendToAnonymous(Object message) { return false; }
                    
                    public boolean sendToUser(User user,Object message) {
                        return ((Instance)instance).getName().equals(getInstanceName(user)) && handler.sendToUser(user,message);
                    }
                });
            }

            // Direct sends pass straight to the shared server without the instance check.
            public void sendToUser(String name, User user, Object message) throws OmeaException {
                server.sendToUser(name,user,message);
            }
        });
    }
    
    /**
     * Delegates into instance-specific service.
     * @param instance instance to service to.
     * @param server server restricted to the users of the instance.
     * @return ServiceAgent for specified Instance.
     */
    protected abstract ServiceAgent createServiceForInstance(Instance instance,Server server);
}
