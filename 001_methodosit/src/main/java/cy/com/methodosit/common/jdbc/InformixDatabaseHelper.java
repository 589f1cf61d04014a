/*
 * Supplies Informix settings to DatabaseHelper: NVL for null substitution, no limit support and no
 * added auto-increment column.
 */
package cy.com.methodosit.common.jdbc;

import org.apache.log4j.Logger;

public class InformixDatabaseHelper extends DatabaseHelper {
    private static final Logger log = Logger.getLogger(InformixDatabaseHelper.class);
    
    public InformixDatabaseHelper() {
        log.debug("");
        IFNULL   = "NVL";
        HasLimit = false;
        AddAutoIncrementColumn = false;
    }

    
    /**
     * 
     * @see cy.com.methodosit.common.jdbc.DatabaseHelper#addLimit(java.lang.StringBuilder, java.lang.String, int, int)
     */
    public StringBuilder addLimit(
        StringBuilder SQL,
        String orderBy,
        int rowFrom,
        int rowsPerPage) {
            log.debug("");
           
            // The query is returned unchanged, so no paging clause is added.
            return SQL;
    }
}
