/*
 * Holds the state of one execution of a page or scheduled task: the calling instance, the session,
 * request parameters, servlet request and response, the output writer, the page and the current
 * object execution context, plus data that modules attach. All parameters live in one map, where a
 * value may be a bare object or an Object[] array, and the readers turn either form into what they
 * return. The full constructor copies the given parameters, stores _PageID, activates the session
 * and merges multipart form fields and uploaded files into that same map. Names starting with '@'
 * go to the ObjectExecutionContext and all other names go to the global map. Error reports carry
 * instance, page and object context, are logged, and are also written to the output when a writer
 * and a formatter are set.
 */
package palio;

import groovy.xml.MarkupBuilder;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.servlet.ServletRequestContext;

import palio.config.PalioConfig;
import palio.modules.Util;
import palio.pelements.PPage;
import palio.pelements.PSession;
import palio.pelements.PUser;

public final class Current {

    //calling instance
    private final Instance instance;
    
    //session
    private PSession session;

    //client's params:
    private String clientType;
    /**
     * Values are either bare objects stored by setGlobalParam or Object[] arrays: form fields
     * become arrays of strings, and uploaded files become four-element arrays (bytes, file name,
     * Long size, content type).
     */
    private HashMap paramsMap = new HashMap<>();

    //user request (url) params:
    private String clientIP;
    private HashMap headers;
    private String queryProtocol;
    private String queryHost;
    private String queryURI;
    private String queryParams;

    //servlet request, response, output stream
    private HttpServletRequest request;
    private HttpServletResponse response;
    private OutputStream outputStream;

    //Writer for writing output.
    private PrintWriter writer;
    /**
     * Null when built by the scheduler or copy constructors, and then writeError only logs.
     */
    private ErrorFormatter errorFormatter;

    //PPage associated with the request.
    private PPage page;

    //last exception
    private Throwable lastException;

    //ObjectExecutionContext associated with the request.
    private ObjectExecutionContext object;

    //data stored by modules for the current request
    private HashMap moduleData = null;

    //iterator counter
    private int iteratorCounter;

    /**
     * A single slot, so a second runOnFinish call replaces the earlier callback.
     */
    private Runnable runOnFinish;

    /**
     * HashMap.clone is shallow, so the arrays inside are shared, and changing their elements
     * changes this object's parameters.
     */
    public Map getParams() {
        return (Map) paramsMap.clone();
    }

    /**
     * The parameter map and the module data are cloned shallowly, so puts on the copy do not reach
     * the original, but session, headers, page and object are shared. Request, response, writer,
     * output stream, error formatter and the finish callback are not copied and stay null, and
     * iteratorCounter starts at zero.
     */
    public Current(Current org) {
        this.instance = org.instance;
        this.session = org.session;
        this.clientType = org.clientType;
        this.paramsMap = (HashMap) org.paramsMap.clone();
        this.clientIP = org.clientIP;
        this.headers = org.headers;
        this.queryProtocol = org.queryProtocol;
        this.queryHost = org.queryHost;
        this.queryURI = org.queryURI;
        this.queryParams = org.queryParams;
        this.lastException = org.lastException;
        this.page = org.page;
        this.object = org.object;
        if (org.moduleData != null) {
            this.moduleData = (HashMap) org.moduleData.clone();
        }
    }

    /**
     * No request, page or error formatter exists here, so only the parameter, session and logging
     * members are usable.
     */
    public Current(Instance instance) {
        this.instance = instance;
        iteratorCounter = 1;
        clientType = "scheduler";
    }

    public Current(Instance instance, ErrorFormatter errorFormatter) {
        this.instance = instance;
        this.errorFormatter = errorFormatter;
        iteratorCounter = 1;
    }

    public Current(Instance instance, ErrorFormatter errorFormatter,
                   String clientType,
                   PPage page, HttpServletRequest request, HttpServletResponse response,
                   Map params, PSession session, String clientIP, HashMap headers,
                   String queryProtocol, String queryHost,
                   String queryURI, String queryParams) throws PalioException {
        this.instance = instance;
        this.session = session;
        this.clientType = clientType;
        this.page = page;
        this.clientIP = clientIP;
        this.headers = headers;
        this.request = request;
        this.response = response;
        // Entries are copied into this object's own map, so later setGlobalParam calls and the
        // upload merge never change the caller's map.
        Iterator iter = params.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry)iter.next();
            paramsMap.put(entry.getKey(), entry.getValue());
        }
        this.queryProtocol = queryProtocol;
        this.queryHost = queryHost;
        this.queryURI = queryURI;
        this.queryParams = queryParams;
        this.errorFormatter = errorFormatter;
        iteratorCounter = 1;
        // Requires a non-null page, and stores its ID as a bare Long rather than as an array.
        setGlobalParam("_PageID", page.getID());
        if (session != null) {
            session.activate();
        }
        // Multipart detection looks at the request's content type, so request must not be null
        // here.
        if (ServletFileUpload.isMultipartContent(new ServletRequestContext(request))) {
            parseUploadForm();
        }
    }

    //adding parsed uploadForm to paramsMap
    private void parseUploadForm() throws PalioException {
        // Items up to 65536 bytes are kept in memory and larger ones go to temporary files. A
        // request larger than the configured maximum makes parseRequest throw, and that error is
        // rethrown as a PalioException.
        try {
            DiskFileItemFactory itemFactory = new DiskFileItemFactory();
            itemFactory.setSizeThreshold(65536);
            ServletFileUpload upload = new ServletFileUpload(itemFactory);
            upload.setSizeMax(PalioConfig.getUploadSizeMax());
            Iterator iter = upload.parseRequest(request).iterator();
            while (iter.hasNext()) {
                FileItem item = (FileItem) iter.next();
                if (item.isFormField()) {
                    Object[] param;
                    try {
                        // The cast requires any value already stored under this name to be an
                        // Object[]. Repeated fields accumulate in arrival order; for example, a
                        // stored {"a"} followed by a field with value "b" becomes {"a","b"}.
                        param = (Object[]) paramsMap.get(item.getFieldName());
                        if (param == null) {
                            paramsMap.put(item.getFieldName(), new Object[]{item.getString(
                                PalioConfig.getCharset())});
                        } else {
                            paramsMap.put(item.getFieldName(), expandArray(param,
                                    item.getString(
                                PalioConfig.getCharset())));
                        }
                    } catch (UnsupportedEncodingException e) {
                        throw PalioException.putException(e);
                    }
                } else {
                    // A file field replaces any earlier value with the same name, so with two file
                    // inputs of one name the last one parsed is kept. Util.removePath strips the
                    // client path from the submitted file name.
                    paramsMap.put(item.getFieldName(), new Object[]{item.get(),  //todo  no UTFToNativeBytes?
                        Util.removePath(item.getName()),
                        new Long(item.getSize()), item.getContentType()});
                }
            }
        } catch (FileUploadException e) {
            throw PalioException.putException(e);
        }
    }

    /**
     * Returns a new array one element longer with newValue at the end; for example, a two-element
     * array becomes three elements with newValue at index 2. The input array is left unchanged.
     */
    private Object[] expandArray(Object[] array, Object newValue) {
        int length = array.length;
        Object[] expanded = new Object[length + 1];
        System.arraycopy(array, 0, expanded, 0, length);
        expanded[length] = newValue;
        return expanded;
    }

    public final Instance getInstance() {
        return instance;
    }

    /**
     * Returns <code>PrintWriter</code> to this object, used for writing
     * output of this <code>Current</code>.
     *
     * @return <code>PrintWriter</code> to this object.
     */
    public final PrintWriter getWriter() {
        return writer;
    }

    /**
     * getMarkupBuilder binds to the writer present at its first call, so a writer set later is not
     * used by an already created builder.
     */
    public final void setWriter(PrintWriter writer) {
        this.writer = writer;
    }

    public final void setOutputStream(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    public final OutputStream getOutputStream() {
        return outputStream;
    }

    public final HttpServletRequest getRequest() {
        return request;
    }

    public final HttpServletResponse getResponse() {
        return response;
    }

    //saved object's parameters
    public final Object getLocalParam(String name) throws RuntimeException {
        // The name must be non-empty, because charAt(0) throws on "". A name without '@' is logged
        // as a warning and then looked up with the prefix, so "x" reads "@x".
        if (object == null) {
            throw new RuntimeException("No object execution context");
        }
        if (name.charAt(0) != '@') {
            Logger.warn(getErrorMessage("WARN",
                                        "No '@' in method getLocalParam(" + name +
                                        ')', null, null, null, null).toString());
            name = '@' + name;
        }
        return object.getLocal(name);
    }

    public final void setLocalParam(String name, Object value) throws
            RuntimeException {
        if (object == null) {
            throw new RuntimeException("No object execution context");
        }
        if (name.charAt(0) != '@') {
            // The warning names the object of the current execution context so the caller can be
            // located.
            Logger.warn(getErrorMessage("WARN",
                                        "No '@' in method setLocalParam(", name,
                                        ") in ", object.getObject().toString(),
                                        null).toString());
            name = '@' + name;
        }
        object.setLocal(name, value);
    }

    public final Object getGlobalParam(String name) {
        // An array value gives its first element, so {"a","b"} returns "a", and an empty array
        // throws ArrayIndexOutOfBoundsException. A bare value is returned as it is.
        Object param = paramsMap.get(name);
        if (param == null) {
            return null;
        } else {
            if (param instanceof Object[]) {
                return ((Object[]) param)[0];
            } else {
                return param;
            }
        }
    }

    public final Object[] getGlobalParamTable(String name) {
        Object param = paramsMap.get(name);
        if (param == null) {
            return null;
        } else {
            if (param instanceof Object[]) {
                // The stored array itself is returned, not a copy, so writes to its elements
                // change the parameter.
                return (Object[]) paramsMap.get(name);
            } else {
                Logger.warn(getErrorMessage("WARN",
                                            "Unnesacary converting from Object to Object[]," +
                                            " use $param instead of $param[]," +
                                            " param name:", name, null, null, null).
                            toString());
                // A bare value is wrapped in a new one-element array after a warning, so this
                // array is not shared with the map.
                return new Object[]{param};
            }
        }
    }

    public final void setGlobalParam(String name, Object value) {
        // The value is stored bare and replaces any array, so getParam and getGlobalParamTable
        // will later wrap it.
        paramsMap.put(name, value);
    }

    public final Object getUniversalParam(String name) {
        // Routing uses only the first character, and an empty name throws
        // StringIndexOutOfBoundsException.
        boolean localParam = name.charAt(0) == '@';
        if (localParam) {
            return getLocalParam(name);
        } else {
            return getGlobalParam(name);
        }
    }

    public final void setUniversalParam(String name, Object value) {
        boolean localParam = name.charAt(0) == '@';
        if (localParam) {
            setLocalParam(name, value);
        } else {
            setGlobalParam(name, value);
        }
    }

    public final Object[] getParam(String name) {
        Object param = paramsMap.get(name);
        // Same normalization as getGlobalParamTable without the warning: null stays null, arrays
        // are returned as stored, and bare values are wrapped.
        return param == null || param instanceof Object[] ? (Object[]) param : new Object[]{param};
    }

    public final void setParam(String name, Object[] value) {
        paramsMap.put(name, value);
    }
    public final void setParam(String name, Object value) {
        // Replaces any existing value, unlike the upload merge, which appends.
        paramsMap.put(name, new Object[] {value});
    }

    public final Long createSession(PUser user) throws PalioException {
        // With a user, login returns the session that replaces the current one. Without a user, a
        // new anonymous session is created only if none exists. With an existing session and no
        // user, the method returns null and writes no cookies.
        if (user != null) {
            session = user.login(clientIP, headers, session);
        } else if (session == null) {
            session = new PSession(instance, null, clientIP, headers);
        } else {
            return null;
        }
        // Writing cookies needs the response, which is null for the scheduler and copy
        // constructors.
        if (instance.isSessionCookies()) {
            Utils.loginCookies(response, instance.getName(),session);
        }
        return session.getID();
    }

    public void setSession(PSession session) {
        this.session = session;
    }

    public final PSession getSession() {
        return session;
    }

    public final Throwable getLastException() {
        return lastException;
    }

    public void runOnFinish(Runnable runnable) {
        runOnFinish = runnable;
    }
    
    /**
     * Package-private and idempotent only if the callback is; the slot is not cleared, so each
     * call runs the callback again.
     */
    void finish() {
        if (runOnFinish != null) {
            runOnFinish.run();
        }
    }

    public final void setLastException(Throwable lastException) {
        this.lastException = lastException;
    }

    public final void writeError(String messageLabel, Object messageLabelParams) {
        writeError(messageLabel, messageLabelParams, null, null, null);
    }

    public final void writeError(String messageLabel, Object messageLabelParams,
                                 String diagMessage, Object param) {
        writeError(messageLabel, messageLabelParams, diagMessage, param, null);
    }
    
    /**
     * Builds a one-line report prefixed with logType, naming the instance and, when present, the
     * page and object with their IDs and codes, followed by the label, the label parameters and
     * the diagnostic message with its parameter.
     */
    public final StringBuilder getErrorMessage(
            String logType, String messageLabel, Object messageLabelParams,
            String diagMessage, Object param, Object exception) {
        Long sessionID = null;
        Long userID = null;
        String userName = null;
        String messageLabelParamsStr = null;
        String paramStr = null;
        String exceptionStr = null;
        int exceptionStrLen = 0;
        // The capacity estimate starts at 70 and adds each part's length; for example, instance
        // name "main", label "Err" and no page, object or parameters give 77.
        int estimSize = 70;
        // The session is read from Instance.getCurrent(), the current context of the thread, not
        // from this object's own session field.
        PSession session = Instance.getCurrent().getSession();
        if (session != null) {
            sessionID = session.getID();
            userID = session.getUserID();
            userName = session.getUserName();
        }
        if (page != null) {
            estimSize += page.getCode().length();
        }
        if (object != null) {
            estimSize += object.getCode().length();
        }
        estimSize += instance.getName().length();
        if (messageLabel != null) {
            estimSize += messageLabel.length();
        }
        if (messageLabelParams != null) {
            messageLabelParamsStr = messageLabelParams.toString();
            estimSize += messageLabelParamsStr.length();
        }
        if (diagMessage != null) {
            estimSize += diagMessage.length();
            if (param != null) {
                paramStr = param.toString();
                estimSize += paramStr.length();
            }
        }
        // The exception text counts toward the estimate but is not appended here; writeError adds
        // it only for values that are not Throwables.
        if (exception != null) {
            exceptionStr = exception.toString();
            exceptionStrLen = exceptionStr.length();
            estimSize += exceptionStrLen;
        }

        //create error message 
        StringBuilder buf = new StringBuilder(estimSize);
        buf.append(logType).append(": Instance ").append(instance.getName())
           .append(" | ");
        if (page != null) {
            buf.append("Page: ").append(page.getID()).append(" (")
               .append(page.getCode()).append(") | ");
        }
        if (object != null) {
            buf.append("Object: ").append(object.getID()).append(" (")
               .append(object.getCode()).append(")");
        }
        // A null label is appended as the text "null" by StringBuilder.
        buf.append(" | ").append(messageLabel);
        if (messageLabelParams != null) {
            buf.append(messageLabelParamsStr);
        }
        if (diagMessage != null) {
            buf.append(" | ").append(diagMessage);
            if (param != null) {
                buf.append(paramStr);
            }
        }
        // Only a log entry is produced when the estimate is exceeded; the message is still
        // returned in full.
        if (buf.length() + exceptionStrLen > estimSize) {
            Logger.fatal(instance, "Current log count: " + buf.length() +
                         ", reserved: " + estimSize);
        }
        return buf;
    }

    public final void writeError(String messageLabel, Object messageLabelParams,
                                 String diagMessage, Object param, Object exception) {
        StringBuilder errMsg = getErrorMessage("ERROR",
                messageLabel, messageLabelParams, diagMessage, param, exception);
        // A Throwable is passed to the logger separately, while any other value is appended as
        // text in parentheses.
        if (exception != null) {
            if (exception instanceof Throwable) {
                Logger.error(instance, errMsg.toString(), (Throwable)exception);
            } else {
                Logger.error(instance, errMsg.append(" (").append(exception.
                        toString()).append(")\n").toString());
            }
        } else {
            Logger.error(instance, errMsg.toString());
        }

        // Failures while formatting to the output are caught and logged, so writeError does not
        // throw from that step.
        try {
            if (writer != null && errorFormatter != null) {
                errorFormatter.writeError(writer, messageLabel,
                                          messageLabelParams, diagMessage,
                                          param, exception);
            }
        } catch (Throwable exc) {
            Logger.error(instance, "Can't write Error:", exc);
        }
    }

    public final PPage getPage() {
        return page;
    }

    public final Long getPageID() {
        return page != null ? page.getID() : null;
    }

    public final String getPageCode() {
        return page != null ? page.getCode() : null;
    }
    
    public final Long getObjectID() {
        return object == null ? null : object.getID();
    }

    public ObjectExecutionContext getObjectExecutionContext() {
        return object;
    }

    /**
     * nr must be non-null and inside the bounds of the object's parameter array, since it is used
     * directly as an index.
     */
    public final Object getObjectParam(Long nr) {
        if (object == null) {
            return null;
        }
        Object[] params = object.getParams();
        return params != null ? params[nr.intValue()] : null;
    }

    public final long getObjectParamsCount() {
        if (object == null) {
            return 0;
        }
        return object.getParamsCount();
    }

    public void setObjectExecutionContext(ObjectExecutionContext object) {
        this.object = object;
    }

    public final String getClientType() {
        return clientType;
    }

    public final String getClientIP() {
        return clientIP;
    }

    public final String getQueryProtocol() {
        return queryProtocol;
    }

    public final String getQueryHost() {
        return queryHost;
    }

    public final String getQueryURI() {
        return queryURI;
    }

    public final String getQueryParams() {
        return queryParams;
    }

    private MarkupBuilder markupBuilder = null;

    /**
     * Returns <code>MarkupBuilder</code> to this object, used for writing
     * output of this <code>Current</code>.
     *
     * @return <code>MarkupBuilder</code> to this object.
     */
    public MarkupBuilder getMarkupBuilder() {
        // Created lazily on first call and then cached for this object.
        if (markupBuilder == null) {
            markupBuilder = new MarkupBuilder(getWriter());
        }
        return markupBuilder;
    }

    public final void counterCheck() throws PalioException {
        // Post-increment compares the value before the increment; starting from 1, the 100001st
        // call is the first to throw.
        if (iteratorCounter++ > 100000) {
            throw new PalioException(Messages.getLabel("Error.ObjectKink"));
        }
    }

    /**
     * Get data assigned to the Module.
     * @param key Module data key.
     * @return Module data related to this request.
     */
    public final Object getModuleData(String key) {
        return moduleData != null ? moduleData.get(key) : null;
    }

    /**
     * Set data for Module in this request.
     * @param key Module data key.
     * @param data Data associated with this Module on this request.
     */
    public final void setModuleData(String key, Object data) {
        // The map is created lazily with an initial capacity of 32, so getModuleData returns null
        // for every key until the first set.
        if (moduleData == null) {
            moduleData = new HashMap<>(32);
        }
        moduleData.put(key, data);
    }
}
