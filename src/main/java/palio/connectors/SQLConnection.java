/*
 * Pairs a JDBC connection with one statement created from it up front, so a connector runs its
 * queries through that statement; closing closes the connection.
 */
package palio.connectors;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * One JDBC connection with its statement.
 */
public class SQLConnection implements PooledConnection {
    private final Connection connection;
    private final Statement statement;

    public SQLConnection(Connection connection) throws SQLException {
        this.connection = connection;
        this.statement = connection.createStatement();
    }

    public Statement getStatement() {
        return statement;
    }

    public void close() throws SQLException {
        connection.close();
    }
}
