/*
 * Holds what one object execution needs: the object, its ID and code, the positional params passed
 * to it, and a map of local params that the execution sets and reads by name.
 */
package palio;

import java.util.HashMap;

/**
 * One executed object: its params and its local ('@') params.
 */
public class ObjectExecutionContext {
    private final Object object;
    private final Long id;
    private final String code;
    private final Object[] params;
    /**
     * Created empty for each context, so locals never carry over between executions; a name that
     * was never set reads as null.
     */
    private final HashMap locals = new HashMap();

    public ObjectExecutionContext(Object object, Long id, String code, Object[] params) {
        this.object = object;
        this.id = id;
        this.code = code;
        this.params = params;
    }

    public Object getObject() {
        return object;
    }

    public Long getID() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public Object[] getParams() {
        return params;
    }

    public int getParamsCount() {
        // A null params array counts as zero params.
        return params != null ? params.length : 0;
    }

    public Object getLocal(String name) {
        return locals.get(name);
    }

    public void setLocal(String name, Object value) {
        locals.put(name, value);
    }
}
