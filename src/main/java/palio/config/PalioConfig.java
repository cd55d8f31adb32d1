package palio.config;

/**
 * Server settings; the start sets them from its init-params.
 */
public final class PalioConfig {
    private static String charset = "UTF-8";

    public static String getCharset() {
        return charset;
    }

    public static void setCharset(String charset) {
        PalioConfig.charset = charset;
    }
}
