/*
 * Runs a network server for a Palio listener and logs callers in per Palio instance. The
 * constructor picks the port, starts the server with a delegate that routes each login to
 * doAuthorization, and lets the subclass register its services. Logins go to one authorization
 * performer per instance, created on first use and kept in a locked map so its cache can later be
 * cleared. A provider built with an instance serves only that instance.
 */
package palio.services;

import java.util.HashMap;
import java.util.Properties;

import palio.Instance;
import palio.Logger;
import palio.PalioException;
import palio.listeners.PalioListener;
import palio.resources.PResources;

import torn.omea.framework.errors.OmeaException;
import torn.omea.net.Call;
import torn.omea.net.DefaultServer;
import torn.omea.net.GenericServer;
import torn.omea.net.User;

 public abstract class AbstractServiceProvider extends PalioListener {
    private final GenericServer server; 
    private final int port;
    
    protected AbstractServiceProvider(String listener,Properties properties) throws PalioException {
        this(listener,null,properties);
    }
    
    protected AbstractServiceProvider(String listener,Instance instance,Properties properties) throws PalioException {
        super(listener,instance,properties);
        // properties must not be null, and a non-numeric port value makes parseInt throw.
        String _port = properties.getProperty("port");
        // getDefaultPort and enableAllServices are called from this constructor, so subclass
        // versions run before the subclass's own fields are set.
        this.port = _port != null ? Integer.parseInt(_port) : getDefaultPort();
        try { server = new DefaultServer(port,new GenericServer.Delegate() {
			public User performAuthorization(Call call) throws OmeaException {
				return doAuthorization(call);
			} // performAuthorization() 
        }); }
        catch (OmeaException e) { throw new PalioException(e); }
        enableAllServices(server);
        if (instance != null) Logger.info(PResources.get("services/service-instance-started",
                "service",this.getServiceName(),"instance",instance.getName(),"port",Integer.toString(port)));
        else Logger.info(PResources.get("services/service-started","service",this.getServiceName(),"port",Integer.toString(port)));
    }
    
    public String info() {
        // Adds the server's call count to the parent's info text.
        return new StringBuffer(128).
            append(super.info()).append(" count: ").append(server.getCallCount()).toString();
    }
    
    public void close() {
    	Logger.info(PResources.get("services/service-shutdown","service",this.getServiceName(),"port",Integer.toString(port)));
        server.shutdown();
    }
    
    protected abstract int getDefaultPort();
    
    protected String getServiceName() {
        // Uses the runtime class's simple name, so a class a.b.MailService gives MailService, and
        // a class with no package keeps its full name.
        String listenerName = this.getClass().getName();
        int index = listenerName.lastIndexOf(".");
        return index == -1 ? listenerName : listenerName.substring(index+1);
    }
    
    protected abstract class AbstractAuthorizationPerformer {
        protected final Instance instance;
        
        public AbstractAuthorizationPerformer(Instance instance) {
            this.instance = instance;
        }
        
        public abstract User loginIntoService(Object[] login) throws PalioException;
        
        public abstract void clearCache();
    } // AbstractAuthorizationPerformer

    protected abstract AbstractAuthorizationPerformer createAuthorizationPerformer(Instance instance);

    protected abstract void enableAllServices(GenericServer server);
    
    /* * Authorization * */
    
    private User doAuthorization(Call call) throws OmeaException {
        // The call payload must be an Object[] whose first element is the instance name; an empty
        // or null payload yields a null user.
        Object[] login = (Object[])call.listenTo();
        if (login == null || login.length == 0) return null;
        Instance instance = Instance.getInstance((String)login[0]);
        try {
            // An unknown instance name or a failed login reaches the server as an OmeaException
            // wrapping the PalioException.
            if (instance == null) throw new PalioException(PResources.get("services/no-such-instance","name",(String)login[0]));
            return getAuthorizationPerformer(instance).loginIntoService(login);
        }
        catch (PalioException e) { throw new OmeaException(e); }
    }
    
    private final HashMap<Instance,AbstractAuthorizationPerformer> authorizationPerformers = 
        new HashMap<Instance,AbstractAuthorizationPerformer>();
    
    /**
     * Clean cache for specified instance.
     * @param instance instance whose authorization cache is cleared
     */
    public final void clearAuthorizationCache(Instance instance) {
        synchronized (authorizationPerformers) {
            AbstractAuthorizationPerformer performer = authorizationPerformers.get(instance);
            // Nothing is cleared for an instance that has never logged anyone in, as no performer
            // exists for it yet.
            if (performer == null) return;
            performer.clearCache();
        }
    }
    
    private AbstractAuthorizationPerformer getAuthorizationPerformer(Instance instance) throws PalioException {
        // A provider tied to one instance refuses all others before any performer is created.
        if (this.instance != null && this.instance != instance) 
            throw new PalioException(PResources.get("services/instance-not-allowed","name",instance.getName()));
        AbstractAuthorizationPerformer performer;
        // Lookup and creation share one lock, so each instance gets exactly one performer even
        // under concurrent logins.
        synchronized (authorizationPerformers) {
            performer = authorizationPerformers.get(instance);
            if (performer == null) {
                performer = createAuthorizationPerformer(instance);
                authorizationPerformers.put(instance,performer);
            } // create
        }
        return performer;
    }
}
