/*
 * Declares the operations of a reader over backend rows: it takes a context and an MTable, steps
 * through rows with next and hasMoreData, and reads column values by name either as raw text or
 * converted to dates, timestamps, booleans, ints, decimals and passwords. Row position and state
 * are exposed through getRow, getStatus and the new, modified and deleted checks, alongside reset
 * and afterRetrieve.
 */
package cy.com.methodosit.common;

import cy.com.methodosit.common.Meta.MControl;
import cy.com.methodosit.common.Meta.MTable;

import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Date;

public interface DataReader {
    
    public void setContext(MetaWareJContext context);

    public MetaWareJContext getContext();

    public void setMTable(MTable mTable);

    public boolean next() throws BackEndException;
    
    public void setMaxRowsToRetrieve(int maxRows) throws BackEndException;
      
    public boolean hasMoreData() throws BackEndException;
    
    public String getValue(String fieldName) throws BackEndException;
    
    public boolean isEmpty(String colName) throws BackEndException;
    
    /**
     * Getters that parse column text also declare ParseException, while getBoolean, getString and
     * getValue declare only BackEndException.
     */
    public Date getDate(String colName) throws BackEndException, ParseException;
    
    public Timestamp getTimestamp(String colName) throws BackEndException, ParseException;
    
    public boolean getBoolean(String colName) throws BackEndException;

    public int getInt(String colName) throws BackEndException, ParseException;
    
    public double getDecimal(String colName) throws BackEndException, ParseException;

    public String getPassword(String colName) throws BackEndException, ParseException;

    public String getString(String colName) throws BackEndException;
    
    public String getConvertedValue(MControl control) throws BackEndException;
    
    public int getRow();
    
    public RowStatus getStatus() throws BackEndException;
    
    public boolean isRowNew() throws BackEndException;
    
    public boolean isRowModified() throws BackEndException;
    
    public boolean isRowDeleted() throws BackEndException;
    
    public void reset() throws BackEndException;

    public void afterRetrieve() throws BackEndException;

}
