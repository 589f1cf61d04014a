/*
 * Supplies Oracle settings to DatabaseHelper: NVL for null substitution, an added auto-increment
 * column, limit support, and key values taken from a sequence named after the table plus "_seq".
 * manualCounter draws the next value on its own pooled connection, while getAutoIncrementValue
 * gives the same sequence as an SQL expression for use inside an insert.
 */
package cy.com.methodosit.common.jdbc;

import cy.com.methodosit.common.BackEndException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class OracleDatabaseHelper extends DatabaseHelper {
    private static final Logger log = Logger.getLogger(OracleDatabaseHelper.class);
    
    public OracleDatabaseHelper() {
        log.debug("");
        IFNULL   = "NVL";
        AddAutoIncrementColumn = true;
        HasLimit = true;
    }
    @Override
    public void setupConnection(Connection con) throws SQLException {
        
    }

    @Override
    public int manualCounter(String table, String column) throws BackEndException {
        Connection con = null;
        PreparedStatement stmn = null;
        try{
            con = ConnectionPool.get();
            stmn = con.prepareStatement("select "+table+"_seq.nextval from dual");
            ResultSet rs = stmn.executeQuery();            
            if(rs.next()) {
                // Committed here, and rolled back on a SQL error below, before the connection
                // returns to the pool.
                con.commit();
                return rs.getInt("nextval");
            }
            else {
                throw new BackEndException("Could not get nextval from sequence "+table+"_seq");
            }
        }
        catch(SQLException e){
            try {con.rollback();}catch(SQLException e2){/*Return generic exception*/};
            log.error(e.toString());
            throw new BackEndException(e);
        }
        finally{
            if(stmn != null){
                try{stmn.close();}catch(SQLException e){}
            }
            if(con != null) ConnectionPool.put(con);
        }
    }

    @Override
    public String getAutoIncrementValue(String table, String column) {
        return table+"_seq.nextval";
    }

    @Override
    public StringBuilder addLimit(StringBuilder SQL, String orderBy, int rowFrom, int rowsPerPage) {
            StringBuilder newSQL = new StringBuilder(256);
            newSQL.append("select * from (")
                  .append(" select a.*, rownum rnum from (")
                  .append(SQL)
                  .append(") a where rownum <= ")
                  .append(rowFrom+rowsPerPage+1)
                  .append(") where rnum > ")
                  .append(rowFrom);
            return newSQL;
    }

    @Override
    public String columnIsEmpty(String columnName) {
        StringBuilder b = new StringBuilder(20);
        // Tests for null only, giving for example "( name is null )".
        b.append("( ")
         .append(columnName)
         .append(" is null )");
        return b.toString();
    }
}
