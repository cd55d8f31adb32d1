/*
 * Runs queries for a subclass that supplies the driver, the conversion of each column value and a
 * liveness check for a kept connection. readLine gets its connection through getConnection, which
 * checks the kept one or replaces it, runs the query on its statement and converts the first row
 * column by column.
 */
package palio.connectors;

import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import palio.PalioException;

/**
 * Connector to an SQL database through its JDBC driver; keeps one connection open and checks it
 * before each reuse.
 */
public abstract class SQLPalioConnector {
    protected Driver driver;
    private final String url;
    private final Properties properties;
    /**
     * Kept across calls and only reached through getConnection from the synchronized readLine.
     */
    private SQLConnection connection;

    public SQLPalioConnector(String url, Properties properties) {
        this.url = url;
        this.properties = properties;
    }

    protected abstract Object resolveDataValue(ResultSet rSet, int column) throws SQLException;

    protected abstract void refreshConnection(PooledConnection connection) throws SQLException;

    /**
     * Returns the first row of the query, or null when it has none.
     */
    public synchronized Object[] readLine(String sql) throws PalioException {
        try {
            ResultSet rSet = getConnection().getStatement().executeQuery(sql);
            try {
                if (!rSet.next()) {
                    return null;
                }
                // JDBC columns are numbered from 1, so slot i of the array holds column i + 1.
                Object[] line = new Object[rSet.getMetaData().getColumnCount()];
                for (int i = 0; i < line.length; i++) {
                    line[i] = resolveDataValue(rSet, i + 1);
                }
                return line;
            } finally {
                // The result set is closed even when a column conversion throws.
                rSet.close();
            }
        } catch (SQLException e) {
            throw new PalioException(e);
        }
    }

    private SQLConnection getConnection() throws SQLException {
        if (connection != null) {
            try {
                refreshConnection(connection);
                return connection;
            } catch (SQLException e) {
                // A failed check closes the old connection, ignoring any failure to close, and
                // falls through to open a new one.
                try { connection.close(); } catch (SQLException closed) { } // already gone
            }
        }
        connection = new SQLConnection(driver.connect(url, properties));
        return connection;
    }
}
