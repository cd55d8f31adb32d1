/*
 * Connects the Palio SQL layer to DB2 through the IBM JCC driver, which is loaded once per class
 * and shared by every connector. acceptsURL tells whether that driver takes a URL, and the
 * constructor hands the driver to the parent. The protected overrides map DB2 column values to
 * Java objects and Java classes to JDBC types, write large objects, ping pooled connections and
 * read sequence values.
 */
package palio.connectors;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Properties;

import palio.Logger;
import palio.PalioException;

/**
 * Simple connector used to connect to the DB2SQL database
 * 
 */
public class DB2SQLConnector extends SQLPalioConnector {
    /**
     * Stays null when the driver class cannot be loaded; then acceptsURL answers false and new
     * connectors get a null driver.
     */
    private static Driver db2sqlDriver = null;
    
    static {
        try { db2sqlDriver = (Driver)Class.forName("com.ibm.db2.jcc.DB2Driver").newInstance(); } 
        catch (Exception e) { Logger.info("No DB2SQL Driver."); }
    }
    
    public static boolean acceptsURL(String URL) throws PalioException {
        // The null check comes first, so a missing driver yields false instead of an exception;
        // SQLExceptions from the driver are wrapped.
        try { return (db2sqlDriver != null && db2sqlDriver.acceptsURL(URL)); } 
        catch (SQLException e) { throw new PalioException(e); }
    }
    
    public DB2SQLConnector(String url, Properties properties) {
        super(url,properties);
        driver = db2sqlDriver;
    }
    
    public int getType() { return 7; }
    
    protected final Object resolveDataValue(ResultSet rSet, int column) throws SQLException {
        ResultSetMetaData metaData = rSet.getMetaData();
        int dataType = metaData.getColumnType(column);
        int scale = metaData.getScale(column);

        switch (dataType) {
            case Types.BINARY:
                return rSet.getBytes(column);
            case Types.NUMERIC:
            case Types.DECIMAL:
            case Types.INTEGER: {
                // A positive scale keeps the fraction as a BigDecimal set to exactly that scale
                // with half-even rounding, so a DECIMAL(8,2) value of 5 comes back as 5.00.
                if (scale > 0) {
                    BigDecimal val = rSet.getBigDecimal(column);
                    return val != null ? val.setScale(scale,BigDecimal.ROUND_HALF_EVEN) : null; 
                } // scale
                long val = rSet.getLong(column);
                // getLong gives 0 for SQL NULL, so wasNull is what tells a real zero from a
                // missing value.
                if (rSet.wasNull()) return null; 
                return new Long(val);
            }
            case Types.CLOB: {
                Clob clob = rSet.getClob(column);
                // Positions are 1-based, so this reads the whole content; the length is cast to
                // int.
                return clob!=null ? clob.getSubString(1,(int)clob.length()) : null;
            }
            case Types.BLOB: {
                Blob blob = rSet.getBlob(column);
                return blob!=null ? blob.getBytes(1,(int)blob.length()) : null;
            }
            case Types.DATE: {
                // DATE, TIME and TIMESTAMP are all read as timestamps and returned as a plain
                // java.util.Date with the same milliseconds.
                java.sql.Timestamp date = rSet.getTimestamp(column);
                return date != null ? new java.util.Date(date.getTime()) : null;
            }
            case Types.TIME: {
                java.sql.Timestamp date = rSet.getTimestamp(column);
                return date != null ? new java.util.Date(date.getTime()) : null;
            }
            case Types.TIMESTAMP: {
                java.sql.Timestamp date = rSet.getTimestamp(column);
                return date != null ? new java.util.Date(date.getTime()) : null;
            }
            default: return rSet.getObject(column);
        } // switch
    }
    
    protected final int resolveJavaType(Class clazz) {
        // Classes are matched by identity, so subclasses and unlisted types fall to OTHER; Long
        // and BigDecimal both bind as INTEGER.
        if (clazz == String.class)   return Types.CHAR;   
        if (clazz == Timestamp.class) return Types.TIMESTAMP;
        if (clazz == Long.class)     return Types.INTEGER;  
        if (clazz == BigDecimal.class)  return Types.INTEGER;  
        if (clazz == Clob.class)   return Types.CLOB;     
        if (clazz == Blob.class)   return Types.BLOB;  
        if (clazz == byte[].class) return Types.BINARY;
        return Types.OTHER;
    }  

    protected final void setNull(PreparedStatement pStat,int index) throws SQLException {
        // Nulls are bound as a null string whatever the target column type is.
        pStat.setString(index,null);
    }
    
    /**
     * Runs a trivial DB2 query on the pooled connection; any SQLException from it reaches the
     * caller.
     */
    protected final void refreshConnection(PooledConnection connection) throws SQLException {
        ((SQLConnection)connection).getStatement().executeQuery("values current_date");
    }
    
    protected void writeClob(Clob clob,String body) throws SQLException {
        clob.setString(1,body);
    }
    
    protected void writeBlob(Blob blob,byte[] body) throws SQLException {
        blob.setBytes(1,body);
    }
    
    public Long getSequence(String sequenceName) throws PalioException {
        // The first element of the returned array is cast to Long, so the value must come back as
        // a Long.
        return (Long)readLine("values nextval for "+sequenceName)[0];
    }
}
