package palio.pelements;

/**
 * A page of an instance: its Groovy source under its code.
 */
public class PPage {
    /**
     * The ID is unique only within its instance, which numbers pages from 1 in the order they
     * load.
     */
    private final Long id;
    private final String code;
    private final String source;

    public PPage(Long id, String code, String source) {
        this.id = id;
        this.code = code;
        this.source = source;
    }

    public Long getID() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public String getSource() {
        return source;
    }
}
