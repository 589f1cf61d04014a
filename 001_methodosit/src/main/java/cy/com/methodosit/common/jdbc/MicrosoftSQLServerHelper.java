/*
 * Supplies SQL Server settings to DatabaseHelper: isnull for null substitution and HasLimit false,
 * with paging done by wrapping the query in row_number.
 */
package cy.com.methodosit.common.jdbc;

import org.apache.log4j.Logger;

public class MicrosoftSQLServerHelper extends DatabaseHelper {
    private static final Logger log = Logger.getLogger(MicrosoftSQLServerHelper.class);
    
    public MicrosoftSQLServerHelper() {
        log.debug("");
        IFNULL   = "isnull";
        HasLimit = false;
    }

    
    /**
     * @see cy.com.methodosit.common.jdbc.DatabaseHelper#addLimit(java.lang.StringBuilder, java.lang.String, int, int)
     */
    public StringBuilder addLimit(
        StringBuilder SQL,
        String orderBy,
        int rowFrom,
        int rowsPerPage) {
            StringBuilder newSQL = new StringBuilder(256);
            // Keeps rnum above rowFrom and up to rowFrom+rowsPerPage+1, which is one row more than
            // a page; for example, rowFrom 20 with 10 per page keeps 21 to 31. orderBy goes
            // straight into the OVER clause.
            newSQL.append("select * from (")
                  .append(" select a.*, row_number() over (order by ")
                  .append(orderBy)
                  .append(") as rnum FROM (")
                  .append(SQL)
                  .append(") a) b")
                  .append(" WHERE rnum <=")
                  .append(rowFrom+rowsPerPage+1)
                  .append(" and rnum > ")
                  .append(rowFrom);
            return newSQL;
    }
}
