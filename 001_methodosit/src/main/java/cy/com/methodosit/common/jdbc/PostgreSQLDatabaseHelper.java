/*
 * Supplies PostgreSQL settings to DatabaseHelper: coalesce for null substitution, limit support,
 * no added auto-increment column, and simple auto-generation.
 */
package cy.com.methodosit.common.jdbc;

import org.apache.log4j.Logger;

public class PostgreSQLDatabaseHelper extends DatabaseHelper {
    private static final Logger log = Logger.getLogger(PostgreSQLDatabaseHelper.class);
    
    public PostgreSQLDatabaseHelper() {
        log.debug("");
        IFNULL   = "coalesce";
        HasLimit = true;
        AddAutoIncrementColumn = false;
        SimpleAutoGenerate     = true;
    }

    
    /**
     * @see cy.com.methodosit.common.jdbc.DatabaseHelper#addLimit(java.lang.StringBuilder, java.lang.String, int, int)
     */
    public StringBuilder addLimit(
        StringBuilder SQL,
        String orderBy,
        int rowFrom,
        int rowsPerPage) {
            // Appends to the caller's builder and returns it; for example, rowFrom 20 with 10 per
            // page adds " limit 11 offset 20", one row more than a page.
            StringBuilder limit = new StringBuilder();
            limit.append(" limit ")
                 .append(rowsPerPage+1)
                 .append(" offset ")
                 .append(rowFrom);
            return SQL.append(limit);
    }
}
