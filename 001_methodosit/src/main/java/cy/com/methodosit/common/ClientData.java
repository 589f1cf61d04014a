package cy.com.methodosit.common;

import cy.com.methodosit.common.Meta.MControl;
import cy.com.methodosit.common.Meta.MTable;
import cy.com.methodosit.common.action.ActionType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;

/**
 * Per-request store of form values. Scalar parameters are kept by name, and tabular values by
 * table, field and row, along with row flags and paging state for each table. Row indexes are
 * 0-based: ClientDataReader starts at -1 and increments before each read.
 */
public interface ClientData {

    /**
     * Names of request parameters, shared so that implementations and callers use the same keys.
     */
    public static final String PARAM_OUTPUT = "output";
    public static final String PARAM_FILE = "f";

    /**
     * Declared without a modifier, but like every interface method it is public anyway.
     */
    void setContext(MetaWareJContext context);

    public MetaWareJContext getContext();

    public ActionType getAction();

    public void setAction(ActionType action);

    /**
     * ClientDataImpl's copy constructor hands this converter to the new instance, so both use the
     * same converter.
     */
    public Convert getConverter();

    public void setConverter(Convert converter);
    public OutputType getOutputType();

    public void setOutputType(OutputType outputType);

    /**
     * Get the value from the request for the field having the fieldName -id
     * given is not present in this request then it returns null.
     *
     * @param name
     * @return
     */
    public String getParameter(String name);

    /**
     * Get the value from the request for the field having the fieldName -id
     * given is not present in this request then it returns null. This method is
     * used to retrieve the values as received from the UI.
     *
     * @param name
     * @return
     */
    public String getActualParameter(String name);

    /**
     * Return true if the parameter or its tableData is empty.
     *
     *
     * @param table
     * @param field
     * @param row
     * @return
     */
    public boolean isEmpty(String table, String field, int row);

    /**
     * Return true if the parameter has no value without searching the tableData
     *
     * @param name
     * @return
     *
     */
    public boolean isParameterEmpty(String name);

    /**
     * Get the value from the request for the field having the fieldName -id
     * given is not present in this request then it returns null.
     *
     * @param table
     * @param field
     * @param row
     * @return
     */
    public String getParameter(String table, String field, int row);

    /**
     *
     * Get the value from the request for the field having the fieldName - id
     * given is not present in this request then it throws ParseException.
     *
     *
     * @param table
     * @param field
     * @param row
     * @return
     * @throws ParseException
     */
    public java.sql.Timestamp getTimestamp(String table, String field, int row) throws ParseException;

    /**
     *
     * Get the value from the request for the field having the fieldName - id
     * given is not present in this request then it throws ParseException.
     *
     *
     * @param table
     * @param field
     * @param row
     * @return
     * @throws ParseException
     */
    public Date getDate(String table, String field, int row) throws ParseException;

    /**
     * Returns a Date determined by getDate. If getDate throws a ParseException
     * the method returns def
     *
     * @param table
     * @param field
     * @param row
     * @param def
     * @return
     */
    public Date getDate(String table, String field, int row, Date def);

    /**
     * Date-only SQL variants of getDate. Unlike the other overloads that take a def value, the def
     * form here still declares ParseException.
     */
    public java.sql.Date getSQLDate(String table, String field, int row) throws ParseException;

    public java.sql.Date getSQLDate(String table, String field, int row, java.sql.Date def) throws ParseException;
    /**
     *
     * Get the value from the request for the field having the fieldName -id
     * given is not present in this request then it throws ParseException.
     *
     *
     * @param table
     * @param field
     * @param row
     * @return
     * @throws ParseException
     */
    public int getInt(String table, String field, int row) throws ParseException;

    /**
     * Returns an int determined by getInt(table, field, row). If getInt
     * throws a ParseException the method returns def
     *
     * @param table
     * @param field
     * @param row
     * @param def
     * @return
     */
    public int getInt(String table, String field, int row, int def);

    /**
     *
     * Get the value from the request for the field having the fieldName -id
     * given is not present in this request then it throws ParseException.
     *
     *
     * @param table
     * @param field
     * @param row
     * @return
     * @throws ParseException
     */
    public long getLong(String table, String field, int row) throws ParseException;

    /**
     * Returns a long determined by getLong(table, field, row). If getLong
     * throws a ParseException the method returns def
     *
     * @param table
     * @param field
     * @param row
     * @param def
     * @return
     */
    public long getLong(String table, String field, int row, long def);

    /**
     *
     * Get the value from the request for the field having the fieldName -id
     * given is not present in this request then it throws ParseException.
     *
     *
     * @param table
     * @param field
     * @param row
     * @return
     * @throws ParseException
     */
    public double getDecimal(String table, String field, int row) throws ParseException;

    /**
     * Returns a double determined by getDecimal. If getDecimal throws a
     * ParseException the method returns def
     *
     * @param table
     * @param field
     * @param row
     * @param def
     * @return
     */
    public double getDecimal(String table, String field, int row, double def);

    /**
     *
     * Get the value from the request for the field having the fieldName -id
     * given is not present in this request then it returns false.
     *
     *
     * @param table
     * @param field
     * @param row
     * @return
     */
    public boolean getBoolean(String table, String field, int row);

    /**
     * Retrieves the label for a code-id field
     *
     * @param table
     * @param field
     * @param row
     * @return
     */
    public String getLabelForCode(String table, String field, int row);

    /**
     * Set the value for the field with name -fieldName.
     *
     * If the field, fieldName, does not exists in the request then a new field
     * is created
     *
     * @param name
     * @param value
     */
    public void setParameter(String name, String value);

    /**
     * String form of the table/field/row setters. ClientDataReader reads these values back by the
     * same table, field and row.
     */
    public void setParameter(String table, String field, int row, String value);

    /**
     * Set the value for the field with name -fieldName. If the field, fieldName,
     * does not exists in the request then a new field is created
     *
     * @param table
     * @param field
     * @param row
     * @param value
     */
    public void setParameter(String table, String field, int row, boolean value);

    /**
     * Set the value for the field with name -fieldName. If the field, fieldName,
     * does not exists in the request then a new field is created
     *
     * @param table
     * @param field
     * @param row
     * @param value
     */
    public void setParameter(String table, String field, int row, int value);

    /**
     * Set the value for the field with name -fieldName. If the field, fieldName,
     * does not exist in the request then a new field is created
     *
     * @param table
     * @param field
     * @param row
     * @param value
     */
    public void setParameter(String table, String field, int row, double value);

    /**
     * Set the value for the field with name -fieldName. If the field,
     * fieldName, doesn't exists in the request then a new field is created .
     * This value will be first converted in String form by generic converter
     *
     * @param table
     * @param field
     * @param row
     * @param value
     */
    public void setParameter(String table, String field, int row, java.util.Date value);
    /**
     * Set the value of a control to null
     *
     * @param table
     * @param field
     * @param row
     */

    public void setNull(String table, String field, int row);

    /**
     * Resets table modified flags
     *
     * @param table
     */
    public void resetTable(String table);

    /**
     * Resets all tables modified flags
     */
    public void resetAllTables();

    /**
     * For all tables try to reset ServerUpdated rows
     */
    public void resetUpdateFlags();

    /**
     * These set one flag at a time; getStatus and setStatus move the same row's state as a single
     * RowStatus.
     */
    public void setRowModified(String table, int row, boolean b);

    public void setRowNew(String table, int row, boolean b);

    public void setRowDeleted(String table, int row, boolean b);

    /**
     * Deletes at client level a row from a table
     *
     * @param table
     * @param row
     */
    public void deleteRow(String table, int row);

    public boolean isRowNew(String table, int rowNum);

    public boolean isRowModified(String table, int rowNum);

    public boolean isRowDeleted(String table, int rowNum);

    /**
     * ClientDataReader.getStatus passes this value through unchanged as the status of its current
     * row.
     */
    public RowStatus getStatus(String table, int rowNum);

    public void setStatus(String table, int rowNum, RowStatus status);

    /**
     * Return the count of rows in the table
     *
     * @param table
     * @return
     */
    public int getRowCount(String table);

    /**
     * Returns true if a row is in buffer
     *
     * @param table
     * @param row
     * @return
     */
    public boolean existsRow(String table, int row);

    /**
     * return true if new Data are retrieved.
     *
     * @param table
     * @return
     */
    public boolean hasNewData(String table);

    /**
     * Marks whether new data are retrieved for the table.
     *
     * @param table
     * @param cnt
     */
    public void setHasNewData(String table, boolean cnt);

    /**
     * Set the table as 'shown'
     *
     * @param table
     * @param shown
     */
    public void setShowTable(String table, boolean shown);

    /**
     * Returns true if the table is shown.
     *
     * @param table
     * @return
     */
    public boolean showTable(String table);

    /**
     * Get the session data
     *
     * @return
     */
    public SessionData getSessionData();

    /**
     * In ClientDataImpl, passing null here is undone on the next getSessionData call, which
     * creates an empty SessionData.
     */
    public void setSessionData(SessionData sessionData);

    /**
     * Find in the table the index of the row having the fieldName equal to
     * value.
     *
     * @param table
     * @param field
     * @param value
     * @return
     */
    public int find(String table, String field, String value);

    /**
     * Find in the table the row index which has the fieldName equal to value
     * starting at fromRow
     *
     * @param table
     * @param field
     * @param value
     * @param fromRow
     * @return
     */
    public int find(String table, String field, String value, int fromRow);

    /**
     * Search the buffer for the first row that matches a list of fieldNames,
     * with values. The lists, fields and values, have the same size. The field
     * list inspected is in the table table.
     *
     * @param table the search is done for that table
     * @param fields
     * @param values the corresponding values of the fields
     * @param fromRow the row to start searching
     * @return row in buffer or -1 if not found
     */
    public int find(String table, List<String> fields, List<String> values, int fromRow);

    /**
     * Same arguments and return convention as find(table, field, value, fromRow).
     */
    public int findNotDeleted(String table, String field, String value, int fromRow);

    public int findDuplicated(String table, String field);

    /**
     * Executes MSQL over a table and buffers the data obtained
     *
     * @param table
     * @throws BackEndException
     */
    public void bufferTable(String table) throws BackEndException;

    /**
     * Executes MSQL over a sourceTable and buffers the data obtained in table
     *
     * @param table
     * @param sourceTable
     * @throws BackEndException
     */
    public void bufferTable(String table, String sourceTable) throws BackEndException;

    /**
     * Buffers the defaults if present
     *
     * @param tableEl
     * @throws BackEndException
     */
    public void bufferFromDefaults(cy.com.methodosit.common.Meta.MTable tableEl) throws cy.com.methodosit.common.BackEndException;

    /**
     * Buffers rows read by the dataReader
     *
     * @param tableEl
     * @param dataReader the dataReader to use
     * @param rows the number of rows to buffer
     * @return
     * @throws BackEndException
     */
    public int bufferFromDataReader(cy.com.methodosit.common.Meta.MTable tableEl, DataReader dataReader, int rows) throws cy.com.methodosit.common.BackEndException;

    /**
     * Buffers one row into ClientData
     *
     * @param tableEl
     * @param dataReader
     * @param row
     * @throws BackEndException
     */
    public void bufferRowFromDataReader(cy.com.methodosit.common.Meta.MTable tableEl, DataReader dataReader, int row) throws cy.com.methodosit.common.BackEndException;

    /**
     * Copy a table to another Client Data.
     *
     * @param tableEl
     * @param target
     * @param targetTable
     */
    public void copyTable(MTable tableEl, ClientData target, String targetTable);

    /**
     * Copy a table row to another Client Data, overwrite data at target
     * position
     *
     * @param tableEl
     * @param row
     * @param target
     * @param targetTable
     * @param targetRow
     */
    public void copyRow(MTable tableEl, int row, ClientData target, String targetTable, int targetRow);

    /**
     * Checks if detail rows (regarding the tableEl) are present, and marks them as deleted.
     * @param tableEl Check its children and mark them as deleted
     * @throws BackEndException
     */
    public void markDetailRowsWhenMasterIsDeleted(MTable tableEl)  throws BackEndException;
    /**
     * Corrects the foreign key values of the detail rows of tableEl.
     *
     * @param tableEl
     * @throws BackEndException
     */
    public void correctForeignKeyValues(MTable tableEl) throws BackEndException;

    /**
     * Validates the rows of tableEl
     *
     * @param tableEl
     * @param alsoAddMessage Adds the message to the message container.
     */
    public void validateTableData(MTable tableEl, boolean alsoAddMessage);

    /**
     * No public modifier here either; interface methods are public regardless.
     */
    void validateControl(MControl control, MTable tableEl, int row, boolean isAddMessage);

    public void checkUniqueInReq(MTable tableEl);

    /**
     * Return the file name to be loaded/saved
     *
     * @return
     */
    public String getFile();

    /**
     * Sets the file name to save/load
     *
     * @param file
     */
    public void setFile(String file);

    /**
     * Return the sequence counter for the table
     *
     * @param table
     * @return
     */
    public int getSequence(String table);

    /**
     * Resets counters for a table
     *
     * @param table
     */
    public void resetSequence(String table);

    /**
     * Obtains the current page number
     *
     * @param table
     * @return
     */
    public int getPageNumber(String table);

    /**
     * Sets the page number
     *
     * @param table
     * @param pageNumber
     */
    public void setPageNumber(String table, int pageNumber);

    /**
     * ClientDataReader.hasMoreData reports this flag for the buffer table it reads.
     */
    public boolean hasMoreData(String table);

    public void setHasMoreData(String table, boolean c);

    public TableData getTableData(String table);

    public void setTableData(String table, TableData tableData);

    public Set<String> getTableNames();

    /**
     * When this is false, the upload methods below have nothing to offer. ClientDataImpl returns
     * false here, returns null from every upload getter and does nothing in the save methods.
     */
    public boolean isUploadFileCapable();

    /**
     * Return the file from the request associated with the table/field/row Will
     * return null if it is not possible (file not uploaded)
     *
     * @param table
     * @param field
     * @param row
     * @return
     * @throws java.io.IOException
     */
    public InputStream getUploadedFile(String table, String field, int row) throws IOException;

    /**
     * Return the file from the request associated with the field Will return
     * null if it is not possible (file not uploaded)
     *
     * @param name
     * @return
     * @throws java.io.IOException
     */
    public InputStream getUploadedFile(String name) throws IOException;

    /**
     * Return the fileName of the file from the request associated with the
     * table/field/row, Will return null if it is not possible (file not
     * uploaded)
     *
     * @param table
     * @param field
     * @param row
     * @return
     * @throws java.io.IOException
     */
    public String getUploadedFileName(String table, String field, int row) throws IOException;

    /**
     * Return the file from the request associated with the field, Will return
     * null if it is not possible (file not uploaded)
     *
     * @param name
     * @return
     * @throws java.io.IOException
     */
    public String getUploadedFileName(String name) throws IOException;

    /**
     * Save the file from the request associated with the field to 'file'
     *
     * @param table
     * @param field
     * @param row
     * @param file
     *
     * @throws java.io.IOException
     */
    public void SaveUploadedFile(String table, String field, int row, File file) throws IOException;

    /**
     * Save the file from the request associated with the field to 'file
     *
     * @param name
     * @param file
     *
     * @throws java.io.IOException
     */
    public void SaveUploadedFile(String name, File file) throws IOException;

    /**
     * Raw Enumeration with no element type, so elements must be cast when iterating.
     */
    public Enumeration getParameterNames();

    /**
     * ClientDataImpl delegates this to the base class unchanged.
     */
    public void addParametersFromURLString(String url);


    /**
     * The method must be implemented only for deep debug!
     */
    public void dumpParameters();

}
