/*
 * Rewrites pipe-separated text files from the rows a form submits. For each update of each form
 * table, loadData reads the file named by the update's table into the shared fields columns (the
 * header) and tableData (rows keyed by their id value). doTransaction then builds the new file in
 * memory. It writes the header, then each existing client row, taking update columns from the
 * request and other columns from the file. It drops deleted rows, appends file rows the form did
 * not touch, and overwrites the file. loadData must run first, since the writing reads both
 * fields.
 */
package cy.com.methodosit.common.plaintext;

import cy.com.methodosit.common.AbstractServerDataWriter;
import cy.com.methodosit.common.BackEndException;
import cy.com.methodosit.common.ClientDataReader;
import cy.com.methodosit.common.DataReader;
import cy.com.methodosit.common.Meta.MForm;
import cy.com.methodosit.common.Meta.MTable;
import cy.com.methodosit.common.Meta.MUpdate;
import cy.com.methodosit.common.Meta.MUpdateColumn;
import cy.com.methodosit.common.Meta.MUpdateColumnCheck;
import cy.com.methodosit.common.util.Util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * <P>
 * Plain Text implementation {@link DataWriter}
 *
 */
public class TextDataWriter extends AbstractServerDataWriter { // NO_UCD
    private static final Logger log = Logger.getLogger(TextDataWriter.class);

    /**
     * Used as the header tokenizer's delimiter and, escaped with a backslash, as the data-line
     * split regex, because a bare | is a regex alternation.
     */
    private static final String SEPARATOR = "|";

    /**
     * Rows of the current file keyed by their id field, each mapping column name to raw field
     * text. Rows are removed once written or deleted, so whatever remains is what the form did not
     * touch.
     */
    private HashMap<String, HashMap<String, String>> tableData;

    /**
     * @see DataWriter#doTransaction()
     */
    @Override
    public void doTransaction() throws BackEndException {
        MForm mform = context.getMForm();
        int tablesLength = mform.getTableCount();
        try {
            for (int i = 0; i < tablesLength; i++) {
                MTable tableEl = mform.getTable(i);
                int updateNodesLength = tableEl.getUpdateCount();
                if (updateNodesLength == 0) {
                    continue;
                }
                for (int j = 0; j < updateNodesLength; j++) {
                    MUpdate update = tableEl.getUpdate(j);
                    // Each update names its own file under the root path, so one form can rewrite
                    // several files in one call.
                    File filename = new File(Util.getRootPath(), update
                            .getTable());
                    if (log.isDebugEnabled()) {
                        log.debug("[" + tableEl.getName()
                                + "] saving in filename " + filename);
                    }
                    // Replaces columns and tableData, so it must come before the header is written
                    // from columns.
                    loadData(filename); //records to be saved in tableData

                    //written in memory first, so that the file is overwritten only once every row is written
                    StringWriter buffer = new StringWriter();
                    BufferedWriter file = new BufferedWriter(buffer);
                    // Column order comes from the file header, not from the update, so the
                    // rewritten file keeps its existing layout.
                    int columnsSize = columns.size();
                    for (int k = 0; k < columnsSize; k++) {
                        file.write(columns.get(k));
                        if (k + 1 != columnsSize) {
                            file.write(SEPARATOR);
                        }
                    }
                    file.write("\n");
                    DataReader reader = new ClientDataReader(context, tableEl);
                    while (reader.next()) {
                        if (reader.isRowNew()) { //TODO: maybe not a good idea to ignore new rows? 
                            continue;
                        }
                        String id = reader.getString("id");
                        if (log.isDebugEnabled()) {
                            log.debug("[" + tableEl.getName() + "] id=" + id);
                        }
                        // A deleted row is taken out of tableData so that neither this loop nor
                        // the leftover loop below writes it.
                        if (reader.isRowDeleted()) {
                            if (log.isDebugEnabled()) {
                                log.debug("[" + tableEl.getName() + "] deleted line. ");
                            }
                            tableData.remove(id); //remove from saved records
                            continue;
                        }
                        // Null when the id is absent from the file, or when an earlier client row
                        // with the same id already removed it.
                        HashMap<String, String> line = tableData.get(id);
                        for (int k = 0; k < columnsSize; k++) {
                            String columnName = columns.get(k);
                            MUpdateColumn updateColumn = update
                                    .getColumnByName(columnName);
                            // Columns that the update does not mention keep the value read from
                            // the file, or an empty field if the file line was too short to reach
                            // them.
                            if (updateColumn == null) { //Column not part of update transaction, get from tableData (hashtable)
                                if (reader.isRowModified() && reader.isRowNew()) {
                                    file.write(""); //do not write
                                } else {
                                    if (line == null) {
                                        //this should not happen! If some row is deleted it should be removed from hashtable before
                                        log.error("Could not find records with id=" + id);
                                        file.write("");
                                    } else {
                                        String value = line.get(columnName); //get from the previous file if needed
                                        file.write(value == null ? "" : value);
                                    }
                                }
                            } else
                                if (reader.isRowModified()
                                        && reader.isRowNew()
                                        && "AUTO".equals(updateColumn.getAuto())) {
                                    // totalRows counts data lines read by every loadData call of
                                    // this writer, and the prefix increment gives the next number;
                                    // after loading 5 lines the value written is 6.
                                    file.write(context.getConverter().toString(
                                            ++totalRows));
                                } else {
                                    file.write(reader.getString(updateColumn
                                            .getParameter()).replace(SEPARATOR, " ").replace('\n', ' ').replace('\r', ' ')); // they would end the field or the line
                                }
                            if (k + 1 != columnsSize) {
                                file.write(SEPARATOR);
                            }
                        }
                        // Removing the row stops the leftover loop from writing it a second time.
                        tableData.remove(id); //row written, remove from saved records
                        file.write("\n");
                    }
                    // HashMap iteration order is unspecified, so these untouched rows may come out
                    // in a different order than in the file.
                    for (HashMap<String, String> line : tableData.values()) { //write the rest rows that are not in the form
                        for (int k = 0; k < columnsSize; k++) {
                            String value = line.get(columns.get(k));
                            file.write(value == null ? "" : value);
                            if (k + 1 != columnsSize) {
                                file.write(SEPARATOR);
                            }
                        }
                        file.write("\n");
                    }
                    // Closing flushes the BufferedWriter into the StringWriter; reading the buffer
                    // before this could miss the last characters.
                    file.close();
                    // false truncates the file, and the whole content goes out in one write after
                    // every row has been built in memory.
                    try (FileWriter out = new FileWriter(filename, false)) {
                        out.write(buffer.toString());
                    }
                }
            }
        } catch (IOException e) {
            log.error(e.toString());
            // I/O failures reach the caller as BackEndException, after the existing file may
            // already have been truncated if the failure came during the final write.
            throw new BackEndException(e);
        }
    }

    /**
     * No statements are prepared; the text writer does all its work in doTransaction.
     */
    @Override
	public void createStatements(MUpdate updateEl) {
	}

	/**
	 * Replaced with a new list on each load, so it always holds only the header of the most
	 * recently read file.
	 */
	private ArrayList<String> columns = new ArrayList<String>();
    /**
     * Never reset, so it keeps growing across files and across updates handled by the same
     * instance.
     */
    private int totalRows = 0;

    /**
     * Reads the header into columns and every following line into tableData; an empty file is an
     * error because it has no column names.
     */
    private void loadData(File fileName) throws BackEndException {
        BufferedReader file = null;
        try {
            file = new BufferedReader(new FileReader(fileName));
            columns = new ArrayList<String>();
            String dataLine = file.readLine();
            if (dataLine == null) {
                log.error("Could not read the column names from file "
                        + fileName);
                throw new BackEndException(
                        "Could not read the column names from file " + fileName);
            }
            // StringTokenizer skips empty tokens, so a header "a||b" yields two columns a and b.
            // Data lines, split differently below, would give three fields for it.
            StringTokenizer lineTokens = new StringTokenizer(dataLine,
                    SEPARATOR);
            while (lineTokens.hasMoreElements()) {
                String c = lineTokens.nextToken();
                columns.add(c);
            }
            tableData = new HashMap<String, HashMap<String, String>>();
            String id = ""; //value of the "id" column, taken from each line
            while ((dataLine = file.readLine()) != null) {
                // Counted before the id is known, so lines with duplicate ids each add one.
                totalRows++;
                int pos = 0;
                HashMap<String, String> record = new HashMap<String, String>();
                // The -1 limit keeps trailing empty strings, so "7|x|" gives three fields: "7",
                // "x" and "".
                for (String c : dataLine.split("\\" + SEPARATOR, -1)) { // empty fields kept in their column
                    // Fields past the header's count are dropped. A shorter line simply leaves the
                    // later columns out of the record, and the writer turns them into empty
                    // fields.
                    if (pos == columns.size()) {
                        break; // a field beyond the header's columns has no name
                    }
                    String columnName = columns.get(pos++);
                    record.put(columnName, c);
                    if ("id".equals(columnName)) {
                        id = c;
                    }
                    log.debug("read " + columnName + "=" + c);
                }
                // A later line with the same id replaces the earlier record in the map.
                tableData.put(id, record);
            }
        } catch (IOException e) {
            log.error(e.toString());
            throw new BackEndException(e);
        } finally {
            // The close is attempted even after a failed read, and an error from close itself is
            // ignored.
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * @see DataWriter#beforeUpdate()
     */
    @Override
    public void beforeUpdate() throws BackEndException {
    }

    /**
     * @see DataWriter#afterUpdate()
     */
    @Override
    public void afterUpdate() throws BackEndException {
    }

    /**
     * @see DataWriter#calculate()
     */
    @Override
    public void calculate() throws BackEndException {
    }

    /**
     * @see DataWriter#check(String, MUpdateColumnCheck, String)
     */
    @Override
    public void check(String mainTable, MUpdateColumnCheck checkEl,
            String columnParameter) throws BackEndException {
    }

    /**
     * @see DataWriter#checkUnique(String, String, String, String, int)
     */
    @Override
    public int checkUnique(String updateTableName, String keyColumnName,
            String keyParameterName, String keyParameterValue, int idValue)
            throws BackEndException {
        // Always returns -1 without looking at any file.
        return -1;
    }

    /**
     * @see DataWriter#commit()
     */
    @Override
    public void commit() throws BackEndException {
    }

    /**
     * @see DataWriter#endTransaction()
     */
    @Override
    public void endTransaction() throws BackEndException {
    }

    /**
     * @see DataWriter#connect(Object)
     */
    @Override
    public Object connect(Object obj) throws BackEndException {
		// No connection is used; the files are opened directly in doTransaction.
		return null;
	}

	/**
     * @see DataWriter#rollback()
     */
    @Override
    public void rollback() {
    }

    /**
     * @see DataWriter#setAutoKeys(MUpdate, String)
     */
    @Override
    public void setAutoKeys(MUpdate updateEl, String columnName)
            throws BackEndException {
    }

    /**
     * @see DataWriter#startTransaction()
     */
    @Override
    public void startTransaction() throws BackEndException {
    }
}
