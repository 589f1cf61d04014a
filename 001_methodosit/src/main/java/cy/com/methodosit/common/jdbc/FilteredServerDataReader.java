/*
 * Reads the rows of another table on the form and passes on only those whose detail columns equal
 * the master columns of the current parent row, as defined by the filtered table's filter.
 * setMTable keeps the filtered table for its filter and points the inherited reader at the source
 * table named by getDataFrom. The query runs once, reset and close are ignored, and next closes
 * the source itself when it runs out. A row that fails the filter is kept and tested again on the
 * following call rather than skipped.
 */
package cy.com.methodosit.common.jdbc;

import cy.com.methodosit.common.BackEndException;
import cy.com.methodosit.common.ClientData;
import cy.com.methodosit.common.Meta.MFilter;
import cy.com.methodosit.common.Meta.MFilterMatch;
import cy.com.methodosit.common.Meta.MRecordset;
import cy.com.methodosit.common.Meta.MTable;

import org.apache.log4j.Logger;

public class FilteredServerDataReader extends ServerDataReader {
    private static final Logger log = Logger.getLogger(FilteredServerDataReader.class);
    /**
     * Caches the first answer from the inherited canRetrieve; null means it has not been asked
     * yet.
     */
    private Boolean              canRetrieve = null;
    /**
     * Set by the first retrieve, so later calls do not run the query again, whatever their paging
     * arguments.
     */
    private boolean              isInit   = false;
    
    private MTable filteredTable;

    /**
     * Ignored, so the recordset can only come from the source table chosen in setMTable.
     */
    @Override
    public void setMRecordSet(MRecordset recordset) {
        // does nothing, use setMTable
    }
    @Override
    public void setMTable(MTable tableEl){
        filteredTable = tableEl;
        // Needs the context's form to be set already.
        MTable fromTable = context.getMForm().getTableByName(tableEl.getDataFrom());
        super.setMRecordSet(fromTable.getRecordset());
        super.setMTable(fromTable);
    }
    @Override
    public boolean canRetrieve() throws BackEndException {
        if(canRetrieve == null)canRetrieve = super.canRetrieve();
        return canRetrieve;
    }
    @Override
    public void retrieve(int fromRow, int rowsPerPage) throws BackEndException {
        if(isInit)return;
        isInit = true;
        super.retrieve(fromRow,rowsPerPage);
    }
    @Override
    public void reset() throws BackEndException {
    	// Do nothing
    }
    @Override
    public void close() throws BackEndException {
    	// Do nothing
    }
    /**
     * True after a row failed the filter: the next call compares that same source row again,
     * against whatever getParentRow returns then, instead of advancing.
     */
    private boolean nextDone = false;
    /**
     * Once the source is exhausted, every later call returns false without touching it.
     */
    private boolean isClosed = false;
    @Override
    public boolean next() throws BackEndException {
        if(isClosed)return false;
        if(!nextDone) {
            if(!super.next()) {
                isClosed = true;
                super.close();
                return false;
            }
        }
        MFilter mFilter = filteredTable.getFilter();
        if(mFilter == null)
            throw new BackEndException("Filtered table "+filteredTable.getName()+" does not have filter.");
        String parentTable = mFilter.getMaster();
        int parentRow = filteredTable.getParentRow();
        ClientData clientData = context.getClientData();
        int ct = mFilter.getMatchCount();
        for(int i=0; i< ct; i++) {
            MFilterMatch filterMatch = mFilter.getMatch(i);
            String parentData = clientData.getParameter(parentTable,filterMatch.getMaster(),parentRow);
            // Empty strings become null on both sides, so an empty value and a missing one count
            // as equal.
            if("".equals(parentData))
                parentData = null;
            String thisData = this.getValue(filterMatch.getDetail());
            if("".equals(thisData))
                thisData = null;
            // Example: detail "" and master null both become null and pass; detail "5" with master
            // null fails.
            if(thisData == null && parentData == null)
                continue; // Matching nulls
            if(thisData == null || parentData == null) {
                if(log.isDebugEnabled()) {
                    log.debug("["+filteredTable.getName()+
                              "] no match: thisData("+filterMatch.getDetail()+
                              ")=" + thisData+
                              " parentData("+filterMatch.getMaster()+
                              ")=" + parentData);
                }
                nextDone = true; // Values are not equal. Try next
                return false;
            }
            if(!thisData.equals(parentData)) {
                if(log.isDebugEnabled()) {
                    log.debug("["+filteredTable.getName()+
                              "] no match: thisData("+filterMatch.getDetail()+
                              ")=" + thisData+
                              " parentData("+filterMatch.getMaster()+
                              ")=" + parentData);
                }
                nextDone = true; // Values are not equal. Try next
                return false;
            }
        }
        // Every match passed, so the next call advances the source.
        nextDone = false;
        return true;
    }
}
