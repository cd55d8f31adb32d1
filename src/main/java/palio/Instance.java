/*
 * Keeps a process-wide registry of instances loaded from subfolders, each with its properties,
 * pages read on first use, sessions under random IDs and connectors created on first use. The
 * servlet loads the registry once, looks an instance up by name on each request, fetches the page,
 * and binds the request's Current to the running thread through a thread-local that it must clear
 * afterwards. The locks differ by map: the registry and the sessions lock on the map itself, while
 * pages and connectors lock on the instance.
 */
package palio;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Properties;

import palio.config.PalioConfig;
import palio.connectors.DB2SQLConnector;
import palio.connectors.SQLPalioConnector;
import palio.pelements.PPage;
import palio.pelements.PSession;

/**
 * An instance of the server: a folder with its instance.properties and its pages CODE.groovy.
 */
public final class Instance {
    private static final HashMap<String, Instance> instances = new HashMap<String, Instance>();
    /**
     * A page's code can find its request here without having it passed in; a pooled thread keeps
     * the value until it is set back to null.
     */
    private static final ThreadLocal<Current> current = new ThreadLocal<Current>();
    private static final SecureRandom random = new SecureRandom();

    private final String name;
    private final File folder;
    private final Properties properties = new Properties();
    private final HashMap<String, PPage> pages = new HashMap<String, PPage>();
    /**
     * Keyed by the IDs from addSession and guarded by locking this map, not the instance.
     */
    private final HashMap<Long, PSession> sessions = new HashMap<Long, PSession>();
    private final HashMap<String, SQLPalioConnector> connectors = new HashMap<String, SQLPalioConnector>();
    /**
     * Last ID given to a page, so the first page loaded gets 1; guarded by the instance lock in
     * getPage.
     */
    private long lastPageID = 0;

    private Instance(File folder) throws IOException {
        this.name = folder.getName();
        this.folder = folder;
        InputStream in = new FileInputStream(new File(folder, "instance.properties"));
        try {
            properties.load(in);
        } finally {
            in.close();
        }
    }

    /**
     * Loads each subfolder of the folder that holds an instance.properties as an instance named
     * after it.
     */
    public static void load(File folder) throws IOException {
        File[] files = folder.listFiles();
        // listFiles returns null when the path is not a readable folder, so a wrong instances path
        // fails here instead of loading nothing.
        if (files == null) {
            throw new IOException("No instances folder " + folder);
        }
        for (File file : files) {
            if (new File(file, "instance.properties").isFile()) {
                Instance instance = new Instance(file);
                synchronized (instances) {
                    // Calling load again replaces an instance of the same name, and with it that
                    // instance's pages and sessions.
                    instances.put(instance.name, instance);
                }
                Logger.info("Instance " + instance.name + " loaded from " + file);
            }
        }
    }

    public static Instance getInstance(String name) {
        synchronized (instances) {
            return instances.get(name);
        }
    }

    /**
     * Returns the Current of the request that this thread runs.
     */
    public static Current getCurrent() {
        return current.get();
    }

    static void setCurrent(Current request) {
        current.set(request);
    }

    public String getName() {
        return name;
    }

    public boolean isSessionCookies() {
        // Defaults to true when the key is absent; any value other than true, in any case, turns
        // cookies off.
        return Boolean.parseBoolean(properties.getProperty("sessionCookies", "true"));
    }

    /**
     * Returns the page of the code, loaded on first use with the next ID, or null when there is
     * none.
     */
    synchronized PPage getPage(String code) throws IOException {
        PPage page = pages.get(code);
        File file = new File(folder, code + ".groovy");
        // A page is read once and then served from the map even if its file changes; a code with
        // no file gives null, which the servlet answers with 404.
        if (page == null && file.isFile()) {
            String source = new String(Files.readAllBytes(file.toPath()), Charset.forName(PalioConfig.getCharset()));
            // Pre-increment, so IDs start at 1 and each newly loaded page takes the next one.
            page = new PPage(++lastPageID, code, source);
            pages.put(code, page);
        }
        return page;
    }

    /**
     * Registers the session under a new ID and returns the ID.
     */
    public Long addSession(PSession session) {
        synchronized (sessions) {
            Long id;
            do {
                // Masking off the sign bit keeps IDs between 0 and Long.MAX_VALUE; the loop draws
                // again when the ID is already in use.
                id = random.nextLong() & Long.MAX_VALUE;
            } while (sessions.containsKey(id));
            sessions.put(id, session);
            return id;
        }
    }

    public void removeSession(Long id) {
        synchronized (sessions) {
            sessions.remove(id);
        }
    }

    PSession getSession(Long id) {
        synchronized (sessions) {
            return sessions.get(id);
        }
    }

    /**
     * Returns the connector NAME of connector.NAME.url, created on first use with the other
     * connector.NAME.* keys as its properties.
     */
    public synchronized SQLPalioConnector getConnector(String connectorName) throws PalioException {
        SQLPalioConnector connector = connectors.get(connectorName);
        if (connector == null) {
            // For NAME db the prefix is connector.db., so connector.db.user becomes the connector
            // property user.
            String prefix = "connector." + connectorName + '.';
            String url = properties.getProperty(prefix + "url");
            // Only URLs that DB2SQLConnector accepts get a connector; any other fails with the URL
            // in the message.
            if (!DB2SQLConnector.acceptsURL(url)) {
                throw new PalioException("No connector for URL " + url);
            }
            Properties connectorProperties = new Properties();
            for (String key : properties.stringPropertyNames()) {
                // The url key is left out of the connector's own properties.
                if (key.startsWith(prefix) && !key.equals(prefix + "url")) {
                    connectorProperties.setProperty(key.substring(prefix.length()), properties.getProperty(key));
                }
            }
            connector = new DB2SQLConnector(url, connectorProperties);
            // Cached by name, so later calls share one connector and, through it, one connection.
            connectors.put(connectorName, connector);
        }
        return connector;
    }
}
