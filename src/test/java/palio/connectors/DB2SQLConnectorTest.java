/*
 * Tests DB2SQLConnector against a DB2 database at a local URL. A table with one row covering each
 * column kind, and a sequence, are created once for the class. The tests then check which URLs are
 * accepted, the Java type each column resolves to, the null result of an empty query, successive
 * sequence values, and recovery after the server drops the kept connection.
 */
package palio.connectors;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.sql.Statement;
import java.util.Date;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.db2.jcc.DB2Driver;

public class DB2SQLConnectorTest {
    private static final String URL = "jdbc:db2://localhost:50000/CONNECTOR";

    @BeforeClass
    public static void createTable() throws Exception {
        Statement statement = new DB2Driver().connect(URL, new Properties()).createStatement();
        statement.execute("create table t (d decimal(10,2), i integer, n integer, c clob, b blob, dt date, ts timestamp)");
        statement.execute("insert into t values (12.5, 7, null, 'text', X'0102', '2026-12-12', '2026-12-12 10:00:00')");
        statement.execute("create sequence s");
    }

    @Test
    public void acceptsDB2URLsOnly() throws Exception {
        assertTrue(DB2SQLConnector.acceptsURL(URL));
        assertFalse(DB2SQLConnector.acceptsURL("jdbc:h2:mem:CONNECTOR"));
    }

    @Test
    public void readLineResolvesEachColumnType() throws Exception {
        Object[] row = new DB2SQLConnector(URL, new Properties()).readLine("select * from t");
        assertEquals(new BigDecimal("12.50"), row[0]);
        // The integer column comes back as a Long, not an Integer.
        assertEquals(7L, row[1]);
        // An SQL null stays null.
        assertNull(row[2]);
        assertEquals("text", row[3]);
        assertArrayEquals(new byte[]{1, 2}, (byte[]) row[4]);
        // Both the date and the timestamp columns resolve to java.util.Date itself, not to a
        // subclass.
        assertEquals(Date.class, row[5].getClass());
        assertEquals(Date.class, row[6].getClass());
    }

    @Test
    public void readLineOfNoRowIsNull() throws Exception {
        assertNull(new DB2SQLConnector(URL, new Properties()).readLine("select * from t where i = 0"));
    }

    @Test
    public void getSequenceGivesSuccessiveValues() throws Exception {
        DB2SQLConnector connector = new DB2SQLConnector(URL, new Properties());
        // The left call runs first, so the second value must be exactly one greater.
        assertEquals(connector.getSequence("s") + 1, (long) connector.getSequence("s"));
    }

    @Test
    public void closedConnectionIsReplaced() throws Exception {
        DB2SQLConnector connector = new DB2SQLConnector(URL, new Properties());
        // The kept connection's session ID is read, a second connector aborts that session, and
        // the first connector's check must then fail and reconnect under a new session ID.
        Object session = connector.readLine("values session_id()")[0];
        new DB2SQLConnector(URL, new Properties()).readLine("values abort_session(" + session + ")");
        assertNotEquals(session, connector.readLine("values session_id()")[0]);
    }
}
