/*
 * Serves each GET or POST by splitting the path into instance and page and answering 404 when
 * either is missing. It then finds the session from a cookie or a _SessionID parameter, copies the
 * headers and builds a Current for the request. The Current is bound to the thread while the
 * page's Groovy source is evaluated with it as the variable current. Any throwable is recorded and
 * written into the page as an escaped error, and finish runs and the binding is cleared in every
 * case. init sets the charset and upload limit before loading the instances.
 */
package palio;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import palio.config.PalioConfig;
import palio.pelements.PPage;
import palio.pelements.PSession;

/**
 * The start: serves GET and POST /INSTANCE/CODE by running the page CODE.groovy of the instance
 * with the variable current. Init-params: instances (the folder of the instances, relative paths
 * inside the web app; WEB-INF/instances by default), charset and uploadSizeMax (bytes).
 */
public class PalioServlet extends HttpServlet {
    private final ErrorFormatter errorFormatter = new ErrorFormatter();

    public void init() throws ServletException {
        if (getInitParameter("charset") != null) {
            PalioConfig.setCharset(getInitParameter("charset"));
        }
        if (getInitParameter("uploadSizeMax") != null) {
            PalioConfig.setUploadSizeMax(Long.parseLong(getInitParameter("uploadSizeMax")));
        }
        String folder = getInitParameter("instances");
        // A relative folder is resolved against the web app's real root, so the default becomes
        // ROOT/WEB-INF/instances.
        File instances = new File(folder != null ? folder : "WEB-INF/instances");
        if (!instances.isAbsolute()) {
            instances = new File(getServletContext().getRealPath("/"), instances.getPath());
        }
        try {
            Instance.load(instances);
        } catch (IOException e) {
            throw new ServletException(e);
        }
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doGet(request, response);
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // For /site/echo the split gives "", site and echo, so exactly three parts means one
        // instance and one page; a null path info becomes the text null, one part, and /site/ or
        // deeper paths also miss the count.
        String[] path = String.valueOf(request.getPathInfo()).split("/");
        Instance instance = path.length == 3 ? Instance.getInstance(path[1]) : null;
        PPage page = instance != null ? instance.getPage(path[2]) : null;
        if (page == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        // Set before any parameter is read, so form values decode in the configured charset.
        request.setCharacterEncoding(PalioConfig.getCharset());
        response.setContentType("text/html; charset=" + PalioConfig.getCharset());
        // With cookies on, the _SessionID parameter is ignored; with them off, only the parameter
        // counts.
        String sessionID = instance.isSessionCookies() ? null : request.getParameter("_SessionID");
        if (instance.isSessionCookies()) {
            for (Cookie cookie : request.getCookies() != null ? request.getCookies() : new Cookie[0]) {
                if (cookie.getName().equals(Utils.sessionCookieName(instance.getName()))) {
                    // When several cookies carry the name, the last one wins.
                    sessionID = cookie.getValue();
                }
            }
        }
        PSession session = null;
        try {
            // Long.valueOf of null throws NumberFormatException as well, so an absent ID and a
            // non-numeric one both leave session null; an unknown ID gives null from the map.
            session = instance.getSession(Long.valueOf(sessionID));
        } catch (NumberFormatException e) { } // no session ID
        HashMap headers = new HashMap();
        for (Enumeration names = request.getHeaderNames(); names.hasMoreElements();) {
            String name = (String) names.nextElement();
            headers.put(name, request.getHeader(name));
        }
        Current current;
        try {
            current = new Current(instance, errorFormatter, "www", page, request, response,
                    request.getParameterMap(), session, request.getRemoteAddr(), headers,
                    request.getScheme(), request.getServerName(), request.getRequestURI(), request.getQueryString());
        } catch (PalioException e) {
            throw new ServletException(e);
        }
        current.setWriter(response.getWriter());
        // Bound before evaluation, so code run by the page can reach the request through
        // Instance.getCurrent.
        Instance.setCurrent(current);
        try {
            Binding binding = new Binding();
            binding.setVariable("current", current);
            // A new shell is made for each request, so the binding and its current variable do not
            // outlive it.
            new GroovyShell(binding).evaluate(page.getSource());
        } catch (Throwable e) {
            // Catching Throwable turns even errors into page output, written after whatever the
            // page had already sent.
            current.setLastException(e);
            current.writeError(Messages.getLabel("Error.Page"), null, null, null, e);
        } finally {
            current.finish();
            // Clearing the thread-local keeps a pooled thread from carrying this request into its
            // next one.
            Instance.setCurrent(null);
        }
    }
}
