package palio;

/**
 * Checked exception of the server.
 */
public class PalioException extends Exception {
    public PalioException(String message) {
        super(message);
    }

    public PalioException(Throwable cause) {
        super(cause);
    }

    /**
     * Wraps any throwable into a PalioException, keeping one that already is.
     */
    public static PalioException putException(Throwable e) {
        // An existing PalioException is returned as is, so repeated wrapping never nests one
        // inside another.
        return e instanceof PalioException ? (PalioException) e : new PalioException(e);
    }
}
