/*
 * Reads rows from a JDBC result set for one table described by metadata and hands out column
 * values by control name, both as typed values and as display strings. retrieve borrows a pooled
 * connection and calls init, which builds the SQL. The SQL comes from the recordset's select
 * strings plus optional columns, argument filters and attribute-search conditions read from client
 * data. retrieve then binds the collected values, executes, and may position the cursor. Callers
 * step through rows with next, which applies maxRowsToRetrieve, and read values through column
 * indexes cached per control name. setMRecordSet must come before retrieve; close commits and
 * returns the connection to ConnectionPool.
 */
package cy.com.methodosit.common.jdbc;

import cy.com.methodosit.common.AbstractServerDataReader;
import cy.com.methodosit.common.BackEndException;
import cy.com.methodosit.common.ClientData;
import cy.com.methodosit.common.Convert;
import cy.com.methodosit.common.Meta.MArgument;
import cy.com.methodosit.common.Meta.MControl;
import cy.com.methodosit.common.Meta.MRecordColumn;
import cy.com.methodosit.common.Meta.MRecordSelect;
import cy.com.methodosit.common.Meta.MRecordset;
import cy.com.methodosit.common.RowStatus;
import cy.com.methodosit.common.util.Timer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * JDBC-backed implementation of AbstractServerDataReader; tableEl and context are not declared
 * here and are used as inherited state for control metadata, client data, converter and
 * dictionary.
 */
public class ServerDataReader extends AbstractServerDataReader {

    private static final Logger log = Logger.getLogger(ServerDataReader.class);
    /**
     * Keyword put in front of a select clause whose text does not already start with it.
     */
    private static final String SELECT = "select";

    /**
     * Recordset metadata that supplies select strings, optional columns and arguments; it is null
     * until setMRecordSet, and getStatus, init and retrieve throw BackEndException while it is
     * null.
     */
    private MRecordset recordEl;

    /**
     * Pooled connection borrowed in retrieve and held across all row reads until close commits it
     * and puts it back into ConnectionPool.
     */
    private Connection con = null;
    /**
     * Statement prepared by init as scroll-insensitive and read-only, which lets reset call
     * beforeFirst and retrieve call absolute; isClosed tests only this field.
     */
    private PreparedStatement stmn = null;
    /**
     * Current result set, assigned by retrieve; next and reset refuse to run while it is null.
     */
    private ResultSet rs = null;
    /**
     * Cache from control name to JDBC column index, shared by both getColumnNumber overloads; -1
     * marks a control with no dbname and -2 marks a dbname starting with '_', whose value comes
     * from client data instead.
     */
    private Hashtable<String, Integer> columnNumbers = new Hashtable<String, Integer>();
    /**
     * Row cap applied by next, where -1 means no cap; it is separate from the rowsPerPage value
     * that retrieve passes to init.
     */
    private int maxRowsToRetrieve = -1;
    /**
     * Number of successful rs.next calls since retrieve or reset; it can end up one above
     * maxRowsToRetrieve, which is how hasMoreData finds out that more rows exist.
     */
    private int recordsRetrieved = 0;
    /**
     * Text of the last statement built by init, kept so retrieve can log it when execution fails.
     */
    private StringBuilder SQL;

    @Override
    public boolean isEmpty(String name) throws BackEndException {
        try {
            int columnNumber = getColumnNumber(name);
            if (columnNumber == -1)
                return true;

            // The value is thrown away because JDBC wasNull refers to the column read most
            // recently, so a read must come first.
            rs.getObject(columnNumber);
            return rs.wasNull();
        } catch (SQLException e) {
            log.error(getExceptionString(e));
            forceClose();
            throw new BackEndException(e);
        }
    }

    @Override
    public boolean getBoolean(String name) throws BackEndException {
        try {
            int columnNumber = getColumnNumber(name);
            return Convert.toBoolean(rs.getInt(columnNumber));
        } catch (SQLException e) {
            log.error(getExceptionString(e));
            forceClose();
            throw new BackEndException(e);
        }
    }

    @Override
    public Date getDate(String name) throws BackEndException, ParseException {
        try {
            int columnNumber = getColumnNumber(name);
            java.sql.Date value = rs.getDate(columnNumber);
            if (rs.wasNull())
                throw new ParseException("Value was null", 0);
            return value;
        } catch (SQLException e) {
            log.error(getExceptionString(e));
            forceClose();
            throw new BackEndException(e);
        }
    }

    /**
     * Same contract as getDate, but reads a Timestamp, so the time of day is kept.
     */
    public Date getDateTime(String name) throws BackEndException, ParseException {
        try {
            int columnNumber = getColumnNumber(name);
            java.sql.Timestamp value = rs.getTimestamp(columnNumber);
            if (rs.wasNull())
                throw new ParseException("Value was null", 0);
            return value;
        } catch (SQLException e) {
            log.error(getExceptionString(e));
            forceClose();
            throw new BackEndException(e);
        }
    }

    @Override
    public double getDecimal(String name) throws BackEndException, ParseException {
        try {
            int columnNumber = getColumnNumber(name);

            double value = rs.getDouble(columnNumber);
            if (rs.wasNull())
                throw new ParseException("Value was null", 0);
            return value;
        } catch (SQLException e) {
            log.error(getExceptionString(e));
            forceClose();
            throw new BackEndException(e);
        }
    }

    @Override
    public int getInt(String name) throws BackEndException, ParseException {
        try {
            int columnNumber = getColumnNumber(name);
            int value = rs.getInt(columnNumber);
            if (rs.wasNull())
                throw new ParseException("Value was null", 0);
            return value;
        } catch (SQLException e) {
            log.error(getExceptionString(e));
            forceClose();
            throw new BackEndException(e);
        }
    }

    @Override
    public String getPassword(String name) {
        return "";
    }

    @Override
    public String getString(String name) throws BackEndException {
        try {
            int columnNumber = getColumnNumber(name);
            String value = rs.getString(columnNumber);
            return rs.wasNull() ? null : value;
        } catch (SQLException e) {
            log.error(getExceptionString(e));
            forceClose();
            throw new BackEndException(e);
        }
    }

    @Override
    public String getValue(String name) throws BackEndException {
        try {
            int columnNumber = getColumnNumber(name);
            String value;
            MControl control = tableEl.getControl(name, 0);
            Convert converter = context.getConverter();
            // The metadata type, not the SQL column type, decides which JDBC getter is used; an
            // unlisted type ends with a BackEndException.
            String type = control.getDataType();

            if ("DATE".equals(type)) {
                value = converter.toString(rs.getDate(columnNumber));
            } else if ("DATETIME".equals(type)) {
                value = converter.toString(rs.getTimestamp(columnNumber));
            } else if ("DECIMAL".equals(type)) {
                value = converter.toString(rs.getDouble(columnNumber));
            } else if ("INT".equals(type) || "CODEINT".equals(type)) {
                value = converter.toString(rs.getInt(columnNumber));
            } else if ("BOOLEAN".equals(type)) {
                // BOOLEAN is read as an integer, so the text produced is the numeric form given by
                // the converter.
                value = converter.toString(rs.getInt(columnNumber));
            } else if ("MESSAGEDIGEST".equals(type)) {
                value = rs.getString(columnNumber);
            } else if ("".equals(type) || "STRING".equals(type) || "NLSSTRING".equals(type)) {
                value = rs.getString(columnNumber);
            } else {
                throw new BackEndException("Cannot read type " + type + " from Data Source.");
            }
            // wasNull reports on the single column read in the chosen branch, so a NULL discards
            // the converter's output.
            return rs.wasNull() ? null : value;
        } catch (SQLException e) {
            log.error(getExceptionString(e));
            forceClose();
            throw new BackEndException(e);
        }
    }

    @Override
    public String getConvertedValue(MControl control) throws BackEndException {

        int columnNumber = getColumnNumber(control);
        if (columnNumber == -1)
            return null;

        // For -2 the value is looked up in client data under this table's name, the control's
        // dbname as parameter and getRow() as row, so it follows the cursor position.
        if (columnNumber == -2) {
            return context.getClientData().getParameter(tableEl.getName(), control.getDbname(), getRow());
        }
        try {
            String value;
            Convert converter = context.getConverter();

            String type = control.getDataType();

            if ("DATE".equals(type)) {
                value = converter.toString(rs.getDate(columnNumber));
            } else if ("DATETIME".equals(type)) {
                value = converter.toString(rs.getTimestamp(columnNumber));
            } else if ("DECIMAL".equals(type)) {
                // Decimal output is formatted within the control's minimum and maximum digit
                // counts.
                value = converter.toString(rs.getDouble(columnNumber), control.getMinDigits(), control.getMaxDigits());
            } else if ("INT".equals(type)) {
                // With no validation mask the converter formats the integer; otherwise the plain
                // decimal text, for example "42", is passed to control.applyMask.
                if ("".equals(control.getValidationMask()))
                    value = converter.toString(rs.getInt(columnNumber));
                else
                    value = control.applyMask("" + rs.getInt(columnNumber), converter);
            } else if ("CODEINT".equals(type)) {
                // CODEINT uses the static Convert.toCodeString rather than the context converter.
                value = Convert.toCodeString(rs.getInt(columnNumber));
            } else if ("BOOLEAN".equals(type)) {
                value = converter.toString(rs.getInt(columnNumber));
            } else if ("MESSAGEDIGEST".equals(type)) {
                value = rs.getString(columnNumber);
            } else if ("NLSSTRING".equals(type)) {
                // The stored string is used as a key into the context dictionary, so the column
                // holds a lookup key rather than the text that is shown.
                value = context.getDictionary().getString(rs.getString(columnNumber));
            } else if ("".equals(type) || "STRING".equals(type)) {
                value = rs.getString(columnNumber);
            } else {
                throw new BackEndException("Cannot read type " + type + " from Data Source.");
            }
            // NULL is mapped to "" so that display callers get a string for every column that
            // exists.
            return rs.wasNull() ? "" : value;
        } catch (SQLException e) {
            log.error(getExceptionString(e));
            forceClose();
            throw new BackEndException(e);
        }
    }

    /**
     * Resolves a control name to a column index on first use and caches it. An unknown control
     * throws BackEndException. A blank dbname gives -1 and a leading '_' gives -2. Otherwise
     * rs.findColumn gives the 1-based index, for example 3 for the third selected column. A dbname
     * missing from the result makes findColumn throw, which closes the reader.
     */
    private int getColumnNumber(String name) throws BackEndException {
        Integer columnNumber = columnNumbers.get(name);
        String dbname = "";
        try {
            if (columnNumber == null) {
                MControl control = tableEl.getControl(name, 0);
                if (control == null) {
                    log.error("Control " + name + " not found in table " + tableEl.getName());
                    throw new BackEndException("Control " + name + " not found in table " + tableEl.getName());
                }

                dbname = control.getDbname();
                // A dbname made only of spaces counts as missing, just like null or "".
                if (dbname == null || "".equals(dbname.trim())) {
                    if (log.isDebugEnabled())
                        log.debug("[" + tableEl.getName() + "] Control type:" + control.getControlType() + " name:"
                                + name + " does not have dbname.");
                    columnNumber = -1;
                } else {

                    // The '_' prefix marks a value that is not a result column; getConvertedValue
                    // then reads it from client data.
                    if (dbname.charAt(0) == '_')
                        columnNumber = -2;
                    else
                        columnNumber = rs.findColumn(dbname);
                }
                // Negative markers are cached too, so later rows skip both the metadata lookup and
                // findColumn.
                columnNumbers.put(name, columnNumber);
            }
            return columnNumber;
        } catch (SQLException e) {
            log.error(getExceptionString(e) + ". name=" + name + " dbname=" + dbname);
            forceClose();
            throw new BackEndException(e);
        }
    }

    /**
     * Same resolution as the name-based overload, but the caller already holds the MControl, so an
     * unknown control cannot occur; both overloads write to the same cache keyed by control name.
     */
    private int getColumnNumber(MControl control) throws BackEndException {
        String name = control.getName();
        String dbname = "";
        Integer columnNumber = columnNumbers.get(name);
        try {

            if (columnNumber == null) {
                dbname = control.getDbname();
                if (dbname == null || "".equals(dbname.trim())) {
                    if (log.isDebugEnabled())
                        log.debug("[" + tableEl.getName() + "] Control type:" + control.getControlType() + " name:"
                                + name + " does not have dbname.");
                    columnNumber = -1;
                } else {
                    if (dbname.charAt(0) == '_')
                        columnNumber = -2;
                    else
                        columnNumber = rs.findColumn(dbname);
                }
                columnNumbers.put(name, columnNumber);
            }
            return columnNumber;
        } catch (SQLException e) {
            log.error(getExceptionString(e) + " name=" + name + " dbname=" + dbname);
            forceClose();
            throw new BackEndException(e);
        }
    }

    /**
     * Closes the reader after a failure and only logs a failure of close itself, so the caller
     * goes on to throw the original SQL error.
     */
    private void forceClose() {
        try {
            close();
        } catch (BackEndException b) {
            log.error(b.toString());
        }
    }

    @Override
    public RowStatus getStatus() throws BackEndException {
        if (recordEl == null)
            throw new BackEndException("Cannot use jdbc ServerDataReader without a recordSet on table '"
                    + tableEl.getName() + "'.");
        if (recordEl.getIsRecordsetNew())
            return tableEl.getNewRowStatus();
        else
            return new RowStatus();
    }

    @Override
    public boolean next() throws BackEndException {
        try {
            if (rs == null)
                throw new BackEndException(
                        "No Data Found. Either retrieve() has not been called or DataReader is closed.");

            if (rs.next()) {
                recordsRetrieved++;
                if (maxRowsToRetrieve == -1 || recordsRetrieved <= maxRowsToRetrieve)
                    return true;
                else {
                    if (log.isDebugEnabled())
                        log.debug("[" + tableEl.getName() + "] Max rows reached recordsRetrieved:" + recordsRetrieved);
                    return false;
                }
            }
            // The result set is exhausted, so the counter stays as it is and hasMoreData will be
            // false.
            return false;

        } catch (SQLException e) {
            log.error(getExceptionString(e));
            forceClose();
            throw new BackEndException(e);
        }
    }

    /**
     * Called after {@link #next()} and after obtaining the required records,
     * informs the datareader if more data exist following the last return
     * record.
     *
     * @return true if more data exist, else false
     * @throws BackEndException
     */

    @Override
    public boolean hasMoreData() throws BackEndException {
        // With a cap of 10 and exactly 10 rows, the 11th rs.next fails, the counter stays at 10
        // and this is false; only an 11th row that actually exists makes it true.
        return maxRowsToRetrieve != -1 && recordsRetrieved > maxRowsToRetrieve;
    }

    /**
     * Called before retrieving, it informs the data reader that only a limited
     * number of rows should be returned by {@link #next()}. Alternatively use
     * {@link #retrieve(int, int)}.
     *
     * @param maxRowsToRetrieve maximum number of rows, -1 for no limit
     */
    @Override
    public void setMaxRowsToRetrieve(int maxRowsToRetrieve) throws BackEndException {
        // Checked only by next and hasMoreData; it does not change the SQL that init builds.
        this.maxRowsToRetrieve = maxRowsToRetrieve;
    }

    @Override
    public void reset() throws BackEndException {
        log.debug("[" + tableEl.getName() + "] reset");
        try {
            if (rs == null)
                throw new BackEndException(
                        "No Data Found. Either retrieve() has not been called or DataReader is closed.");
            rs.beforeFirst();
            recordsRetrieved = 0;
        } catch (SQLException e) {
            log.error(getExceptionString(e));
            close();
        }
    }

    /**
     *
     * @return row within result set. If -1 is returned Row does not exist
     */
    @Override
    public int getRow() {
        // Zero-based index of the current row, derived from the counter: after the first
        // successful next it is 0, and before any next it is -1.
        return recordsRetrieved - 1;
    }

    @Override
    public void setMRecordSet(MRecordset recordset) {
        recordEl = recordset;
    }

    @Override
    public void close() throws BackEndException {
        log.debug("[" + tableEl.getName() + "] close called");
        if (stmn != null) {
            try {
                stmn.close();
            } catch (SQLException e) {
            }
            stmn = null;
        }
        if (con != null) {
            try {
                // A failed commit triggers a rollback, whose own error is ignored, and is then
                // reported as a BackEndException after the connection has gone back to the pool.
                con.commit();
            } catch (SQLException e) {
                log.error(getExceptionString(e));
                try {
                    con.rollback();
                } catch (SQLException e2) {
                }
                throw new BackEndException(e);
            } finally {
                ConnectionPool.put(con);
                con = null;
            }
        }
    }

    @Override
    public boolean isClosed() {
        return stmn == null;
    }

    /**
     * The responsibility of init is two-fold. Firstly, it loops thru each
     * control that it has been instructed to and sees if there is any sorting or
     * filtering information. Secondly, it inspects each argument tag and forms
     * all or some part of the WHERE clause and the arrays by which values are
     * inserted to the statement by retrieve()
     *
     * @throws BackEndException
     */
    private Vector init(int fromRow, int rowsPerPage, DatabaseHelper helper) throws BackEndException {
        // Returns the bind values in the order of the '?' placeholders for one select branch. It
        // assigns this.SQL and prepares this.stmn on this.con, so retrieve must have borrowed the
        // connection first.
        log.debug("[" + tableEl.getName() + "] init Called");
        if (recordEl == null)
            throw new BackEndException("Cannot use jdbc ServerDataReader without a recordSet on table '"
                    + tableEl.getName() + "'.");

        StringBuilder colSQL = null;
        StringBuilder fromSQL = null;
        StringBuilder whereSQL = null;
        StringBuilder groupBy = null;
        StringBuilder orderBy = null;
        ClientData clientData = context.getClientData();
        // Number of optional columns declared on the recordset; the whole optional-column block is
        // skipped when it is zero.
        int colLength = recordEl.getColumnCount();

        // ------------------------------------------------ Begin coding for
        // optional columns
        if (colLength > 0) // optional columns
        {

            log.debug("[" + tableEl.getName() + "] init: Adding optional columns");

            Hashtable<Integer, String> orderHash = null;
            Hashtable<String, String> joinGroups = null;

            // If a group by exists and the column is aggregate (see below) then
            // this
            // boolean is set to true
            boolean haveAggregate = false;
            // If a group by exists, then all non-aggregate columns must be part
            // of
            // it- so they are accumulated in this string buffer
            StringBuilder nonAggregateColumns = new StringBuilder();

            colSQL = new StringBuilder();
            for (int k = 0; k < colLength; k++) {
                MRecordColumn columnsEl = recordEl.getColumn(k);
                String name = columnsEl.getName();

                // gather information for sorting, etc from control o_
                String optionalTableName = "o" + tableEl.getName();

                // Client table "o" plus the table name holds one row per optional column, with
                // parameters column, in, sort and sortdir; a column with no row there is skipped
                // with a warning.
                int rowNum = clientData.find(optionalTableName, "column", name);
                if (rowNum == -1) {
                    log.warn("[" + optionalTableName + "] optional column " + name + " not found.");
                    continue;
                }
                // The "in" flag decides whether the column's include expression is added to the
                // select list under the column's name.
                if (Convert.toBoolean(clientData.getParameter(optionalTableName, "in", rowNum))) {
                    if (log.isDebugEnabled())
                        log.debug("[" + optionalTableName + "] init: Adding option column " + name);
                    // put it in the sql
                    colSQL.append(columnsEl.getInclude()).append(" ").append(name).append(",");
                    // group by calc.
                    if (columnsEl.getAggregate())
                        haveAggregate = true;
                    else
                        nonAggregateColumns.append(columnsEl.getInclude()).append(",");

                    // add will be processed as 'from' clause if specified
                    String from = columnsEl.getFrom();
                    // A column with a from fragment becomes a left join whose on-condition is the
                    // column's where text; a column without one puts its where text into the main
                    // WHERE instead.
                    if (!"".equals(from)) {
                        String joinAlias = null;
                        // later joins of the same join group are linked to the
                        // first one on group_sort_2

                        if (!"".equals(columnsEl.getJoinGroup())) {
                            if (joinGroups != null)
                                joinAlias = joinGroups.get(columnsEl.getJoinGroup());
                            if (joinAlias == null) {
                                if (joinGroups == null)
                                    joinGroups = new Hashtable<String, String>();
                                // The alias is the text after the last space of the from fragment,
                                // so "ref_attr_values v1" gives " v1" with its leading space; only
                                // the first column of a join group stores it.
                                joinGroups.put(columnsEl.getJoinGroup(), from.substring(from.lastIndexOf(' ')));
                            }
                        }

                        if (fromSQL == null)
                            fromSQL = new StringBuilder();
                        fromSQL.append(" left join ").append(from).append(" on( ").append(columnsEl.getWhere());
                        // Later columns of the same join group are tied to the first one. For
                        // example, from fragments "t a1" and then "t a2" produce, for the second,
                        // "on( <where> and  a1.group_sort_2 =  a2.group_sort_2 )".
                        if (joinAlias != null) {
                            fromSQL.append(" and ").append(joinAlias).append(".group_sort_2 = ")
                                    .append(from.substring(from.lastIndexOf(' '))).append(".group_sort_2");
                        }
                        fromSQL.append(" ) ");

                    } else {
                        String where = columnsEl.getWhere();
                        if (!"".equals(where)) {
                            if (whereSQL == null)
                                whereSQL = new StringBuilder();
                            // Each condition ends with " and "; the final one is trimmed off after
                            // all conditions are collected.
                            whereSQL.append(where).append(" and ");
                        }
                    }

                    // add will be processed as 'group by' clause if specified
                    String group = columnsEl.getGroup();
                    // A column's group fragment goes into the generated GROUP BY; the trailing
                    // comma is removed further down.
                    if (!"".equals(group)) {
                        if (groupBy == null)
                            groupBy = new StringBuilder();
                        groupBy.append(group).append(",");
                    }
                    // if column has sorting set then order by will be added.
                    int sort = context.getConverter().toInt(
                            clientData.getParameter(optionalTableName, "sort", rowNum), -1);
                    // The sort parameter defaults to -1, and only positive values take part. The
                    // value gives the column's position in ORDER BY, and two columns with the same
                    // sort value keep only the last one.
                    if (sort > 0) {
                        if (log.isDebugEnabled())
                            log.debug("[" + tableEl.getName() + "] Sort value:" + sort + " adding :" + name);
                        if (orderHash == null)
                            orderHash = new Hashtable<Integer, String>();
                        // A true sortdir adds " desc"; otherwise no direction is written, so the
                        // database default applies.
                        orderHash.put(sort,
                                name
                                        + ((Convert.toBoolean(clientData.getParameter(optionalTableName, "sortdir",
                                                rowNum)) ? " desc" : "")));
                    }
                }
            }
            // add from separator for mandatory columns
            if (fromSQL != null)
                fromSQL.append(",");

            // if group by clause exists and aggregate function exists all
            // non-aggregate columns must be added.
            if (haveAggregate && nonAggregateColumns != null && nonAggregateColumns.length() > 0) {
                // Once any aggregate column is included, every non-aggregate include expression is
                // added to GROUP BY; for example "sum(x)" and "a.name" give a group list of
                // "a.name".
                if (groupBy == null)
                    groupBy = new StringBuilder();
                groupBy.append(nonAggregateColumns);
            }
            // strip trailing comma
            if (groupBy != null)
                groupBy.delete(groupBy.length() - 1, groupBy.length());

            // all sorted columns are now moved to the order by clause, ordered
            // by ascending sort value
            if (orderHash != null) {

                // Sort positions are ordered ascending; sort values 3 for b with desc and 1 for a
                // give "a, b desc".
                Vector<Integer> keys = new Vector<Integer>(orderHash.keySet());
                Collections.sort(keys);

                orderBy = new StringBuilder();
                int size = keys.size();
                for (int i = 0; i < size; i++) {
                    orderBy.append(orderHash.get(keys.get(i)));
                    if ((i + 1) < size)
                        orderBy.append(", ");
                }
            }
        }

        // ------------------------------------------------ End coding for
        // optional columns

        // ------------------------------------------------Begin coding for
        // arguments

        Vector<Object> argValues = new Vector<Object>();
        // Number of argValues entries already matched to placeholders; argValues.size() minus
        // argCount is the number of values the current argument just added.
        int argCount = 0;
        int argsLength = recordEl.getArgumentCount();

        if (log.isDebugEnabled())
            log.debug("[" + tableEl.getName() + "] init: Adding " + argsLength + " Arguments ");
        int debugArgsAdded = 0;
        for (int k = 0; k < argsLength; k++) {

            MArgument argEl = recordEl.getArgument(k);

            // Adds zero or more values for this argument; false means nothing was found and the
            // argument adds no condition.
            if (getArgumentValues(argEl, argValues)) {
                debugArgsAdded++;
                // An argument without a where fragment adds no SQL, but its values stay in
                // argValues and are bound by position, so the select text itself must hold the
                // matching placeholders.
                if ("".equals(argEl.getWhere())) {
                    // A difference of 0 can occur, for example for a BOOLEAN argument, which
                    // reports itself as found without adding a value.
                    switch (argValues.size() - argCount) {
                        case 0:
                            continue;
                        case 1:
                            String comparator = argEl.getComparator();
                            if ("".equals(comparator))
                                comparator = "=";
                            // "like" turns the value into a prefix match: "ab" becomes "ab%".
                            if ("like".equals(comparator)) {
                                String chgValue = (String) argValues.get(argCount);
                                chgValue += "%";
                                argValues.set(argCount, chgValue);
                            }
                            argCount++;
                            break;
                        default:
                            // Several values are simply counted as used, again relying on
                            // placeholders already present in the select text.
                            argCount = argValues.size();
                            break;
                    }
                } else {
                    if (whereSQL == null)
                        whereSQL = new StringBuilder();
                    switch (argValues.size() - argCount) {
                        case 0:
                            // A found argument that added no value contributes its where fragment
                            // as a fixed condition with no placeholder.
                            whereSQL.append(argEl.getWhere()).append(" and ");
                            break;
                        case 1:
                            String comparator = argEl.getComparator();
                            if ("".equals(comparator)) {
                                comparator = "=";
                            }
                            String type = argEl.getType();
                            if ("".equals(type)) {
                                type = "STRING";
                            }
                            if (log.isDebugEnabled())
                                log.debug("[" + tableEl.getName() + "] init:Argument getType:" + type);
                            // STRING arguments are rewritten to LIKE. "any" gives "%v%", "last"
                            // gives "%v", and "=" (also the default for an empty comparator) gives
                            // "v%", so searching "Smi" matches every value that starts with Smi.
                            if ("STRING".equals(type)) {
                                String chgValue = (String) argValues.get(argCount);
                                if ("any".equals(comparator)) {
                                    comparator = "LIKE";
                                    chgValue = "%" + chgValue + "%";
                                    argValues.set(argCount, chgValue);
                                } else if ("last".equals(comparator)) {
                                    comparator = "LIKE";
                                    chgValue = "%" + chgValue;
                                    argValues.set(argCount, chgValue);
                                } else if ("=".equals(comparator)) {
                                    comparator = "LIKE";
                                    chgValue += "%";
                                    argValues.set(argCount, chgValue);
                                    if (log.isDebugEnabled())
                                        log.debug("[" + tableEl.getName() + "] init:Argument new Value:" + chgValue
                                                + " with comparator:" + comparator);
                                }
                            }
                            // A TRISTATE value is removed from the bind list because the condition
                            // is chosen as text. The where fragment holds two alternatives
                            // separated by "|": "1" selects the left one and any other value the
                            // right one. For example, "x=1|x=0" with value "0" adds "x=0 and ".
                            // With no "|" after the first character, nothing is added.
                            if ("TRISTATE".equals(type)) {
                                String value = (String) argValues.remove(argCount);
                                // 9 means no filter
                                if ("9".equals(value)) {
                                    continue;
                                }
                                int indx = argEl.getWhere().indexOf("|");
                                if (indx > 0) {
                                    if ("1".equals(value))
                                        whereSQL.append(argEl.getWhere().substring(0, indx));
                                    else
                                        whereSQL.append(argEl.getWhere().substring(indx + 1));
                                    whereSQL.append(" and ");
                                }
                                continue;
                            }

                            // "e=" reaches this point untouched by the STRING rewrite above, so it
                            // gives exact equality instead of the prefix LIKE that "=" produces.
                            if ("e=".equals(comparator)) {
                                comparator = "=";
                            }
                            // With "-" the fragment is added as written, yet argCount still
                            // advances, so the fragment must contain its own placeholder for the
                            // value.
                            if ("-".equals(comparator))
                                whereSQL.append(argEl.getWhere()).append(" and ");
                            else
                                whereSQL.append(argEl.getWhere()).append(" ").append(comparator).append(" ? and ");
                            argCount++;
                            break;
                        default:
                            // Several values become an IN list with one placeholder each; three
                            // values give "col in ( ?,?,? ) and ".
                            whereSQL.append(argEl.getWhere()).append(" in ( ");
                            for (; argCount < argValues.size(); argCount++) {
                                whereSQL.append("?,");
                            }
                            // Removes the comma after the last placeholder.
                            whereSQL.delete(whereSQL.length() - 1, whereSQL.length());
                            whereSQL.append(" ) and ");
                            break;
                    }
                }
            } // end if( getArgumentValues(argEl, argValues) )
        }// end for( int k=0; k<argsLength; k++)
        if (log.isDebugEnabled())
            log.debug("[" + tableEl.getName() + "] init: Added " + debugArgsAdded + " Arguments ");
        // Attribute search uses a second pooled connection only to read attribute group and
        // attribute ids, and rolls it back and returns it in the finally block.
        if (recordEl.hasAttributes()) {
            log.debug("[" + tableEl.getName() + "] attributes start");
            String linkColumn = recordEl.getAttributeLinkColumn();
            Connection con = null;
            PreparedStatement groupsStmn = null;
            PreparedStatement attrStmn = null;
            try {
                StringBuilder subWhere = new StringBuilder("");
                StringBuilder subFrom = new StringBuilder("");

                con = ConnectionPool.get();

                String entityTypes = recordEl.getAttributeEntityTypes();
                
                // Finds the attribute groups linked to the recordset's entity types; the entity
                // type list is placed into the IN clause as text.
                groupsStmn = con
                        .prepareStatement("select g.id from ref_attribute_group g, "
                                + "ref_attr_group_entity e,aut_entity_type a where  e.aut_entity_type_id=a.id  and e.ref_attribute_group_id=g.id  and a.entity_type in ("+entityTypes+") ");
                ResultSet groupRs = groupsStmn.executeQuery();
                // Prepared once and run again for each group id to list that group's attribute
                // ids.
                attrStmn = con
                        .prepareStatement("select id from ref_attribute  where ref_attribute_group_id =?");
                while (groupRs.next()) {
                    int gId = groupRs.getInt("id");

                    attrStmn.setInt(1, gId);
                    ResultSet attrRs = attrStmn.executeQuery();
                    Vector<Integer> rids = new Vector<Integer>();

                    while (attrRs.next()) {
                        rids.add(attrRs.getInt("id"));
                    }

                    // Search input for a group lives in client table "s" plus the group id; row
                    // 0's "cond" parameter chooses and, or or to.
                    String attrTableName = "s" + gId;
                    String andOr = " and ";
                    String condition = clientData.getParameter(attrTableName,
                            "cond", 0);

                    if ("and".equals(condition))
                        andOr = " and ";
                    else if ("or".equals(condition))
                        andOr = " or ";
                    else if ("to".equals(condition))
                        andOr = " and ";
                    else {
                        // Any other condition, including a missing one, is treated as "and".
                        log.warn("Attribute Search -Unknown search condition:"
                                + condition + " using and");
                        condition = "and";
                        andOr = " and ";
                    }
                    int groupRowWithData = 0;

                    boolean subQueryAdded = false;

                    String firstAlias = "";
                    int rowCount = clientData.getRowCount(attrTableName);
                    // The row index is advanced at the end of the body: by 2 for "to", where a
                    // pair of rows holds the lower and upper bound, and by 1 otherwise.
                    for (int rowNum = 0; rowNum < rowCount;) {

                        boolean firstAttributeInRow = true;
                        for (int i = 0; i < rids.size(); i++) {
                            int rid = rids.get(i);

                            // For "to", row rowNum supplies the lower bound and rowNum+1 the upper
                            // bound. Values are appended lower, then upper, then rid, which is the
                            // same order as the ">= ?", "<= ?" and "ref_attribute_id = ?"
                            // placeholders; a missing bound leaves out both its value and its
                            // placeholder.
                            if (condition.equals("to")) {

                                String column1 = findAndAddValue(rowNum, rid,
                                        attrTableName, argValues);
                                String column2 = findAndAddValue(rowNum + 1,
                                        rid, attrTableName, argValues);
                                if ("".equals(column1) && "".equals(column2)) {
                                    // nothing entered - continue
                                } else {
                                    argValues.add(rid);
                                    if (firstAttributeInRow) {
                                        firstAttributeInRow = false;
                                        // creating 1st comparison for
                                        // attibuteGroup, linked to the main
                                        // table
                                        firstAlias = "v_" + rid + "_" + rowNum;

                                        subFrom.append(" ref_attr_values ")
                                                .append(firstAlias).append(",");

                                        if (!"".equals(column1))
                                            subWhere.append(firstAlias)
                                                    .append(".").append(column1)
                                                    .append(">=")
                                                    .append(" ? and ");

                                        if (!"".equals(column2))
                                            subWhere.append(firstAlias)
                                                    .append(".").append(column2)
                                                    .append("<=")
                                                    .append(" ? and ");

                                        // The first attribute found in a row is joined to the main
                                        // query through ref_base_id = linkColumn; the others in
                                        // that row are joined to it through group_sort_2, so all
                                        // of them must match one value group.
                                        subWhere.append(firstAlias)
                                                .append(".ref_attribute_id = ? and ")
                                                .append(firstAlias)
                                                .append(".ref_base_id =")
                                                .append(linkColumn)
                                                .append(" and ");

                                    } else {
                                        // creating next comparison for
                                        // attibuteGroup, linked to the first
                                        // one

                                        String alias = "v_" + rid + "_" + rowNum;

                                        subFrom.append(" ref_attr_values ")
                                                .append(alias).append(",");

                                        if (!"".equals(column1))
                                            subWhere.append(alias).append(".")
                                                    .append(column1)
                                                    .append(">=")
                                                    .append(" ? and ");

                                        if (!"".equals(column2))
                                            subWhere.append(alias).append(".")
                                                    .append(column2)
                                                    .append("<=")
                                                    .append(" ? and ");

                                        subWhere.append(alias)
                                                .append(".ref_attribute_id = ? and ")
                                                .append(alias)
                                                .append(".group_sort_2 = ")
                                                .append(firstAlias)
                                                .append(".group_sort_2 and ");
                                    }
                                }
                            } else { // subfrom for and

                                // For "and" and "or", a single row gives one exact-match value per
                                // attribute.
                                String column = findAndAddValue(rowNum, rid,
                                        attrTableName, argValues);

                                if ("".equals(column)) {
                                    // nothing entered - continue
                                } else {
                                    if (log.isDebugEnabled())
                                        log.debug("[" + tableEl.getName()
                                                + "] value found for rowNum:"
                                                + rowNum + " gid=" + gId
                                                + " rid=" + rid);

                                    // The rid is appended after the value, matching the order of
                                    // "= ?" and then "ref_attribute_id = ?" in the text below.
                                    argValues.add(rid);
                                    if (firstAttributeInRow) {
                                        firstAttributeInRow = false;
                                        // creating 1st comparison for
                                        // attibuteGroup, linked to the main
                                        // table
                                        firstAlias = "v_" + rid + "_" + rowNum;

                                        subFrom.append(" ref_attr_values ")
                                                .append(firstAlias).append(",");
                                        subWhere.append(firstAlias).append(".")
                                                .append(column)
                                                .append("= ? and ")
                                                .append(firstAlias)
                                                .append(".ref_attribute_id = ? and ")
                                                .append(firstAlias)
                                                .append(".ref_base_id =")
                                                .append(linkColumn)
                                                .append(" and ");

                                    } else {
                                        // creating next comparison for
                                        // attibuteGroup, linked to the first
                                        // one

                                        String alias = "v_" + rid + "_" + rowNum;

                                        subFrom.append(" ref_attr_values ")
                                                .append(alias).append(",");
                                        subWhere.append(alias).append(".")
                                                .append(column)
                                                .append("= ? and ")
                                                .append(alias)
                                                .append(".ref_attribute_id = ? and ")
                                                .append(alias)
                                                .append(".group_sort_2 = ")
                                                .append(firstAlias)
                                                .append(".group_sort_2 and ");
                                    }
                                }
                            }
                        } // end for attributes in group
                        // A non-empty subFrom means this row produced at least one condition; rows
                        // with no input add nothing.
                        if (subFrom.length() > 0) {
                            groupRowWithData++;
                            if (whereSQL == null)
                                whereSQL = new StringBuilder("");
                            // For "and" and "to", the value tables join the main FROM and their
                            // conditions join the main WHERE; each table entry ends with a comma,
                            // which is trimmed later.
                            if (condition.equals("and")) {
                                // all here are anded
                                if (fromSQL == null)
                                    fromSQL = new StringBuilder("");
                                fromSQL.append(subFrom);
                                whereSQL.append(subWhere);
                            } else if (condition.equals("to")) {
                                // all here are anded with link on common groups
                                if (fromSQL == null)
                                    fromSQL = new StringBuilder("");
                                fromSQL.append(subFrom);
                                whereSQL.append(subWhere);
                            } else {
                                // For "or", each row becomes an EXISTS subquery. The trailing
                                // comma and the final "and " are cut, the first such row opens a
                                // parenthesis and later rows are joined with " or ", giving "(
                                // exists (...) or exists (...) ) and ".
                                subFrom.delete(subFrom.length() - 1, subFrom
                                        .length());
                                subWhere.delete(subWhere.length() - 4, subWhere
                                        .length());
                                if (groupRowWithData == 1)
                                    whereSQL.append("\n\n (");
                                else
                                    whereSQL.append(andOr);

                                whereSQL.append("\n exists (select 1 from ")
                                        .append(subFrom).append("\n where ")
                                        .append(subWhere).append(") ");
                                subQueryAdded = true;
                            }
                            // Fresh builders for each row keep one row's tables and conditions out
                            // of the next row.
                            subFrom = new StringBuilder();
                            subWhere = new StringBuilder();

                        }
                        if (condition.equals("to"))
                            rowNum = rowNum + 2;
                        else
                            rowNum++;
                    }
                    // Closes the parenthesis opened by the group's first "or" row.
                    if (subQueryAdded) {
                        whereSQL.append(") and ");
                    }
                    subQueryAdded = false;
                }
            } // end try block
            catch (SQLException e) {
                // An SQL failure in the attribute lookup is logged and not rethrown, so init goes
                // on to build the statement from the conditions collected so far.
                log.error(getExceptionString(e));
                if (groupsStmn != null) {
                    try {
                        groupsStmn.close();
                    } catch (SQLException e2) {
                    }
                }
            } finally {
                try {
                    if (attrStmn != null)
                        attrStmn.close();
                    if (groupsStmn != null)
                        groupsStmn.close();
                } catch (SQLException e) {
                }
                if (con != null) {
                    try {
                        // Only reads ran on this connection; it is rolled back before going back
                        // to the pool.
                        con.rollback();
                    } catch (SQLException e) {
                    }
                    ConnectionPool.put(con);
                }
            }
        }

        // ------------------------------------------------ End coding for
        // arguments

        // strip of last " and " from where sql
        if (whereSQL != null) {
            // Removes the last "and " (four characters) of the final " and "; a WHERE builder left
            // empty becomes null so that no WHERE keyword is written.
            if (whereSQL.length() >= 4 && "and ".equals(whereSQL.substring(whereSQL.length() - 4))) {
                whereSQL.delete(whereSQL.length() - 4, whereSQL.length());
            }
            if (whereSQL.length() == 0)
                whereSQL = null;
        }
        // Removes the trailing comma left by the optional-column separator or by the last
        // attribute table.
        if (fromSQL != null)
            fromSQL.delete(fromSQL.length() - 1, fromSQL.length());

        // More 'from' and 'where' clauses may have been added above. Below
        // these 'from' and 'where' are merged with the original sql
        SQL = new StringBuilder();

        // Each select string becomes one UNION branch, and each branch receives the same optional
        // columns, joins and conditions; this is why retrieve binds the argument list once per
        // branch.
        int selLength = recordEl.getSelectStringCount();
        for (int i = 0; i < selLength; i++) {
            MRecordSelect selEl = recordEl.getSelectString(i);
            String origSelectClause = "";
            String origFromClause = "";
            String origWhereClause = "";
            String origGroupByClause = "";
            String origOrderByClause = "";

            String selectString = selEl.getSelectText();
            String selectStringLower = selectString.toLowerCase();
            // Splits the select text at top-level keywords, and each part keeps its keyword. For
            // example, "select a from t where x=? order by a" gives "select a ", "from t ", "where
            // x=? " and "order by a".
            int idx = findToken(selectStringLower, "from");

            // Text without a top-level FROM is used entirely as the select clause.
            if (idx == -1) {
                origSelectClause = selectString;
            } else {
                origSelectClause = selectString.substring(0, idx);
                selectString = selectString.substring(idx);
                selectStringLower = selectStringLower.substring(idx);

                idx = idx = findToken(selectStringLower, "where");

                if (idx == -1) {
                    idx = findToken(selectStringLower, "group by");
                    if (idx == -1) {
                        idx = findToken(selectStringLower, "order by");
                        if (idx == -1) {
                            origFromClause = selectString;// only from
                        } else {
                            origFromClause = selectString.substring(0, idx);
                            origOrderByClause = selectString.substring(idx);// 'from'
                            // and
                            // 'order
                            // by'
                        }
                    } else {// no where
                        origFromClause = selectString.substring(0, idx);
                        selectString = selectString.substring(idx);
                        selectStringLower = selectStringLower.substring(idx);
                        idx = findToken(selectStringLower, "order by");

                        if (idx == -1)
                            origGroupByClause = selectString;// 'from' and 'group
                        // by'
                        else {
                            origGroupByClause = selectString.substring(0, idx);
                            origOrderByClause = selectString.substring(idx);// 'from'
                            // ',
                            // 'group
                            // by'
                            // and
                            // order
                            // by
                        }
                    }
                } else {
                    origFromClause = selectString.substring(0, idx);
                    selectString = selectString.substring(idx);
                    selectStringLower = selectStringLower.substring(idx);
                    idx = findToken(selectStringLower, "group by");
                    if (idx == -1) {
                        idx = findToken(selectStringLower, "order by");
                        if (idx == -1)
                            origWhereClause = selectString;// 'from' and
                        // 'where'
                        else {
                            origWhereClause = selectString.substring(0, idx);
                            origOrderByClause = selectString.substring(idx);// 'from'
                            // 'where'
                            // and
                            // 'order
                            // by'
                        }
                    } else {
                        origWhereClause = selectString.substring(0, idx);
                        selectString = selectString.substring(idx);
                        selectStringLower = selectStringLower.substring(idx);
                        idx = findToken(selectStringLower, "order by");

                        if (idx == -1)
                            origGroupByClause = selectString;// 'from',
                            // 'group by'
                            // and where
                        else {
                            origGroupByClause = selectString.substring(0, idx);
                            origOrderByClause = selectString.substring(idx);// 'from',
                            // '
                            // where,
                            // 'group
                            // by",'
                            // order
                            // by'
                        }
                    }
                }
            }

            // varioys clauses: origSelectClause,origFromClause, origWhereClause
            // ,origGroupByClause,origOrderByClause now available

            if (!origSelectClause.toLowerCase().startsWith(SELECT))
                SQL.append(SELECT + " ");
            // The select clause text is added unchanged after the optional "select " prefix.
            SQL.append(origSelectClause);

            // add optional columns
            if (colSQL != null && colSQL.length() > 0) {
                // A comma separates the optional columns from the original select list, and
                // colSQL's trailing comma is dropped.
                if (!"".equals(origSelectClause))
                    SQL.append(",");
                SQL.append(colSQL.substring(0, colSQL.length() - 1)).append(" ");
            }

            if ("".equals(origFromClause))
                SQL.append(" from ");
            else
                SQL.append(origFromClause);
            if (fromSQL != null) {
                // Left-join fragments start with " left" and follow the FROM clause directly,
                // while comma-joined attribute tables need a separating comma.
                boolean isOuter = (fromSQL.toString().toLowerCase().indexOf(" left") == 0);
                SQL.append(isOuter ? "" : ",").append(fromSQL);
            }
            // Generated conditions are either introduced with WHERE or joined with AND to the
            // select's own WHERE clause.
            if ("".equals(origWhereClause)) {
                if (whereSQL != null)
                    SQL.append("\n where ");
            } else {
                SQL.append(origWhereClause);
                if (whereSQL != null)
                    SQL.append(" and ");
            }
            if (whereSQL != null) {
                SQL.append(whereSQL);
            }

            // A GROUP BY already in the select text takes precedence; the generated one is used
            // only when the select has none.
            if ("".equals(origGroupByClause) && groupBy != null)
                SQL.append("\n group by ").append(groupBy);
            else
                SQL.append(origGroupByClause);

            SQL.append(origOrderByClause);
            // ORDER BY built from the sort settings takes precedence over the select string's own
            // order-by setting.
            if (orderBy != null) {
                if ("".equals(origOrderByClause))
                    SQL.append("\n order by ");
                SQL.append(orderBy);
            } else if (!"".equals(selEl.getOrderBy())) {
                if ("".equals(origOrderByClause))
                    SQL.append("\n order by ");
                SQL.append(selEl.getOrderBy());
            }

            // Branches are joined with UNION, which is why the recordset's order by below applies
            // to the combined result.
            if ((i + 1) < selLength)
                SQL.append("\n UNION \n");
        } // end for(int i=0;i<selLength;i++)
        // add the record set's order by
        if (!"".equals(recordEl.getOrderBy())) {
            SQL.append("\n order by ").append(recordEl.getOrderBy());
        }

        // if limit is set use it
        if (rowsPerPage > 0 && helper.HasLimit) {
            SQL = helper.addLimit(SQL, recordEl.getOrderBy(), fromRow, rowsPerPage);
        }
        if (log.isDebugEnabled()) {
            log.debug("[" + tableEl.getName() + "] SQL:" + SQL);
            log.debug("");
        }
        try {

            // Scroll-insensitive and read-only, so that absolute and beforeFirst can be used on
            // the result.
            stmn = this.con.prepareStatement(SQL.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            return argValues;
        } catch (SQLException e) {
            log.error(getExceptionString(e));
            forceClose();
            throw new BackEndException(e);
        }
    }

    /**
     * Searches from idx+1 with Convert.findWord and skips any match that lies inside parentheses.
     * In "select (select x from y) from z", the first "from" is skipped and the second one's index
     * is returned; -1 means there is no top-level match.
     */
    private int findToken(String selectStringLower, String token) {
        int idx = -1;

        while ((idx = Convert.findWord(selectStringLower, token, idx + 1)) > -1) {
            if (!isInSubQuery(selectStringLower, idx))
                break;
        }
        return idx;
    }

    /**
     * Counts the parentheses before idx; a non-zero depth means the position lies inside a
     * parenthesised expression.
     */
    private boolean isInSubQuery(String s, int idx) {
        int i = 0;
        int ct = 0;
        for (char c : s.toCharArray()) {
            if (i++ == idx)
                return ct == 0 ? false : true;

            if (c == '(') {
                ct++;
            } else if (c == ')') {
                ct--;
            }
        }
        return false;
    }

    /**
     * Retrieve for default arguments means that the data reader is instructed to
     * use the arguments passed in via the client.
     *
     */
    @Override
    public void retrieve(int fromRow, int rowsPerPage) throws BackEndException {
        log.debug("[" + tableEl.getName() + "] Retrieving with default arguments");

        if (recordEl == null)
            throw new BackEndException("Cannot use jdbc ServerDataReader without a recordSet on table '"
                    + tableEl.getName() + "'.");
        try {

            con = ConnectionPool.get();
            DatabaseHelper helper = DatabaseHelper.getDatabaseHelper(con);

            Vector argValues = init(fromRow, rowsPerPage, helper);

            int selLength = recordEl.getSelectStringCount();
            int argCount = argValues.size();
            for (int k = 0; k < argCount; k++) {
                // For every union - add args
                for (int i = 0; i < selLength; i++) {
                    if (log.isDebugEnabled())
                        log.debug("[" + tableEl.getName() + "] Setting Arguments:" + argValues.elementAt(k));
                    stmn.setObject(k + 1 + (i * argCount), argValues.elementAt(k));
                }
            }

            // The performance logger records only the execution time reported by Timer.mark.
            Logger perf = Logger.getLogger("Performance");
            rs = stmn.executeQuery();
            if (perf.isInfoEnabled())
                perf.info("[" + tableEl.getName() + "] retrieve time msecs=" + Timer.mark());

            // if limit is not supported positioning cursor in db
            if (rowsPerPage > 0 && !helper.HasLimit)
                rs.absolute(fromRow);
        } catch (SQLException e) {
            log.error(getExceptionString(e));
            // The statement text is logged next to the error, so a failing query can be seen with
            // its generated clauses.
            log.error("SQL:" + SQL);
            forceClose();
            throw new BackEndException(e);
        }

    }

    /**
     * Tries the xstring_, xdate_, xnumber_ and xlist_ parameters for the attribute at this row, in
     * that order, and the first non-empty one wins. It appends the converted value and returns the
     * ref_attr_values column to compare. "" means nothing was appended, including when conversion
     * fails before the add.
     */
    private String findAndAddValue(int rowNum, int rid, String tableName,
                                   Vector<Object> argValues) {
        try {
            ClientData clientData = context.getClientData();
            Convert converter = context.getConverter();

            String column = "";
            String value = clientData.getParameter(tableName, "xstring_"
                    + rid, rowNum);

            if (value != null && !"".equals(value)) {

                column = "x_string";
                argValues.add(value);
            } else {

                value = clientData.getParameter(tableName, "xdate_"
                        + rid, rowNum);

                if (value != null && !"".equals(value)) {
                    column = "x_date";
                    argValues.add(converter.toDate(value));
                } else {
                    value = clientData.getParameter(tableName,
                            "xnumber_" + rid, rowNum);
                    if (value != null && !"".equals(value)) {
                        column = "x_number";
                        argValues.add(new Double(converter
                                .toDouble(value)));
                    } else {
                        value = clientData.getParameter(tableName,
                                "xlist_" + rid, rowNum);
                        if (value != null && !"".equals(value)) {
                            column = "ref_attribute_list_id";
                            argValues.add(new Integer(converter
                                    .toInt(value)));
                        }
                    }
                }
            }
            return column;
        } catch (ParseException e) {
            log.error(e.toString());
            return "";
        }
    }

    /**
     * Obtains parameter name from argument object, then calls
     * {@link #getArgumentValuesForParameter(String, MArgument, Vector)}
     *
     * @return true if at least one value was found
     */
    private boolean getArgumentValues(MArgument argEl, Vector<Object> argValues) {
        String parameter = argEl.getParameter();
        return getArgumentValuesForParameter(parameter, argEl, argValues);
    }

    /**
     * <li>obtains the one or more values by which the argValues array will be
     * populated with.
     * <li>will call recursively itself- if it finds that the parameter value
     * starts with a '_'
     *
     * @param parameter
     * @param argEl
     * @param argValues
     * @return true if at least one value was found
     */
    private boolean getArgumentValuesForParameter(String parameter, MArgument argEl, Vector<Object> argValues) {
        String argTable = argEl.getTable();
        // Arguments that name no client table read from table "s".
        if ("".equals(argTable))
            argTable = "s";

        int rowNum = 0;
        int rowSpecific = argEl.getRow();
        // A fixed row means only that row is read and the method returns after it; otherwise rows
        // 0, 1, 2 and so on are read until a null or empty value, so "A", "B" and then "" give two
        // values.
        if (rowSpecific != -1)
            rowNum = rowSpecific;

        boolean runOnce = false;
        ClientData clientData = context.getClientData();
        Convert converter = context.getConverter();
        for (; ; rowNum++) {
            String value = clientData.getParameter(argTable, parameter, rowNum);
            if (value == null || value.equals("")) {
                break;
            }
            if (log.isDebugEnabled())
                log.debug("[" + tableEl.getName() + "] \tgetArgumentValues: parameter (" + argTable + "," + parameter
                        + "," + rowNum + ") value:" + value + " type:" + argEl.getType());

            String type = argEl.getType();
            try {
                // A value starting with '_' names another parameter in the same table; its result
                // is returned directly, which ends the loop over the current parameter.
                if (value.charAt(0) == '_')// add values with underscore
                {
                    return getArgumentValuesForParameter(value, argEl, argValues);
                }
                if ("DATE".equals(type)) {
                    argValues.add(converter.toSQLDate(value));
                } else if ("DATETIME".equals(type)) {
                    argValues.add(converter.toTimestamp(value));
                } else if ("DECIMAL".equals(type)) {
                    argValues.add(new Double(converter.toDouble(value)));
                } else if ("INT".equals(type)) {
                    argValues.add(new Integer(converter.toInt(value)));
                } else if ("CODEINT".equals(type)) {
                    argValues.add(new Integer(Convert.toCodeInt(value)));
                } else if ("BOOLEAN".equals(type)) {
                } else {
                    argValues.add(value);
                }
                runOnce = true;
            } catch (ParseException e) {
                log.warn(e.toString());
            }

            if (rowSpecific != -1)
                return runOnce;
        }
        if (log.isDebugEnabled())
            log.debug("[" + tableEl.getName() + "] \tgetArgumentValues: parameter (" + argTable + "," + parameter
                    + "," + rowNum + ") is NULL or empty. Returning:" + runOnce);
        return runOnce;
    }

    /**
     * Builds a log line from the vendor error code, the exception text, the context, and the first
     * chained SQLException when there is one.
     */
    private String getExceptionString(SQLException e) {
        String err = "Code:" + e.getErrorCode() + ":" + e.toString();

        err += " Context:" + context;

        if (e.getNextException() != null)
            err += "Nested[ code:" + e.getNextException().getErrorCode() + ":" + e.getNextException().toString();

        return err;
    }
}
