package palio.listeners;

import java.util.Properties;

import palio.Instance;

/**
 * A listener of the server, for all instances or bound to one.
 */
public abstract class PalioListener {
    protected final Instance instance;
    private final String listener;

    protected PalioListener(String listener, Instance instance, Properties properties) {
        this.listener = listener;
        this.instance = instance;
    }

    /**
     * Names the listener.
     */
    public String info() {
        // This returns the name given to the constructor. Subclasses release their resources in
        // close.
        return listener;
    }

    public abstract void close();
}
