/*
 * Stand-in for a DB2 server and its JDBC driver, which need a DB2 server that cannot run here:
 * jdbc:db2://host:port/NAME opens the H2 in-memory database NAME in DB2 mode, kept while the JVM
 * runs. H2 lacks DB2's "NEXTVAL FOR seq", so that is passed on as "NEXT VALUE FOR seq".
 */
package com.ibm.db2.jcc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DB2Driver implements Driver {
    private static final Pattern URL = Pattern.compile("jdbc:db2://[^/]+/(\\w+)");
    private static final Pattern NEXTVAL = Pattern.compile("(?i)\\bNEXTVAL\\s+FOR\\b");
    private final Driver h2 = new org.h2.Driver();

    public boolean acceptsURL(String url) {
        return url != null && URL.matcher(url).matches();
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) return null;
        Matcher matcher = URL.matcher(url);
        matcher.matches();
        // Host and port are ignored here, unlike the real driver, which connects to the DB2 server
        // at them.
        Connection connection = h2.connect("jdbc:h2:mem:" + matcher.group(1) + ";MODE=DB2;DB_CLOSE_DELAY=-1", info);
        return (Connection) translating(connection, Connection.class);
    }

    /** Passes each call on to the target with DB2's NEXTVAL turned into H2's, statements too. */
    private static Object translating(final Object target, Class<?> type) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                for (int i = 0; args != null && i < args.length; i++) {
                    if (args[i] instanceof String) args[i] = NEXTVAL.matcher((String) args[i]).replaceAll("NEXT VALUE FOR");
                }
                try {
                    Object result = method.invoke(target, args);
                    return result instanceof Statement ? translating(result, method.getReturnType()) : result;
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        });
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
