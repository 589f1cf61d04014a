/*
 * Keeps a form's client-side state as strings: global request parameters in one map, and row data
 * for each table in a TableData object keyed by table name. Typed getters and setters go through
 * these two stores and convert with the context's Convert. Names starting with an underscore
 * resolve to computed defaults instead of stored values. Buffering methods append rows read from a
 * DataReader, master-detail helpers adjust detail rows from their master, and validation posts
 * errors to the context's messages. setContext, or setConverter, must run before any
 * converter-based method.
 */
package cy.com.methodosit.common;

import cy.com.methodosit.common.Meta.ControlType;
import cy.com.methodosit.common.Meta.DefaultDataReader;
import cy.com.methodosit.common.Meta.MControl;
import cy.com.methodosit.common.Meta.MFilter;
import cy.com.methodosit.common.Meta.MFilterMatch;
import cy.com.methodosit.common.Meta.MForm;
import cy.com.methodosit.common.Meta.MTable;
import cy.com.methodosit.common.Meta.MUpdate;
import cy.com.methodosit.common.Meta.MUpdateColumn;
import cy.com.methodosit.common.action.ActionType;
import cy.com.methodosit.common.select.SelectModel;
import cy.com.methodosit.common.select.SelectModelFactory;
import cy.com.methodosit.common.util.Util;

import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * Every table accessor looks tables up by exact name. Many of them create an empty TableData on a
 * miss, so even reading a flag through showTable, hasNewData or getPageNumber registers the table
 * in getTableNames. getRowCount, getStatus, find and getParameter never create one.
 */
public abstract class AbstractClientData implements ClientData {

    private static final Logger log = Logger.getLogger( AbstractClientData.class );

    /**
     * Protected so subclasses can reach the form metadata, messages and server readers. It must be
     * set through setContext before metadata-driven methods such as getLabelForCode, bufferTable
     * or validateControl run.
     */
    protected MetaWareJContext context;
    /**
     * Taken from the context in setContext; setConverter can replace it, but a later setContext
     * resets it. checkMask and validateControl call context.getConverter() directly instead of
     * using this field.
     */
    private Convert converter;
    /**
     * Tables are created on first write or flag access. resetTable and resetAllTables drop them
     * with their rows, status, sequence and paging flags.
     */
    private Hashtable<String, TableData> tables = new Hashtable<String, TableData>(); // table name as key;
    /**
     * Parameters not addressed to a table cell, such as do, output and f. Null values are never
     * stored here, because setParameter removes the key instead.
     */
    private Hashtable<String, String> globalParams = new Hashtable<String, String>();

    // ------------------------------------------------------------------------
    @Override
    public MetaWareJContext getContext() {
        return context;
    }

    @Override
    public void setContext( MetaWareJContext context ) {
        this.context = context;
        // The converter reference is copied at this point, so it stays in use until setContext or
        // setConverter is called again.
        this.converter = context.getConverter();
    }

    @Override
    public Convert getConverter() {
        return converter;
    }

    @Override
    public void setConverter( Convert converter ) {
        this.converter = converter;
    }

    // Action

    @Override
    public ActionType getAction() {
        // The action lives in the global parameter "do", so a request field of that name sets it.
        // ActionType.get decides what an absent or unknown token maps to.
        return ActionType.get( getParameter( "do" ) );
    }

    @Override
    public void setAction( ActionType action ) {
        setParameter( "do", action.getToken() );
    }

    // output type
    @Override
    public OutputType getOutputType() {
        try {
            // valueOf needs the exact enum constant name, so any other spelling counts as invalid.
            // In that case the error is logged and null is returned, the same result as when the
            // parameter is absent.
            String s = getParameter( "output" );
            if( s == null ) {
                return null;
            }
            return OutputType.valueOf( s );
        } catch( IllegalArgumentException e ) {
            log.error( "Output Type '" + getParameter( "output" ) + "' not valid. " + e.toString() );
            return null;
        }
    }

    @Override
    public void setOutputType( OutputType outputType ) {
        if( outputType == null ) {
            // Null removes the output key from the global map rather than storing null.
            setParameter( "output", null );
        } else {
            setParameter( "output", outputType.name() );
        }
    }

    // -----------------------------------------------------------------------------------
    // Get
    // -----------------------------------------------------------------------------------

    @Override
    public boolean getBoolean( String table, String field, int rowNum ) {
        // Uses the static Convert.toBoolean, not the instance converter, so boolean parsing does
        // not depend on the converter set on this object.
        return Convert.toBoolean( getParameter( table, field, rowNum ) );
    }

    @Override
    public boolean isEmpty( String table, String field, int rowNum ) {
        String s = getParameter( table, field, rowNum );
        // A value made only of whitespace counts as empty, as does a missing table or an
        // underscore default that yields null.
        return s == null || "".equals( s.trim() );
    }

    @Override
    public boolean isParameterEmpty( String parameter ) {
        // Underscore names are evaluated as defaults first, so isParameterEmpty("_USER") reflects
        // the session user rather than a stored value.
        String s = getParameter( parameter );
        return s == null || "".equals( s.trim() );
    }

    @Override
    public Date getDate( String table, String field, int rowNum ) throws ParseException {
        // Each typed getter reads the raw string through getParameter(table, field, rowNum), so
        // underscore defaults are converted too. The overloads without a default pass on the
        // converter's ParseException.
        return converter.toDate( getParameter( table, field, rowNum ) );
    }

    @Override
    public Date getDate( String table, String field, int rowNum, Date defaultValue ) {
        return converter.toDate( getParameter( table, field, rowNum ), defaultValue );
    }

    @Override
    public java.sql.Date getSQLDate( String table, String field, int rowNum ) throws ParseException {
        return converter.toSQLDate( getParameter( table, field, rowNum ) );
    }

    @Override
    public java.sql.Date getSQLDate( String table, String field, int rowNum, java.sql.Date defaultValue ) {
        return converter.toSQLDate( getParameter( table, field, rowNum ), defaultValue );
    }

    @Override
    public Timestamp getTimestamp( String table, String field, int rowNum ) throws ParseException {
        return converter.toTimestamp( getParameter( table, field, rowNum ) );
    }

    @Override
    public double getDecimal( String table, String field, int rowNum ) throws ParseException {
        return converter.toDouble( getParameter( table, field, rowNum ) );
    }

    @Override
    public double getDecimal( String table, String field, int rowNum, double defaultValue ) {
        return converter.toDouble( getParameter( table, field, rowNum ), defaultValue );
    }

    @Override
    public int getInt( String table, String field, int rowNum ) throws ParseException {
        return converter.toInt( getParameter( table, field, rowNum ) );
    }

    @Override
    public int getInt( String table, String field, int rowNum, int defaultValue ) {
        return converter.toInt( getParameter( table, field, rowNum ), defaultValue );
    }

    public int getCodeInt( String table, String field, int rowNum ) throws ParseException {
        // Unlike getInt, which uses the instance converter, code values go through the static
        // Convert.toCodeInt.
        return Convert.toCodeInt( getParameter( table, field, rowNum ) );
    }

    public int getCodeInt( String table, String field, int rowNum, int defaultValue ) {
        return Convert.toCodeInt( getParameter( table, field, rowNum ), defaultValue );
    }

    @Override
    public long getLong( String table, String field, int rowNum ) throws ParseException {
        return converter.toLong( getParameter( table, field, rowNum ) );
    }

    @Override
    public long getLong( String table, String field, int rowNum, long defaultValue ) {
        return converter.toLong( getParameter( table, field, rowNum ), defaultValue );
    }

    @Override
    public String getFile() {
        String fileName = getParameter( "f" );
        // Falls back first to the DefaultXMLFile global property and then to header.xml. The
        // chosen name is written back as parameter f, so later calls and the _FILE default see it.
        if( fileName == null || "".equals( fileName.trim() ) ) {
            if( log.isDebugEnabled() ) {
                log.debug( "XML file not found. using default" );
            }
            fileName = GlobalProperties.get( "DefaultXMLFile" );
            if( fileName == null || "".equals( fileName.trim() ) ) {
                fileName = "header.xml";
            }
            setFile( fileName );
        }
        if( log.isDebugEnabled() ) {
            log.debug( "XML file:" + fileName );
        }
        return fileName;
    }

    @Override
    public void setFile( String fileName ) {
        setParameter( "f", fileName );
    }

    // --------------------------------------------------------------------------------
    // Set
    // --------------------------------------------------------------------------------

    @Override
    public void setParameter( String table, String field, int rowNum, boolean value ) {
        // Booleans use the static Convert.toString, while numbers and dates use the instance
        // converter. Every overload ends in the String version, which does the table lookup and
        // the row check.
        setParameter( table, field, rowNum, Convert.toString( value ) );
    }

    @Override
    public void setParameter( String table, String field, int rowNum, int value ) {
        setParameter( table, field, rowNum, converter.toString( value ) );
    }

    @Override
    public void setParameter( String table, String field, int rowNum, double value ) {
        setParameter( table, field, rowNum, converter.toString( value ) );
    }

    @Override
    public void setParameter( String table, String field, int rowNum, Date value  ) {
        setParameter( table, field, rowNum, converter.toString( value ) );
    }

    @Override
    public void setNull( String table, String field, int rowNum ) {
        // The cast selects the String overload, which passes the null value to TableData.set.
        setParameter( table, field, rowNum, (String) null );
    }

    // ------------------------------------------------------------------------

    @Override
    public int find( String tableName, String columnName, String value, int rowNum ) {
        // Returns -1 for an unknown table without creating it. Otherwise the search is left to
        // TableData.find, starting at rowNum.
        TableData tableData = tables.get( tableName );
        if( tableData == null ) {
            return -1;
        }
        return tableData.find( columnName, value, rowNum );
    }

    @Override
    public String getParameter( String field ) {
        // Underscore names are never read from the map. They are computed by getDefault as row 0
        // of table "", so a table-based default such as _PAGENO looks at, and creates, table "".
        if( field.startsWith( "_" ) ) {
            return getDefault( "", field, 0 );
        }
        return globalParams.get( field );
    }

    @Override
    public String getActualParameter( String field ) {
        // Skips default evaluation, so an underscore name is read literally from the global map.
        return globalParams.get( field );
    }

    @Override
    public String getParameter( String table, String field, int rowNum ) {
        // Default evaluation comes before stored data, so a column whose name starts with an
        // underscore never returns a value written with setParameter.
        if( field.startsWith( "_" ) ) {
            return getDefault( table, field, rowNum );
        }
        TableData td = tables.get( table );
        if( td == null ) {
            return null;
        }
        return td.get( rowNum, field );
    }

    /**
     * Asks TableData whether the cell was written, bypassing default evaluation. Returns false for
     * an unknown table.
     */
    protected boolean fieldWasSet( String table, String field, int rowNum ){
        TableData td = tables.get( table );
        if( td == null) {
            return false;
        }
        return td.fieldWasSet( rowNum, field );
    }

    @Override
    public String getLabelForCode( String table, String field, int rowNum ) {
        // Builds the select model for this control and row from the form metadata and maps the
        // stored code to its label. The assert, active only when assertions are enabled, states
        // that the control must be a select-type control.
        MForm form = context.getMForm();
        MTable tableEl = form.getTableByName( table );
        MControl controlEl = tableEl.getControl( field );
        SelectModel model = SelectModelFactory.getInstance( tableEl, controlEl, rowNum, context );
        assert model != null : field + " of table " + table + " is not a select, selectlist, lookup or grabber ";
        return model.getLabelForCode( getParameter( table, field, rowNum ) );
    }

    @Override
    public void setParameter( String field, String value ) {
        // Util.splitParameterName decides whether the name addresses a table cell. When it does,
        // the row part is parsed as a code integer, and a row that fails to parse is logged and
        // its value dropped. Any other name goes to the global map.
        String address[] = Util.splitParameterName( field );
        if( address != null ) {
            try {
                // address holds table, control and row
                int rowNum = Convert.toCodeInt( address[2] );
                setParameter( address[0], address[1], rowNum, value );
            } catch( ParseException e ) {
                log.warn( "pattern failed on " + field );
            }
        } else {
            if( value != null ) {
                globalParams.put( field, value );
            } else {
                // Null removes the key, since Hashtable cannot hold null values.
                globalParams.remove( field );
            }
        }
    }

    @Override
    public void setParameter( String tableName, String field, int rowNum, String value ) {
        TableData td = tables.get( tableName );
        if( td == null ) {
            // The table is created before the row is checked, so a call with a negative row still
            // registers an empty table even though the value is discarded.
            td = createTable( tableName );
        }
        if( rowNum < 0 ) {
            log.warn( tableName + "." + field + "." + rowNum + " Negative row number" );
            return;
        }
        td.set( rowNum, field, value );
    }

    @Override
    public void deleteRow( String tableName, int rowNum ) {
        // Deleting from an unknown table does nothing and does not create it.
        TableData td = tables.get( tableName );
        if( td == null ) {
            if( log.isDebugEnabled() ) {
                log.debug( "deleting from table that does not exist, table :" + tableName );
            }
            return;
        }
        td.delete( rowNum );
    }

    // =======================================================================================
    // deal with tables
    // =======================================================================================

    private TableData createTable( String tableName ) {
        // Apart from setTableData, this is the only place a table enters the map, and it always
        // starts from a fresh TableData.
        TableData tableData = new TableData();
        tables.put( tableName, tableData );
        return tableData;
    }

    @Override
    public void resetTable( String tableName ) {
        // Drops the table with all its rows and flags; the next access creates a fresh, empty one.
        tables.remove( tableName );
    }

    @Override
    public void resetAllTables() {
        tables.clear();
    }

    @Override
    public TableData getTableData( String tableName ) {
        TableData td = tables.get( tableName );
        if( td == null ) {
            td = createTable( tableName );
        }
        return td;
    }

    @Override
    public void setTableData( String tableName, TableData tableData ) {
        // Replaces any table of that name. The map keeps the given object itself, so later changes
        // made through either reference are shared.
        tables.put( tableName, tableData );
    }

    @Override
    public Set<String> getTableNames() {
        // Returns null rather than an empty set when no tables exist. Otherwise it returns the
        // map's live key view, which changes as tables are created or removed.
        if( tables.isEmpty() ) {
            return null;
        }
        return tables.keySet();
    }

    @Override
    public boolean hasNewData( String tableName ) {
        TableData td = tables.get( tableName );
        if( td == null ) {
            td = createTable( tableName );
        }
        return td.hasNewData();
    }

    @Override
    public void setHasNewData( String tableName, boolean hasNewData ) {
        TableData td = tables.get( tableName );
        if( td == null ) {
            td = createTable( tableName );
        }
        td.setHasNewData( hasNewData );
    }

    @Override
    public void setShowTable( String tableName, boolean showTable ) {
        TableData td = tables.get( tableName );
        if( td == null ) {
            td = createTable( tableName );
        }
        td.setShowTable( showTable );
    }

    @Override
    public boolean showTable( String tableName ) {
        TableData td = tables.get( tableName );
        if( td == null ) {
            td = createTable( tableName );
        }
        return td.showTable();
    }

    @Override
    public int getRowCount( String table ) {
        TableData td = tables.get( table );
        // Unknown tables report zero rows without being created.
        if( td == null ) {
            return 0;
        }
        return td.getRowCount();
    }

    @Override
    public void resetUpdateFlags() {
        MForm mform = context.getMForm();
        // Walks every table declared in the form, not only those holding data; setHasNewData
        // creates any that are missing.
        for( int i = 0; i < mform.getTableCount(); i++ ) {
            MTable tableEl = mform.getTable( i );
            String tableName = tableEl.getName();
            setHasNewData( tableName, true ); // a stateful generator draws again what the writer set
            int rowNum = 0;
            // rowNum is not advanced after a deletion, because the loop expects deleteRow to shift
            // later rows down and shrink the count. Example: with rows 0 to 3 and row 1 deleted,
            // the loop clears row 0, deletes row 1, then clears the old rows 2 and 3 at indexes 1
            // and 2.
            while( existsRow( tableName, rowNum ) ) {
                if( isRowDeleted( tableName, rowNum ) ) {
                    deleteRow( tableName, rowNum );
                    continue;
                }
                // Surviving rows lose their new and modified marks, so later passes treat them as
                // unchanged.
                setRowModified( tableName, rowNum, false );
                setRowNew( tableName, rowNum, false );
                ++rowNum;
            }
        }
    }

    @Override
    public void setRowModified( String table, int rowNum, boolean isModified ) {
        TableData td = tables.get( table );
        if( td == null ) {
            td = createTable( table );
        }
        td.setRowModified( rowNum, isModified );
    }

    @Override
    public void setRowNew( String table, int rowNum, boolean isNew ) {
        TableData td = tables.get( table );
        if( td == null ) {
            td = createTable( table );
        }
        td.setRowNew( rowNum, isNew );
    }

    @Override
    public void setRowDeleted( String table, int rowNum, boolean isDeleted ) {
        TableData td = tables.get( table );
        if( td == null ) {
            td = createTable( table );
        }
        td.setRowDeleted( rowNum, isDeleted );
    }

    @Override
    public boolean isRowNew( String table, int rowNum ) {
        // All three row-status checks return false when the table is unknown or getStatus yields
        // null.
        RowStatus status = getStatus( table, rowNum );
        if( status == null ) {
            return false;
        }
        return status.isNew();
    }

    @Override
    public boolean isRowModified( String table, int rowNum ) {
        RowStatus status = getStatus( table, rowNum );
        if( status == null ) {
            return false;
        }
        return status.isModified();
    }

    @Override
    public boolean isRowDeleted( String table, int rowNum ) {
        RowStatus status = getStatus( table, rowNum );
        if( status == null ) {
            return false;
        }
        return status.isDeleted();
    }

    @Override
    public RowStatus getStatus( String table, int rowNum ) {
        TableData td = tables.get( table );
        if( td == null ) {
            return null;
        }
        return td.getStatus( rowNum );
    }

    @Override
    public void setStatus( String table, int rowNum, RowStatus status ) {
        TableData td = tables.get( table );
        if( td == null ) {
            td = createTable( table );
        }
        td.setStatus( rowNum, status );
    }

    @Override
    public boolean existsRow( String table, int rowNum ) {
        // Compares only against getRowCount, which is zero for an unknown table. So no row exists
        // there, and the check does not create the table.
        return rowNum < getRowCount( table );
    }

    @Override
    public int getSequence( String tableName ) {
        TableData td = tables.get( tableName );
        if( td == null ) {
            td = createTable( tableName );
        }
        // The sequence feeds the _SEQUENCENO default; resetSequence sets it back to 0.
        return td.getSequence();
    }

    @Override
    public void resetSequence( String tableName ) {
        TableData td = tables.get( tableName );
        if( td == null ) {
            td = createTable( tableName );
        }
        td.setSequence( 0 );
    }

    @Override
    public int getPageNumber( String tableName ) {
        TableData td = tables.get( tableName );
        if( td == null ) {
            td = createTable( tableName );
        }
        return td.getPageNumber();
    }

    @Override
    public void setPageNumber( String tableName, int pageNo ) {
        TableData td = tables.get( tableName );
        if( td == null ) {
            td = createTable( tableName );
        }
        td.setPageNumber( pageNo );
    }

    @Override
    public boolean hasMoreData( String tableName ) {
        TableData td = tables.get( tableName );
        if( td == null ) {
            td = createTable( tableName );
        }
        // bufferFromDataReader writes this flag only when it was given a positive page size.
        return td.hasMoreData();
    }

    @Override
    public void setHasMoreData( String tableName, boolean hasMoreData ) {
        TableData td = tables.get( tableName );
        if( td == null ) {
            td = createTable( tableName );
        }
        td.setHasMoreData( hasMoreData );
    }

    // ------------------------------------------------------------------------

    @Override
    public int find( String tableName, String columnName, String value ) {
        // Searches from row 0.
        return find( tableName, columnName, value, 0 );
    }

    /**
    * returns the first row from startRow on where col[i] = value[i] for ALL columns and values,
    * or -1 if there is none
    */
    @Override
    public int find( String tableName, List<String> columnNames, List<String> values, int startRow ) {
        if( columnNames == null || values == null ) {
            throw new IllegalArgumentException( "columnNames and values are required" );
        }
        final int ct = columnNames.size();
        if( values.size() != ct ) {
            throw new IllegalArgumentException( "columnNames and values must have the same size" );
        }
        // A single column needs no merging and goes straight to the one-column search.
        if( ct == 1 ) {
            return find( tableName, columnNames.get( 0 ), values.get( 0 ), startRow );
        }
        int[] matchedRows = new int[ct];
        for( ;; ) {
            for( int i = 0; i < ct; i++ ) {
                // Each pass finds, for every column, its first matching row at or after startRow.
                matchedRows[i] = find( tableName, columnNames.get( i ), values.get( i ), startRow );
            }
            Arrays.sort( matchedRows, 0, ct );
            // Equal smallest and largest hits mean every column matched the same row, or every
            // search returned -1.
            if( matchedRows[0] == matchedRows[ct - 1] ) {
                return matchedRows[0];
            }
            if( matchedRows[0] == -1 ) { // compare will fail if there is at least one template not found
                return -1;
            }
            // No earlier row can match every column, because the column with the largest hit has
            // no match before it, so the search restarts there. startRow strictly grows on every
            // pass that does not return. Example: column A matches rows 2 and 5, column B only row
            // 5. The first pass gives [2,5], startRow becomes 5, and the second pass gives [5,5]
            // and returns 5.
            startRow = matchedRows[ct - 1];
        }
    }

    @Override
    public int findDuplicated( String tableName, String columnName ) {
        int rowCount = getRowCount( tableName );
        // Each non-deleted, non-empty row is compared only with later rows, and the later
        // duplicate's index is returned. Example: "X" in rows 1 and 3, with deleted row 2 also
        // holding "X", returns 3.
        for( int rowNum = 0; rowNum < rowCount; rowNum++ ) {
            if( isRowDeleted( tableName, rowNum ) || isEmpty( tableName, columnName, rowNum ) ) {
                continue; // ignore deleted or empty records
            }
            String value = getParameter( tableName, columnName, rowNum );
            int foundRow = findNotDeleted( tableName, columnName, value, rowNum + 1 );
            // The search starts at rowNum + 1, so every hit is at least 1 and the > 0 test accepts
            // all of them.
            if( foundRow > 0 ) {
                return foundRow;
            }
        }
        return -1;
    }

    @Override
    public Enumeration getParameterNames() {
        // Lists only global parameters; table cells are not included.
        return globalParams.keys();
    }

    // ------------------------------------------------------------------------------------

    @Override
    public int findNotDeleted( String tableName, String columnName, String value, int rowNum ) {
        if( value == null ) {
            return -1;
        }
        // Stepping back one row lets the first search start exactly at rowNum. Each later pass
        // resumes one row past the last deleted hit, until find returns -1.
        rowNum--;
        while( ( rowNum = find( tableName, columnName, value, rowNum + 1 ) ) > -1 ) {
            if( !isRowDeleted( tableName, rowNum ) ) {
                return rowNum;
            }
        }
        return -1;
    }

    // ------------------------------------------------------------------------------------

    /*
     * _TODAY = today _YESTERDAY = yesterday _TODAY_START = today, start of day
     * _TODAY_END = today, end of day _NOW = today plus time
     * _YESTERDAY_START - yesterday, start of day _YESTERDAY_END - yesterday,
     * end of day _FILE = get the value of parameter f _USER = current logged on
     * user _[a,b,c] = return the element of the list at the position of the row number
     * _{parameterName} return parameter of same name. Session data first, if null
     * then global properties
     * _(table,control,row) = return the value of that parameter
     */
    protected final String getDefault( String tableName, String field, int rowNum ) {
        // Only _SEQUENCENO and list defaults vary by row. Every other default resolves only for
        // row 0 and is null on later rows.
        if( rowNum > 0 ) {
            if( !"_SEQUENCENO".equals( field ) && !field.startsWith( "_[" ) ) {
                return null;
            }
        }
        // _USER and _USERID both give the session's user id string.
        if( "_USER".equals( field ) || "_USERID".equals( field ) ) {
            return getSessionData().getUserIdString();
        } else if( "_USERLEVEL".equals( field ) ) {
            return getSessionData().getUserLevel();
        } else if( "_USERNAME".equals( field ) ) {
            return getSessionData().getUserName();
        } else if( "_COMPANY".equals( field ) ) {
            return getSessionData().getCompany();
        } else if( "_COMPANYNAME".equals( field ) ) {
            return getSessionData().getCompanyName();
        } else if( "_TODAY".equals( field ) ) {
            // Date and time defaults are formatted by the instance converter, the same object the
            // typed getters use to parse values.
            return converter.toString( new Date() );
        } else if( "_YESTERDAY".equals( field ) ) {
            return converter.toString( Convert.yesterday() );
        } else if( "_TODAY_START".equals( field ) ) {
            return converter.toString( Convert.dayStart( new Date() ) );
        } else if( "_TODAY_END".equals( field ) ) {
            return converter.toString( Convert.dayEnd( new Date() ) );
        } else if( "_NOW".equals( field ) ) {
            return converter.toString( new Timestamp( System.currentTimeMillis() ) );
        } else if( "_YESTERDAY_NOW".equals( field ) ) {
            return converter.toString( new Timestamp( Convert.yesterday().getTime() ) );
        } else if( "_YESTERDAY_START".equals( field ) ) {
            return converter.toString( Convert.dayStart( Convert.yesterday() ) );
        } else if( "_YESTERDAY_END".equals( field ) ) {
            return converter.toString( Convert.dayEnd( Convert.yesterday() ) );
        } else if( "_FILE".equals( field ) ) {
            // _FILE reads f directly, so it is null until f is set or getFile has stored its
            // fallback.
            return getActualParameter( "f" );
        } else if( "_PAGENO".equals( field ) ) {
            // _PAGENO and _SEQUENCENO use the table passed in. Through the single-argument
            // getParameter that table is "", which these accessors create on first use.
            return converter.toString( getPageNumber( tableName ) );
        } else if( "_APPLICATION".equals( field ) ) {
            return GlobalProperties.get( "Application" );
        } else if( "_APPLICATIONCODE".equals( field ) ) {
            return GlobalProperties.get( "ApplicationCode" );
        } else if( "_COPYRIGHT".equals( field ) ) {
            return getSessionData().getCopyright();
        } else if( "_VERSION".equals( field ) ) {
            return getSessionData().getApplicationVersion();
        } else if( "_SEQUENCENO".equals( field ) ) {
            return Convert.toCodeString( getSequence( tableName ) );
        } else if( field.startsWith( "_[" ) ) {
            // Two leading and one trailing character are cut off, and the row number picks the
            // token. For _[a,b,c], row 0 gives a, row 2 gives c, and row 3 runs out of tokens and
            // yields null. StringTokenizer skips empty tokens, so _[a,,b] at row 1 gives b.
            StringTokenizer st = new StringTokenizer( field.substring( 2, field.length() - 1 ), "," );
            String ret = null;
            for( int i = 0; i <= rowNum; ++i ) {
                try {
                    ret = st.nextToken();
                } catch( NoSuchElementException e ) {
                    return null;
                }
            }
            return ret;
        } else if( field.startsWith( "_{" ) ) {
            String key = field.substring( 2, field.length() - 1 );
            // Session parameters take priority over global properties with the same key.
            String value = getSessionData().getParameter( key );
            if( value == null ) {
                value = GlobalProperties.get( key );
            }
            return value;
        } else if( field.startsWith( "_(" ) ) {
            String t = field.substring( 2, field.length() - 1 );
            // The text inside the parentheses must split into exactly three comma-separated parts,
            // with the row parsed as a code integer or -1 when invalid. The lookup goes through
            // getParameter, so a referenced control whose name starts with an underscore is itself
            // evaluated as a default.
            String tuple[] = t.split( "," );
            if( tuple.length != 3 ) {
                log.error( "Could not read the default value for " + tableName + "," + field + " value was:" + t );
                return null;
            }
            return getParameter( tuple[0], tuple[1], Convert.toCodeInt( tuple[2], -1 ) );
        }
        // Unrecognised underscore names give null.
        return null;
    }

    @Override
    public void addParametersFromURLString( String url ) {
        // Everything up to and including the first ? is dropped, and &amp; becomes a plain
        // ampersand. Each name=value pair then goes through setParameter(field, value), so names
        // that address a table cell land in that table.
        int index = url.indexOf( "?" );
        if( index > -1 ) {
            url = url.substring( index + 1 );
        }
        url = url.replace( "&amp;", "&" );
        String args[] = url.split( "&" );
        for( int i = 0; i < args.length; i++ ) {
            index = args[i].indexOf( "=" );
            // Values are not URL-decoded and may contain further = signs, and pieces without = or
            // starting with = are ignored. Example: x?a=1&amp;b=c=d sets a to 1 and b to c=d.
            if( index > 0 ) {
                String paramPart = args[i].substring( 0, index );
                String value = args[i].substring( index + 1 );
                setParameter( paramPart, value );
            }
        }
    }

    @Override
    public void bufferTable( String tableName, String newTableName ) throws BackEndException {
        // The copy is registered in the form metadata under newTableName, hidden, and filled with
        // every row the server reader returns. A null reader, or one that cannot retrieve, leaves
        // the copy empty and raises no error.
        MTable tableToRead = context.getMForm().copyTable( tableName, newTableName );
        if( tableToRead == null ) {
            throw new BackEndException( "Table " + tableName + " not found." );
        }
        tableToRead.setVisible( false ); // in order not to show but exist
        ServerDataReader serverReader = context.initServerDataReader( tableToRead );
        if( serverReader == null ) {
            return;
        }
        try {
            if( !serverReader.canRetrieve() ) {
                return;
            }
            serverReader.retrieve( -1, -1 );
            // A page size of -1 makes bufferFromDataReader leave hasMoreData unchanged.
            bufferFromDataReader( tableToRead, serverReader, -1 );
        } catch( BackEndException e ) {
            log.error( e.toString() );
            throw e; // rethrow
        } finally {
            // A close failure is only logged, so it cannot replace an exception already
            // propagating from retrieve or buffering.
            if( serverReader != null ) {
                try {
                    serverReader.close();
                } catch( BackEndException e ) {
                    log.error( "on reader.close(): " + e.toString() );
                }
            }
        }
    }

    @Override
    public void bufferTable( String tableName ) throws BackEndException {
        // Same flow as the two-argument form, but it reads into the table's own definition without
        // copying or hiding it.
        MTable tableToRead = context.getMForm().getTableByName( tableName );
        if( tableToRead == null ) {
            throw new BackEndException( "Table " + tableName + " not found." );
        }
        ServerDataReader serverReader = context.initServerDataReader( tableToRead );
        if( serverReader == null ) {
            return;
        }
        try {
            if( !serverReader.canRetrieve() ) {
                return;
            }
            serverReader.retrieve( -1, -1 );
            bufferFromDataReader( tableToRead, serverReader, -1 );
        } catch( BackEndException e ) {
            log.error( e.toString() );
            throw e; // rethrow
        } finally {
            if( serverReader != null ) {
                try {
                    serverReader.close();
                } catch( BackEndException e ) {
                    log.error( "on reader.close(): " + e.toString() );
                }
            }
        }
    }

    @Override
    public void bufferFromDefaults( MTable tableEl ) throws BackEndException {
        if( log.isDebugEnabled() ) {
            log.debug( "[" + tableEl.getName() + "] bufferFromDefaults called" );
        }
        try {
            // The rows from DefaultDataReader are appended after any rows already buffered.
            bufferFromDataReader( tableEl, new DefaultDataReader( context, tableEl ), -1 );
        } catch( BackEndException e ) {
            log.error( e.toString() );
            throw e; // rethrow
        }
    }

    @Override
    public int bufferFromDataReader( MTable tableEl, DataReader reader, int rowsPerPage ) throws BackEndException {
        String tableName = tableEl.getName();

        if( log.isDebugEnabled() ) {
            log.debug( "[" + tableName + "] bufferFromDataReader called" );
        }
        // The table is flagged as having new data before reading, so the flag is set even if no
        // row arrives.
        setHasNewData( tableName, true );

        reader.setMaxRowsToRetrieve( rowsPerPage );

        // Rows are appended after the existing ones, and the return value is the total row count
        // afterwards. Example: 3 buffered rows plus 4 read fill rows 3 to 6 and return 7. Call
        // resetTable first to replace rather than append.
        int rowNum = getRowCount( tableName );
        try {
            while( reader.next() ) {
                bufferRowFromDataReader( tableEl, reader, rowNum++ );
            }
            // afterRetrieve runs only when reading completes without an exception.
            reader.afterRetrieve();
            return rowNum;
        } catch( BackEndException e ) {
            log.error( e.toString() );
            throw e; // rethrow
        } finally {
            if( log.isDebugEnabled() ) {
                log.debug( "[" + tableName + "] bufferDataFromServer: rows retrieved:" + rowNum );
            }
            // This runs in finally, so with a positive page size hasMoreData is recorded even when
            // reading fails part-way.
            if( rowsPerPage > 0 ) {
                boolean hasMoreData = reader.hasMoreData();
                if( log.isDebugEnabled() ) {
                    log.debug( "[" + tableName + "] hasMoreData=" + hasMoreData );
                }
                setHasMoreData( tableName, hasMoreData );
            }
        }
    }

    @Override
    public void bufferRowFromDataReader( MTable tableEl, DataReader reader, int rowNum ) throws BackEndException {
        String tableName = tableEl.getName();

        int controlCount = tableEl.getControlCount();
        for( int j = 0; j < controlCount; j++ ) {
            // getControl takes the row, so the control list may differ from row to row. Groups and
            // the delete control are read through the same converted-value path.
            MControl controlEl = tableEl.getControl( j, rowNum );
            String value = reader.getConvertedValue( controlEl );
            setParameter( tableName, controlEl.getName(), rowNum, value );
        }
        int groupCount = tableEl.getGroupCount();
        for( int j = 0; j < groupCount; j++ ) {
            MControl controlEl = tableEl.getGroup( j );
            String value = reader.getConvertedValue( controlEl );
            setParameter( tableName, controlEl.getName(), rowNum, value );
        }
        // The row status comes from the reader and is written after all of the row's values.
        setStatus( tableName, rowNum, reader.getStatus() );
        // deleted
        MControl delete = tableEl.getDeleteControl();
        if( delete != null ) {
            String value = reader.getConvertedValue( delete );
            setParameter( tableName, delete.getName(), rowNum, value );
        }
    }

    @Override
    public void copyTable( MTable fromTable, ClientData toClientData, String toTableName ) {
        String fromTableName = fromTable.getName();
        // Rows keep their indexes in the target, and the row count comes from this object. Target
        // rows beyond that count are left untouched.
        int rowCount = getRowCount( fromTableName );
        for( int row = 0; row < rowCount; row++ ) {
            copyRow( fromTable, row, toClientData, toTableName, row );
        }
    }

    @Override
    public void copyRow( MTable fromTable, int fromRow, ClientData toClientData, String toTableName, int toRow ) {
        String fromTableName = fromTable.getName();

        int controlCount = fromTable.getControlCount();
        for( int j = 0; j < controlCount; j++ ) {
            MControl controlEl = fromTable.getControl( j, fromRow );
            String controlName = controlEl.getName();
            // Controls with an empty name hold no data and are skipped, both here and for groups.
            if( "".equals( controlName ) ) {
                continue;
            }
            toClientData.setParameter( toTableName, controlName, toRow, getParameter( fromTableName, controlName, fromRow ) );
        }
        int groupCount = fromTable.getGroupCount();
        for( int j = 0; j < groupCount; j++ ) {
            MControl controlEl = fromTable.getGroup( j );
            String controlName = controlEl.getName();
            if( "".equals( controlName ) ) {
                continue;
            }
            toClientData.setParameter( toTableName, controlName, toRow, getParameter( fromTableName, controlName, fromRow ) );
        }
        // The status is passed as getStatus returns it, which is null when the source table is
        // unknown.
        toClientData.setStatus( toTableName, toRow, getStatus( fromTableName, fromRow ) );
        // deleted
        MControl delete = fromTable.getDeleteControl();
        if( delete != null ) {
            toClientData.setParameter( toTableName, delete.getName(), toRow, getParameter( fromTableName, delete.getName(), fromRow ) );
        }
    }

    @Override
    public void markDetailRowsWhenMasterIsDeleted( MTable tableEl ) throws BackEndException {
        if( log.isDebugEnabled() ) {
            log.debug( "[" + tableEl.getName() + "]  markDetailRowsWhenMasterIsDeleted called" );
        }
        MFilter filterEl = tableEl.getFilter();
        if( filterEl == null ) {
            return;
        }
        // Only detail tables whose filter names a master table are processed.
        String masterTable = filterEl.getMaster();
        if( "".equals( masterTable ) ) {
            return;
        }
        int filterMatchCount = filterEl.getMatchCount();
        String detailTable = tableEl.getName();
        for( int j = 0; j < filterMatchCount; j++ ) {
            MFilterMatch match = filterEl.getMatch( j );
            String detailColumn = match.getDetail();
            String masterColumn = match.getMaster();
            // A fresh ClientDataReader is made for each column match, so all detail rows are
            // scanned once per match.
            DataReader reader = new ClientDataReader( context, tableEl );
            while( reader.next() ) {
                if( !reader.isRowDeleted() ) {
                    String foreignKeyValue = reader.getString( detailColumn );
                    int t = Convert.toCodeInt( foreignKeyValue, -1 );
                    int masterRowNum;
                    // A negative code value -n refers to master row n-1, so -1 is row 0 and -3 is
                    // row 2. Any other value is looked up in the master column.
                    if( t < 0 ) {
                        masterRowNum = -( t + 1 );
                    } else {
                        masterRowNum = find( masterTable, masterColumn, foreignKeyValue );
                    }
                    // A detail row is marked deleted only if its master row exists and is itself
                    // marked deleted; detail rows already deleted are skipped.
                    if( masterRowNum >= 0 && isRowDeleted( masterTable, masterRowNum ) ) {
                        int detailRow = reader.getRow();
                        setRowDeleted( detailTable, detailRow, true );
                        if( log.isDebugEnabled() ) {
                            log.debug( "[" + tableEl.getName() + "] markDetailRowsWhenMasterIsDeleted: detail table:" + detailTable + " row;" + detailRow + " deleted." );
                        }
                    }
                }
            }
        }
    }

    @Override
    public void correctForeignKeyValues( MTable tableEl ) throws BackEndException {
        if( log.isDebugEnabled() ) {
            log.debug( "[" + tableEl.getName() + "]  correctForeignKeyValues called" );
        }
        MFilter filterEl = tableEl.getFilter();
        if( filterEl == null ) {
            return;
        }
        String masterTable = filterEl.getMaster();
        if( "".equals( masterTable ) ) {
            return;
        }
        int filterMatchCount = filterEl.getMatchCount();
        String detailTable = tableEl.getName();
        for( int j = 0; j < filterMatchCount; j++ ) {
            MFilterMatch match = filterEl.getMatch( j );
            String detailColumn = match.getDetail();
            String masterColumn = match.getMaster();
            DataReader reader = new ClientDataReader( context, tableEl );
            while( reader.next() ) {
                // Only rows that are new, modified and not deleted are fixed up; the three checks
                // skip every other row.
                if( reader.isRowDeleted() ) {
                    continue;
                }
                if( !reader.isRowModified() ) {
                    continue;
                }
                if( !reader.isRowNew() ) {
                    continue;
                }
                int intValue;
                try {
                    // A value that does not parse as an integer becomes 0, so it goes to the
                    // parent-existence check, not the placeholder path.
                    intValue = reader.getInt( detailColumn );
                } catch( ParseException e ) { // it is a string
                    intValue = 0;
                }
                // A negative value -n is replaced by the master column value of row n-1; for
                // example, -2 takes the key from master row 1. The copied value is whatever the
                // master column holds when this runs.
                if( intValue < 0 ) {
                    if( log.isDebugEnabled() ) {
                        log.debug( "[" + tableEl.getName() + "] correctForeignKeyValues Got value " + intValue + " for column " + detailColumn );
                    }
                    // get the value of master column of the $intValue row
                    String value = getParameter( masterTable, masterColumn, -( intValue + 1 ) );
                    int detailRow = reader.getRow();
                    setParameter( detailTable, detailColumn, detailRow, value );
                    if( log.isDebugEnabled() ) {
                        log.debug( "[" + tableEl.getName() + "] correctForeignKeyValues: setting " + detailTable + "_" + detailColumn + "_" + detailRow + " with " + value );
                    }
                } else {
                    // A missing parent is only logged; the row is not changed and no message is
                    // added.
                    if( find( masterTable, masterColumn, reader.getString( detailColumn ) ) == -1 ) {
                        log.error( "[" + tableEl.getName() + "] correctForeignKeyValues Parent row does not exist for value "  + reader.getString( detailColumn ) + " for column " + detailColumn );
                    }
                }
            }
        }
    }

    /**
    * get all values of table and check them.
    * 
    * @param validateMandatory
    *            = true if Mandatory fields must be validated
    */
    @Override
    public void validateTableData( MTable tableEl, boolean validateMandatory ) {
        String tableName = tableEl.getName();
        if( log.isDebugEnabled() ) {
            log.debug( "[" + tableName + "] validateTableData called" );
        }
        int controlCount = tableEl.getControlCount();
        int rowCount = getRowCount( tableName );
        // Deleted rows are skipped, modified rows are always checked, and unmodified rows only
        // when validateMandatory is true. Only controls counted by getControlCount are checked,
        // not groups or the delete control.
        for( int row = 0; row < rowCount; row++ ) {
            if( isRowDeleted( tableName, row ) ) {
                continue;
            }
            if( isRowModified( tableName, row ) ) {
                for( int j = 0; j < controlCount; j++ ) {
                    validateControl( tableEl.getControl( j, row ), tableEl, row, validateMandatory );
                }
            } else {
                if( validateMandatory ) {
                    for( int j = 0; j < controlCount; j++ ) {
                        validateControl( tableEl.getControl( j, row ), tableEl, row, validateMandatory );
                    }
                }
            }
        }
    }

    /**
    * get a control value and check it
    * 
    * @param validateMandatory
    *            = true if the mandatory check must be done; ignored for hidden controls
    */
    @Override
    public void validateControl( MControl controlEl, MTable tableEl, int rowNum, boolean validateMandatory ) {
        String tableName = tableEl.getName();
        if( log.isTraceEnabled() ) {
            log.trace( "[" + tableName + "] validateControl " + controlEl.getName() );
        }
        Message messages = context.getMessages();
        // Hidden controls never get the mandatory check, whatever the caller asked.
        if( !tableEl.isControlVisible( controlEl ) ) {
            validateMandatory = false;
        }
        String value = "";
        value = getParameter( tableName, controlEl.getName(), rowNum );
        // A missing value is treated as an empty string for all checks.
        if( value == null ) {
            value = "";
        }
        if( validateMandatory ) {
            if( !controlEl.verifyMandatory( value ) ) {
                messages.addMessage( "MISSING", tableName, controlEl.getName(), rowNum, Message.Level.ERROR );
                if( log.isDebugEnabled() ) {
                    log.debug( "[" + tableName + "] validateControl " + controlEl.getName() + " failed Mandatory check." );
                }
                // Returning here means a missing mandatory value gets one MISSING message and no
                // mask or value checks.
                return;
            }
        }
        // checkMask may write a normalised value back to the table. The local value stays the one
        // read before masking, and that is what verifyValue and the select-list check receive.
        checkMask( tableName, controlEl, rowNum, value );

        controlEl.verifyValue( value, tableName, rowNum, context.getConverter(), messages );
        ControlType controlType = controlEl.getControlType();
        // Empty values skip the select-list check. A select list whose model is not available, or
        // a code missing from its options, gets INVALIDSELECTION.
        if( !"".equals( value ) ) {
            if( ControlType.selectlist == controlType ) {
                SelectModel list = SelectModelFactory.getInstance( tableEl, controlEl, rowNum, context );
                if( list == null ) {
                    messages.addMessage( "INVALIDSELECTION", tableName, controlEl.getName(), rowNum, Message.Level.ERROR );
                    if( log.isDebugEnabled() ) {
                        log.debug( "[" + tableName + "] validateControl:(Table,Control,Row):" + tableName
                                + "," + controlEl.getName() + "," + rowNum + ": value ." + value
                                + ". SELECTLIST FixedList options have not been created yet!" );
                    }
                } else if( !list.hasCode( value ) ) {
                    messages.addMessage( "INVALIDSELECTION", tableName, controlEl.getName(), rowNum, Message.Level.ERROR );
                    if( log.isDebugEnabled() ) {
                        log.debug( "[" + tableName + "] validateControl:(Table,Control,Row):" + tableName
                                + "," + controlEl.getName() + "," + rowNum + ": value ." + value + ". not in SELECTLIST options" );
                    }
                }
            }
        }
    }

    private void checkMask( String tableName, MControl controlEl, int rowNum, String value ) {
        if( log.isTraceEnabled() ) {
            log.trace( "[" + tableName + "] checkMask:" + tableName + "." + controlEl.getName() + "=" + value );
        }
        // When called from validateControl the value is never null, because it was replaced by an
        // empty string there.
        if( value == null ) { // masks don't apply
            return;
        }
        // applyMask returns null when no mask accepts the value. Otherwise its result is written
        // back to the table, even when unchanged.
        String newValue = controlEl.applyMask( value, context.getConverter() );
        if( newValue == null ) {
            context.getMessages().addMessage( "INVALIDFORMAT", tableName, controlEl.getName(), rowNum, Message.Level.ERROR );
            if( log.isDebugEnabled() ) {
                log.debug( "[" + tableName + "] checkMask:(Table,Control,Row):" + tableName
                        + "," + controlEl.getName() + "," + rowNum + ": value ." + value + ". All masks  failed" );
            }
        } else {
            setParameter( tableName, controlEl.getName(), rowNum, newValue );
            if( log.isTraceEnabled() ) {
                log.trace( "[" + tableName + "] checkMask:(Table,Control,Row):" + tableName
                        + "," + controlEl.getName() + "," + rowNum  + " value :" + value + ": changed to ;" + newValue + ":" );
            }
        }
    }

    // -----------------------------------------------------------------------------------

    /**
    * checks all update columns if unique or uniqueInSet true. If so then check
    * for duplicates in the set.
    * 
    * @param tableEl
    */
    @Override
    public void checkUniqueInReq( MTable tableEl ) {
        String tableName = tableEl.getName();
        if( log.isDebugEnabled() ) {
            log.debug( "[" + tableName + "] checkUniqueInReq called" );
        }
        int updateCount = tableEl.getUpdateCount();
        Message messages = context.getMessages();
        for( int u = 0; u < updateCount; u++ ) {
            MUpdate update = tableEl.getUpdate( u );
            int columnCount = update.getColumnCount();
            for( int j = 0; j < columnCount; j++ ) {
                MUpdateColumn updateColumn = update.getColumn( j );
                // Both unique and uniqueInSet columns are checked only among the rows held here,
                // using the column's parameter name as the table column.
                if( updateColumn.isUnique() || updateColumn.isUniqueInSet() ) {
                    String paramName = updateColumn.getParameter();
                    int foundRow = findDuplicated( tableName, paramName );
                    if( foundRow > 0 ) {
                        messages.addMessage( "E_UNIQUEVIOLATE", tableName, paramName, foundRow, Message.Level.ERROR );
                        if( log.isDebugEnabled() ) {
                            log.debug( "[" + tableName + "] checkUniqueInReq failed: column " + paramName + ",row no: " + foundRow );
                        }
                        // After the first duplicate in an update, break skips that update's
                        // remaining columns, so each update adds at most one E_UNIQUEVIOLATE. The
                        // message names the later duplicate row, and later updates are still
                        // checked.
                        break;
                    }
                }
            }
        }
    }
}
