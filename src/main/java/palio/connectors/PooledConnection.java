package palio.connectors;

import java.sql.SQLException;

/**
 * A database connection that a connector keeps open between its calls.
 */
public interface PooledConnection {
    /**
     * The connector calls this when a check before reuse fails.
     */
    public void close() throws SQLException;
}
