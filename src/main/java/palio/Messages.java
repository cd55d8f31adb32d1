package palio;

import java.util.ResourceBundle;

/**
 * Labels of the server's messages, from palio/messages.properties.
 */
public final class Messages {
    /**
     * The bundle is loaded once. getString throws MissingResourceException for a key the bundle
     * lacks.
     */
    private static final ResourceBundle labels = ResourceBundle.getBundle("palio.messages");

    public static String getLabel(String key) {
        return labels.getString(key);
    }
}
