package palio.config;

/**
 * Server settings; the start sets them from its init-params.
 */
public final class PalioConfig {
    /**
     * These fields are static and unsynchronised; the servlet sets them in init, before it serves
     * requests.
     */
    private static String charset = "UTF-8";
    /**
     * 10485760 bytes is 10 MiB.
     */
    private static long uploadSizeMax = 10485760;

    public static String getCharset() {
        return charset;
    }

    public static void setCharset(String charset) {
        PalioConfig.charset = charset;
    }

    /** The largest multipart request, in bytes, that a page is given; -1 for no limit. */
    public static long getUploadSizeMax() {
        return uploadSizeMax;
    }

    public static void setUploadSizeMax(long uploadSizeMax) {
        PalioConfig.uploadSizeMax = uploadSizeMax;
    }
}
