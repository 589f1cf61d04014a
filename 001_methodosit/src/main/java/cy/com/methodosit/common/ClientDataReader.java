package cy.com.methodosit.common;

import cy.com.methodosit.common.Meta.MControl;
import cy.com.methodosit.common.Meta.MFilter;
import cy.com.methodosit.common.Meta.MTable;

import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Implements the reading data for MTable form parts.
 *
 * The responsibility of this class is to pick data from a default ClientData.
 *
 * @see DataReader
 *
 */
public class ClientDataReader implements DataReader {

    /**
     * The Logger
     */
    static private final Logger log = Logger.getLogger(ClientDataReader.class);

    /**
     * Local clientData
     */
    private ClientData clientData = null;
    /**
     * The MTable to retrieve
     */
    private MTable tableEl = null;
    /**
     * The max number of rows to retrieve
     */
    private int maxRowsToRetrieve = -1;
    /**
     * The Context
     */
    private MetaWareJContext context;
    /**
     * Current row
     */
    int row = -1;
    /**
     * The table buffer to use
     */
    private String bufferTableName;
    /**
     * The filter fields
     */
    private List<String> filterColumns;
    /**
     * The filter column values
     */
    private List<String> filterValues;

    /**
     * Creates a new ClientDataReader
     *
     * @param context
     * @param tableName
     */
    public ClientDataReader(MetaWareJContext context, String tableName) {
        // Looks the table up by name on the context's form, so the context must already hold a
        // form.
        this(context, context.getMForm().getTableByName(tableName));
    }

    /**
     * Creates an ClientDataReader for the tables el (or its table buffer). If
     * there is a temporary buffer|source table, the data from this is
     * retrieved.
     *
     * @param context
     * @param tableEl
     */
    public ClientDataReader(MetaWareJContext context, MTable tableEl) {
        // The client data is captured once, here. A later setContext does not change where rows
        // are read from.
        this.context = context;
        this.clientData = context.getClientData();
        this.tableEl = tableEl;
        // An empty dataFrom means the table reads its own buffer. Otherwise rows come from the
        // buffer named by dataFrom.
        if ("".equals(tableEl.getDataFrom())) {
            if (log.isDebugEnabled()) {
                log.debug("[" + tableEl.getName() + "]");
            }
            this.bufferTableName = tableEl.getName();
        } else {
            if (log.isDebugEnabled()) {
                log.debug("[" + tableEl.getName() + "] using data from table=" + tableEl.getDataFrom());
            }
            this.bufferTableName = tableEl.getDataFrom();
        }
        // Resets the sequence counter of the buffer being read each time a reader is created.
        clientData.resetSequence(bufferTableName);
        // The filter is applied only when no server reader class is set. Each match pairs a detail
        // column of this table with a master column read from the parent row.
        if (tableEl.getFilter() != null && tableEl.getServerReaderClass() == null) {
            MFilter mFilter = tableEl.getFilter();
            int ct = mFilter.getMatchCount();
            filterColumns = new ArrayList<>(ct);
            filterValues = new ArrayList<>(ct);
            for (int i = 0; i < ct; i++) {
                filterColumns.add(mFilter.getMatch(i).getDetail());
                // Master values are read once, at construction. Later changes to the master row do
                // not affect this reader.
                filterValues.add(clientData.getParameter(mFilter.getMaster(), mFilter.getMatch(i).getMaster(), tableEl.getParentRow()));
            }
        }
    }

    /**
     * Returns true if the control has no value
     *
     * @param name
     * @return
     * @throws BackEndException
     */
    @Override
    public boolean isEmpty(String name) throws BackEndException {
        // Whitespace-only values count as empty, the same as null.
        String v = getValue(name);
        return v == null || "".equals(v.trim());
    }

    /**
     * Returns the value of the retrieved field as String.
     *
     * @param control
     * @return
     * @throws BackEndException
     */
    @Override
    public String getConvertedValue(MControl control) throws BackEndException {
        // Returns the raw buffered string; no converter is applied.
        return getValue(control.getName());
    }

    /**
     * Get the value for the retrieved field in the collection
     *
     * @param name - Name of the column retrieved
     * @return String
     */
    @Override
    public String getValue(String name) throws BackEndException {
        return clientData.getParameter(bufferTableName, name, row);
    }

    /**
     * Get the value for the retrieved field in the collection as a boolean
     * data-type.
     *
     * @param name - Name of the column retrieved
     * @return boolean
     * @throws BackEndException
     */
    @Override
    public boolean getBoolean(String name) throws BackEndException {
        return Convert.toBoolean(clientData.getParameter(bufferTableName, name, row));
    }

    /**
     *
     * @param name
     * @return
     * @throws BackEndException
     * @throws ParseException
     */
    @Override
    public Date getDate(String name) throws BackEndException, ParseException {
        return clientData.getDate(bufferTableName, name, row);
    }

    /**
     *
     * @param name
     * @return
     * @throws BackEndException
     * @throws ParseException
     */
    @Override
    public Timestamp getTimestamp(String name) throws BackEndException, ParseException {
        return clientData.getTimestamp(bufferTableName, name, row);
    }

    /**
     * Get the value for the retrieved field in the collection as a decimal
     * data-type.
     *
     * @param name - Name of the column retrieved
     * @return double
     * @throws BackEndException
     * @throws ParseException
     */
    @Override
    public double getDecimal(String name) throws BackEndException, ParseException {
        return clientData.getDecimal(bufferTableName, name, row);
    }

    /**
     * Get the value for the retrieved field in the collection as an integer
     * data-type.
     *
     * @param name the field name
     * @return the value for the column in the record (row)
     * @throws BackEndException
     * @throws ParseException
     */
    @Override
    public int getInt(String name) throws BackEndException, ParseException {
        return clientData.getInt(bufferTableName, name, row);
    }

    /**
     * Blanc for this implementation, use for security reasons just to blank a
     * field. You may override to provide this possibility
     *
     * @param name the field
     * @return always "" - empty string
     * @throws BackEndException
     */
    @Override
    public String getPassword(String name) throws BackEndException {
        return "";
    }

    /**
     * Returns the value for the retrieved field in the collection. It is the
     * value that you obtain with getValue(name)
     *
     * @param name - Name of the column retrieved
     * @return a String
     * @throws BackEndException
     */
    @Override
    public String getString(String name) throws BackEndException {
        return clientData.getParameter(bufferTableName, name, row);
    }

    /**
     * Position the data content (record set) to the next record.
     *
     * @return true if moved to next record
     * @throws BackEndException
     */
    @Override
    public boolean next() throws BackEndException {
        if (clientData == null) {
            throw new BackEndException("No Data Found; clientData is not set;");
        }
        if (tableEl == null) {
            throw new BackEndException("No Data Found; MTable is not set;");
        }
        // row starts at -1, so the first call examines row 0.
        row++;
        if (filterColumns == null) {
            // Without a filter, rows are read in order up to the first index that does not exist.
            // Gaps in the buffer therefore end the read.
            return clientData.existsRow(bufferTableName, row);
        } else {
            // The search starts at the already advanced row, so that row itself can match. For
            // example, with matches at rows 1 and 3, row goes -1, then 1, then 3, and then -1,
            // which ends the read. Because row is back at -1, a further call would start again
            // from row 0.
            row = clientData.find(bufferTableName, filterColumns, filterValues, row);
            return row > -1;
        }
    }

    /**
     * Returns the status of the row
     *
     * @return the status
     * @throws BackEndException
     */
    @Override
    public RowStatus getStatus() throws BackEndException {
        // Before the first next() row is -1, so this asks for the status of row -1.
        return clientData.getStatus(bufferTableName, row);
    }

    /**
     * Checks if the record (row) is marked as 'isDeleted'.
     *
     * @return true if the record is marked as 'isDeleted'
     */
    @Override
    public boolean isRowDeleted() {
        return clientData.isRowDeleted(bufferTableName, row);
    }

    /**
     * Checks if the record (row) is marked as 'isModified'.
     *
     * @return true if the record is marked as 'isModified'
     */
    @Override
    public boolean isRowModified() {
        return clientData.isRowModified(bufferTableName, row);
    }

    /**
     * Checks if the record (row) is marked as 'isNew'.
     *
     * @return true if the record is marked as 'isNew'
     */
    @Override
    public boolean isRowNew() {
        return clientData.isRowNew(bufferTableName, row);
    }

    @Override
    public int getRow() {
        // -1 before the first next(), and again after a filtered read has run out.
        return row;
    }

    /**
     * Reset position to initial position. You must not call this method in
     * normal circumstances. For extensions use.
     *
     * @throws BackEndException
     */
    @Override
    public void reset() throws BackEndException {
        // Moves back to before the first row. The filter values captured at construction are kept.
        row = -1;
    }

    /**
     * This is invoked after the end of the data retrieve.
     */
    @Override
    public void afterRetrieve() {
        //nothing to do
    }

    /**
     * Determine if the data set has more data to retrieve
     *
     * @return
     * @throws BackEndException
     */
    @Override
    public boolean hasMoreData() throws BackEndException {
        return clientData.hasMoreData(bufferTableName);
    }

    @Override
    public void setMaxRowsToRetrieve(int rowsToRetrieve) throws BackEndException {
        maxRowsToRetrieve = rowsToRetrieve;
    }

    @Override
    public void setMTable(MTable tableEl) {
        // bufferTableName and the filter stay as derived in the constructor; this only replaces
        // the table checked by next().
        this.tableEl = tableEl;

    }

    /**
     * Get the context
     *
     * @return
     */
    @Override
    public MetaWareJContext getContext() {
        return context;
    }

    /**
     * Set the context
     *
     * @param context
     */
    @Override
    public void setContext(MetaWareJContext context) {
        // Only the context reference changes; reads still go to the client data captured in the
        // constructor.
        this.context = context;
    }

}
