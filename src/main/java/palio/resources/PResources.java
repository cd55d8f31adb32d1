package palio.resources;

import java.util.ResourceBundle;

/**
 * Texts of the server, from palio/resources/resources.properties.
 */
public final class PResources {
    private static final ResourceBundle texts = ResourceBundle.getBundle("palio.resources.resources");

    /**
     * Returns the text of the key with each {name} of the name/value pairs filled in.
     */
    public static String get(String key, String... nameValuePairs) {
        String text = texts.getString(key);
        // Pairs are read two at a time, and a trailing name without a value is ignored. For
        // example, ("n", "5") turns "{n} items" into "5 items".
        for (int i = 0; i + 1 < nameValuePairs.length; i += 2) {
            text = text.replace('{' + nameValuePairs[i] + '}', String.valueOf(nameValuePairs[i + 1]));
        }
        return text;
    }
}
