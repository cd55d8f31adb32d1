package palio;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import palio.pelements.PSession;

public final class Utils {
    /**
     * Name of the cookie that carries the session ID of an instance.
     */
    static String sessionCookieName(String instanceName) {
        // Each instance has its own cookie name, so sessions of different instances do not
        // overwrite each other.
        return "palio_" + instanceName;
    }

    /**
     * Sets the cookie that carries the session's ID for the instance's pages.
     */
    public static void loginCookies(HttpServletResponse response, String instanceName, PSession session) {
        Cookie cookie = new Cookie(sessionCookieName(instanceName), session.getID().toString());
        // Path "/" makes the browser send the cookie with requests to every instance's pages.
        cookie.setPath("/");
        response.addCookie(cookie);
    }
}
