/*
 * Renders a form's tables through subclass hooks. showTables filters the tables, generates each
 * remaining one via showTable, then sets expanded state and focus. showTable picks a row source,
 * buffered ClientData or a server reader from the context, and displayTableFromDataReader walks
 * its rows. It calls start/end hooks for table, group header, group detail and row, sums SUM
 * columns, saves values into ClientData and recurses into nested tables per row. Chart tables are
 * drawn by a second generator into a temporary PNG shown through a synthetic one-image table.
 * setContext must run first, since generation reads the fields it fills.
 */
package cy.com.methodosit.common;

import cy.com.methodosit.common.Meta.ControlType;
import cy.com.methodosit.common.Meta.DefaultDataReader;
import cy.com.methodosit.common.Meta.MControl;
import cy.com.methodosit.common.Meta.MForm;
import cy.com.methodosit.common.Meta.MRecordset;
import cy.com.methodosit.common.Meta.MTable;
import cy.com.methodosit.common.Meta.TableFunction;
import cy.com.methodosit.common.jfreechart.AbstractChartGenerator;
import cy.com.methodosit.common.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Vector;

import org.apache.log4j.Logger;

/** This class is an abstract class than handles the functionality
*  of  any Generator
*/
public abstract class AbstractGenerator {
	private static final Logger log = Logger.getLogger(AbstractGenerator.class);

	/**
	 * Filled from the context by setContext together with dictionary and clientData; null until
	 * then.
	 */
	protected Convert converter;
	protected Dictionary dictionary = null;
	protected ClientData clientData = null;
	protected MetaWareJContext context;

	/**
	 * Returns null when the output type names no implementing class or Util.getInstance yields
	 * null; otherwise the instance is wired to the context and stream and then initialised.
	 */
	public static AbstractGenerator getGenerator(MetaWareJContext context, OutputType outputType, OutputStream out) {
		if (log.isDebugEnabled())
			log.debug("OutputType=" + outputType
					+" ImplementingClass=" + outputType.getImplementingClass());

		if (outputType.getImplementingClass() == null)
			return null;

		AbstractGenerator g;
		g = (AbstractGenerator) Util.getInstance( outputType.getImplementingClass());

		if (g != null) {
			g.setContext(context);
			g.setOutputStream(out);
			// init runs last, so a subclass can rely on the context fields and the output stream
			// already being set.
			g.init();
		}
		return g;
	}

	abstract protected void init();
	abstract protected void setOutputStream(OutputStream out);
    /**
     * Sets the context used by the Generator
     */
    public void setContext(MetaWareJContext context) {
        // Caches the dictionary, converter and client data from the context; showTables and the
        // readers use clientData directly, so this must precede generation.
        this.context = context;
        dictionary = context.getDictionary();
        converter = context.getConverter();
        clientData = context.getClientData();
    }



	/**
     * Displays the given table from the given dataReader. If rowsPerPage is greater
     * than zero, then only that number of rows is returned.
     *
     * @param   tableEl   The table to displayed.
     */
    private int displayTableFromDataReader(
    		MTable tableEl,
    		DataReader reader,
    		int rowsPerPage) throws BackEndException {

    	String tableName = tableEl.getName();
    	if (log.isDebugEnabled())
    		log.debug("[" + tableName + "] displayTableFromDataReader");

    	// Only non-frame tables with zero visible controls take the hidden-only path, which emits
    	// items without table, group or row hooks; frame tables always use the full layout.
    	if (TableFunction.FRAME != tableEl.getFunction()
    			&& tableEl.getVisibleControlCount() == 0)
    		return createNonVisibleTable(tableEl, reader, rowsPerPage);

    	int controlCount = tableEl.getControlCount();

    	double[] reportTotals = null;
    	int rowNum = 0;
    	// rowsPerPage is handed to the reader as is; showTable passes -1 for unpaged sources and
    	// the recordset's rowsPerPage for buffered ones.
    	reader.setMaxRowsToRetrieve(rowsPerPage);

    	startTable(tableEl);
    	// Without groups the whole table is one group detail, opened here at row 0 and closed in
    	// the finally block, so the hook pair stays balanced even if reading fails.
    	if (!tableEl.hasGroups())
    		startGroupDetail(tableEl, 0);

    	try {

    		int groupCount = tableEl.getGroupCount();
    		double[] groupTotals = null;
    		String[] lastGroupValues = null;

    		// Totals arrays are indexed by control position, so column j's sum lands in slot j;
    		// groupTotals exists only when the table has both groups and totals.
    		if (tableEl.hasTotals())
    			reportTotals =  new double[controlCount];
    		if (tableEl.hasGroups()) {
    			lastGroupValues = new String[groupCount];
    			if (tableEl.hasTotals())
    				groupTotals = new double[controlCount];
    		}

    		while(reader.next()) {

    			/** print group headers if any group's value has changed since the
    			 *  last iteration
    			 */
    			if (tableEl.hasGroups()) {

    				// true when one of the groups is broken
    				boolean groupBreak = false;

    				// no need to compare groups on the first row
    				if (rowNum > 0) {

    					// Levels are compared in order and the first changed one closes the
    					// previous group. For example, with one group on a column whose rows read
    					// A, A, B, row 1 matches A and row 2 differs. The trailer then gets the
    					// two A rows' totals, they are reset to zero and the group detail ends.
    					for(int j = 0; j < groupCount; j++) {
    						if (log.isDebugEnabled())
    							log.debug("[" + tableName + "] doing group " + j);

    						MControl groupEl = tableEl.getGroup(j);
    						String currentGroupValue =
    							getAndSaveValue(reader, groupEl, tableName, rowNum);

    						// Null-to-null counts as unchanged; null to a value, or a value to
    						// anything different including null, counts as a break.
    						if ((lastGroupValues[j] == null && currentGroupValue != null)
    								|| (lastGroupValues[j] != null && !lastGroupValues[j].equals(currentGroupValue))) {

    							groupBreak = true;

    							// create group trailer with totals of previous group
    							if (tableEl.hasTotals()) {
    								// groupTotals still holds only the previous group's sums here,
    								// because the current row's values are added later in the
    								// control loop.
    								createGroupTrailer(tableEl, groupTotals);
    								// reset totals for new group
    								Arrays.fill(groupTotals, 0);
    							}
    							// completes group detail of previous group
    							endGroupDetail(tableEl, rowNum);
    							// group change detected, no need to check the other groups
    							break;
    						}
    					}
    				}

    				// start group header if new group starts or it is the first row
    				if (groupBreak || rowNum == 0) {
    					// start a new group
    					startGroupHeader(tableEl);

    					// for each group, set grouping data
    					for(int j = 0; j < groupCount; j++) {
    						MControl groupEl = tableEl.getGroup(j);
    						lastGroupValues[j] = getAndSaveValue(reader, groupEl, tableName, rowNum);
    						// The header loop re-reads every level, not just the changed one, so
    						// lower levels are refreshed too; style 1 marks group items and 0
    						// marks detail items.
    						createItemFromElement(groupEl, tableEl, rowNum, lastGroupValues[j], 1);
    					}

    					endGroupHeader(tableEl);
    					startGroupDetail(tableEl, rowNum);
    				} // group break or rowNum == 0
    			} //  hasGroups()

    			startRow(tableEl, rowNum);

    			for(int j = 0; j < controlCount; j++) {
    				MControl controlEl = tableEl.getControl(j, rowNum);

    				String value = null;
    				value = getAndSaveValue(reader, controlEl, tableName, rowNum);
    				// Null values become empty strings and are never added to totals, because the
    				// SUM branch is the else of this test.
    				if (value == null)
    					value = "";

    				else if (tableEl.hasTotals() && "SUM".equals(controlEl.getTrailer())) {
    					double dValue = 0;
    					// Empty cells add nothing; a value that fails to parse is logged and adds
    					// 0, since dValue keeps its initial value.
    					if (!reader.isEmpty(controlEl.getName())) {

    						try {
    							dValue = reader.getDecimal(controlEl.getName());
    						} catch (ParseException e) {
    							log.warn("Could not convert :" + value + ": to number for Sum() trailer.");
    						}

    						// Each parsed value goes both into the current group's sum and into
    						// the whole-report sum.
    						if (tableEl.hasGroups())
    							groupTotals[j] += dValue;
    						reportTotals[j] += dValue;
    					}
    				}
    				createItemFromElement(controlEl, tableEl, rowNum, value, 0);
    			}

    			// store the reader status in a hidden field for future update
    			TableFunction function = tableEl.getFunction();
    			// Skipped for report, report-chart, header and chart tables and for nested tables,
    			// so rows of those tables carry no status field.
    			if (TableFunction.REPORT != function
    					&& TableFunction.REPORT_CHART != function
    					&& TableFunction.HEADER != function
    					&& TableFunction.CHART != function
    					&& !tableEl.isNested())
    				createStatusField(tableName, rowNum, reader.getStatus());

    			MControl delete = tableEl.getDeleteControl();
    			if (delete != null) {
    				// The delete control's value is the reader's deleted flag for this row,
    				// converted to a string.
    				createItemFromElement(delete, tableEl, rowNum, Convert.toString(reader.isRowDeleted()), 0);
    			}

    			endRow(tableEl, rowNum);


    			// Nested tables are generated right after their parent row closes. Each is told
    			// the parent table and row through setParentRow before showTable recurses, and an
    			// invisible nested table is skipped for that row.
    			for(int n = 0; n < tableEl.getNestedCount(); n++) {

    				MTable nested = tableEl.getNested(n);
    				nested.setClientData(clientData);

    				if (!nested.isVisible()) {
    					if (log.isDebugEnabled())
    						log.debug("[" + nested.getName() + "] is skipped by MTable.isVisible()");
    					continue;
    				}

    				nested.setParentRow(tableName, rowNum);
    				showTable(nested);
    			}

    			rowNum++;

    		}

    		if (log.isDebugEnabled())
    			log.debug("[" + tableName + "] displayTableFromDataReader processed rows:" + rowNum);

    		// After the last row the open group still needs its trailer and end; with no rows
    		// nothing was opened, so both are skipped.
    		if (tableEl.hasGroups() && rowNum != 0) {
    			if (tableEl.hasTotals())
    				createGroupTrailer(tableEl, groupTotals);
    			endGroupDetail(tableEl, rowNum);
    		}

    	} catch (BackEndException e) {
    		log.error("displayTableFromDataReader: " + e.toString());
    		throw e;
    	} finally {
    		// The finally block also runs when a BackEndException propagates, so the trailer,
    		// buttons and endTable hooks are emitted for a partly read table too; reportTotals is
    		// non-null whenever hasTotals is true.
    		if (!tableEl.hasGroups())
    			endGroupDetail(tableEl, rowNum);
    		if (tableEl.hasTotals())
    			createTrailer(tableEl, reportTotals);
    		// The more-data flag is recorded in ClientData only for paged reads.
    		if (rowsPerPage > 0) {
    			boolean hasMoreData = reader.hasMoreData();
    			if (log.isDebugEnabled())
    				log.debug("[" + tableName + "] hasMoreData=" + hasMoreData);
    			clientData.setHasMoreData(tableName, hasMoreData);
    		}
    		createButtons(tableEl);
    		endTable(tableEl, rowNum);
    	}
        return rowNum;
    }

    /**
     * Empty hook called after a hidden-only table's rows; subclasses may override it.
     */
    public void endNonVisibleTable(MTable tableEl, int rowNum) {
    }

    /** This table has only hidden controls
     * @return number of records
     */
    private int createNonVisibleTable(
    		MTable tableEl,
    		DataReader reader,
    		int rowsPerPage) throws BackEndException {

    	String tableName = tableEl.getName();
    	if (log.isDebugEnabled())
    		log.debug("[" + tableName + "] createNonVisibleTable");

    	// Returns 0 rows without reading when the table has visible controls.
    	if (tableEl.getVisibleControlCount() > 0) {
    		log.error("[" + tableName + "] Table has visible controls. This method should not be called");
    		return 0;
    	}
    	int controlCount = tableEl.getControlCount();
    	int rowNum = 0;

    	reader.setMaxRowsToRetrieve(rowsPerPage);

    	try {
    		while(reader.next()) {
    			for(int j = 0; j < controlCount; j++) {
    				MControl controlEl = tableEl.getControl(j, rowNum);
    				// Hidden values still pass through getAndSaveValue, so saved controls reach
    				// ClientData just like visible ones.
    				String value = getAndSaveValue(reader, controlEl, tableName, rowNum);
    				if (value == null)
    					value = "";
    				createItemFromElement(controlEl, tableEl, rowNum, value, 0);
    			}

    			// store the reader status in a hidden field for future update
    			TableFunction function = tableEl.getFunction();
    			if (TableFunction.REPORT != function
    					&& TableFunction.REPORT_CHART != function
    					&& TableFunction.HEADER != function
    					&& TableFunction.CHART != function
    					&& !tableEl.isNested()
    			)
    				createStatusField(tableName, rowNum, reader.getStatus());

    			rowNum++;
    		}
    		if (log.isDebugEnabled())
    			log.debug("[" + tableName + "] createNonVisibleTable records:" + rowNum);

    		// Reached only after all rows are read; with no finally here, a read failure skips
    		// this hook.
    		endNonVisibleTable(tableEl, rowNum);

    		return rowNum;

    	} catch (BackEndException e) {
    		log.error("createNonVisibleTable: " + e.toString());
    		throw e;
    	}
    }

    /**
     * Default no-op; showTables calls it for every table after generation.
     */
    protected void setExpanded(String tableName, boolean expanded) {
    }

    /**
     * Default no-op; receives the table picked in showTables, which is null when every table was
     * removed before generation.
     */
    protected void setFocus(MTable tableEl) {
    }

    abstract protected void removeTable(MTable tableEl);

    abstract protected boolean skipTable(MTable tableEl);

    abstract protected void createMessages(Message messages);

    abstract protected void startForm(MForm form);
    abstract protected void endForm(MForm form);

    abstract protected void createButtons(MTable tabEl);

    abstract protected void startTable(MTable tableEl);
    abstract protected void endTable(MTable tableEl, int rowNum);

    abstract protected void startGroupHeader(MTable tableEl);
    abstract protected void endGroupHeader(MTable tableEl);

    abstract protected void startGroupDetail(MTable tableEl, int rowNum);
    abstract protected void endGroupDetail(MTable tableEl, int rowNum);

    abstract protected void startRow(MTable tableEl, int rowNum);
    abstract protected void endRow(MTable tableEl, int rowNum);

    abstract protected void createItemFromElement(MControl controlEl, MTable tableEl, int rowNum, String value, int style);
    abstract protected void createStatusField(String tableName, int rowNum, RowStatus status);

    abstract protected void createGroupTrailer(MTable tableEl, double[] totals);
    abstract protected void createTrailer(MTable tableEl, double[] totals);

    /** The value of the control is preserved both in the row and
     *  in ClientData
     */
    private String getAndSaveValue(
    		DataReader reader,
    		MControl controlEl,
    		String tableName,
    		int rowNum) throws BackEndException {

    	try {
    		// A non-null value is copied into ClientData under table, control name and row only
    		// when the control's save flag is set; null is returned unchanged.
    		String value = reader.getConvertedValue(controlEl);
    		if (value != null && controlEl.getSave())
    			clientData.setParameter(tableName, controlEl.getName(), rowNum, value);
    		return value;
    	} catch (BackEndException e) {
    		log.error(e.toString());
    		throw e;
    	}
    }

    /**
     * When true, showTables leaves tables without new client data ungenerated, keeping their
     * earlier output.
     */
    abstract protected boolean isStateful();

	private void showTable(MTable tableEl) throws BackEndException {
    	String tableName = tableEl.getName();
		if (log.isDebugEnabled())
			log.debug("[" + tableName + "] function=" + tableEl.getFunction());

		// Set controls that are optional in the meta definition to optional
		tableEl.handleOptional(clientData);

		// If it is nested, then retrieve records related to the master record
		if (tableEl.isNested()) {
			// A nested table prefers its own recordset; otherwise it must name a dataFrom table in
			// the current form, whose buffering decides between client data and the server reader,
			// always without paging.
			if (tableEl.getRecordset() != null)
				createFromServerDataReader(tableEl, tableEl.getRecordset(), -1); // no pages
			else {
				// An empty or unknown dataFrom is thrown as BackEndException, which showTables
				// logs before moving on to the next table.
				if ("".equals(tableEl.getDataFrom())) {
					log.error("[" + tableName + "] Nested table does not have recordset or dataFrom");
					throw new BackEndException("[" + tableName + "] Nested table does not have recordset or dataFrom");
				}
				MTable fromTable = context.getMForm().getTableByName(tableEl.getDataFrom());
				if (fromTable == null) {
					log.error("Table " + tableName + " has dataFrom=" + tableEl.getDataFrom()
							+ " but table does not exist.");
					throw new BackEndException("Table " + tableName + " has dataFrom=" + tableEl.getDataFrom()
							+ " but table does not exist.");
				}
				if (fromTable.isBuffered())
					createFromClientData(tableEl, -1);
				else
					createFromServerDataReader(tableEl, tableEl.getRecordset(), -1); // no pages
			}
		}
		else if (!tableEl.isBuffered())
			createFromServerDataReader(tableEl, tableEl.getRecordset(), -1); // no pages
		else {
//			 If its a data table, then retrieve what the ClientData contains
			MRecordset recordEl = tableEl.getRecordset();

			// Buffered tables page by the recordset's rowsPerPage, or use -1 when there is no
			// recordset.
			int rowsPerPage = (recordEl != null) ? recordEl.getRowsPerPage() : -1;
			if (log.isDebugEnabled())
				log.debug("[" + tableEl.getName() + "] rowsPerPage to generate:" + rowsPerPage);

			createFromClientData(tableEl, rowsPerPage);
		}
	}

    /**
     * This is the function that handles the table retrieval initiation
     */
    public final void showTables(Vector<MTable> cloneTables, Message messages) {

    	if (log.isDebugEnabled()) {
    		log.debug("");
    		log.debug("------------------------------------------------");
    		log.debug("showTables");
    		log.debug("------------------------------------------------");
    	}
    	MTable firstDataTable = null;
    	MTable firstTable = null;

    	int tablesLength = cloneTables.size();

    	for(int i = 0; i < tablesLength; i++) {

    		MTable tableEl = cloneTables.get(i);
    		String tableName = tableEl.getName();
    		if (log.isDebugEnabled()) {
    			log.debug("[" + tableName + "]");
    		}

    		/**
    		 * If the table name is not in the ClientData showTable, then
    		 * don't do it
    		 */
    		if (!clientData.showTable(tableName)) {
    			if (log.isDebugEnabled())
    				log.debug("[" + tableName + "] is skipped by clientData.showTable()");
    			// Each filter removes the table through removeTable and continues. The checks run
    			// in this order: client selection, visibility, control arrangement (non-frame
    			// only), then the generator's skipTable.
    			removeTable(tableEl);
    			continue;
    		}
    		/**
    		 *  If the table's visibility is false then skip it. This situation
    		 *  happens when the client has set visible to a table.
    		 */
    		if (!tableEl.isVisible()) {
    			if (log.isDebugEnabled())
    				log.debug("[" + tableName + "] is skipped by MTable.isVisible()");
    			removeTable(tableEl);
    			continue;
    		}

    		// Fill MControls data from client if any, used to hide controls if needed.
    		if (TableFunction.FRAME != tableEl.getFunction()
        			&& !tableEl.arrangeControls()) {
        		if (log.isDebugEnabled())
        			log.debug("[" + tableName + "] is skipped by arrangeControls");
    			removeTable(tableEl);
    			continue;
        	}

    		if (skipTable(tableEl)) {
				if (log.isDebugEnabled())
    				log.debug("[" + tableName + "] is skipped by skipTable()");
    			removeTable(tableEl);
    			continue;
    		}
    		// Table is not new and Generator supports repeated generation
    		if (isStateful() && !clientData.hasNewData(tableName) ) {
    			// An unchanged table in stateful output is not regenerated but can still win
    			// focus: the first such data table, or any later table with messages, becomes
    			// firstDataTable.
    			if (log.isDebugEnabled())
    				log.debug("[" + tableName + "] is skipped because isStateful and !hasNewData");

    			/** There is a table that this client has already generated
    			 * let's use this as the first table to get the focus on.
    			 */
    			if (firstDataTable == null && tableEl.isDataTable())
    				firstDataTable = tableEl;
    			else if (messages != null && messages.tableHasMessages(tableName))
    				firstDataTable = tableEl;
    			continue;
    		}

    		if (log.isDebugEnabled()) {
    			log.debug("[" + tableName + "]"
    				+ " PROCESSING"
    				+ " countedWidth=" + tableEl.getWidth()
    				+ " controls:" + tableEl.getControlCount()
    				+ " groups:" + tableEl.getGroupCount()
    				+ " function:" + tableEl.getFunction()
    				+ " format:" + tableEl.getFormat()
    			);
    		}

    		try {
    			// A failure in one table is only logged, so the remaining tables are still
    			// generated and this table is still marked as having no new data.
    			showTable(tableEl);
    		} catch (BackEndException e) {
    			log.error(e.toString(), e);
    		}
    		// The first data table with a server reader class is the default focus, but any later
    		// table with messages replaces it, so the last such table wins. firstTable follows the
    		// same rule among all generated tables.
    		if (firstDataTable == null && tableEl.isDataTable()
    				&& tableEl.getServerReaderClass() != null)
    			firstDataTable = tableEl;
    		else if (messages != null && messages.tableHasMessages(tableName))
    			firstDataTable = tableEl;
    		if (firstTable == null)
    			firstTable = tableEl;
    		else if (messages != null && messages.tableHasMessages(tableName))
    			firstTable = tableEl;
    		clientData.setHasNewData(tableName, false);
    	}

    	// This second pass covers every table, including those removed or skipped above.
    	for(int i = 0; i < tablesLength; i++) {

    		MTable tableEl = cloneTables.get(i);
    		String tableName = tableEl.getName();

//    		 If its a data table, then expand it.
    		if (tableEl.isDataTable())
    			setExpanded(tableName, true);
    		// If there's a data table, collapse all others except for tables with messages
    		else if (firstDataTable != null) {
    			// Non-expandable tables stay expanded too; only expandable tables without messages
    			// collapse.
    			setExpanded(tableName, (!tableEl.getExpandable()
    					|| (messages != null && messages.tableHasMessages(tableName))));
    			if (log.isDebugEnabled())
    				log.debug("setExpanded on table " + tableName + "="
        				+ (!tableEl.getExpandable()
        					|| (messages != null && messages.tableHasMessages(tableName))));
    		}

    		// There are no data tables, so this is an all control form
    		// No group controls, so keep them expanded.
    		else
    			setExpanded(tableName, true);
    	}
    	if (log.isDebugEnabled())
    		log.debug("setting focus on " + (firstDataTable!= null? firstDataTable.getName() : (firstTable != null? firstTable.getName():"null")));
    	// Data-table focus takes precedence over the first generated table; when both are null,
    	// setFocus receives null.
    	setFocus((firstDataTable != null)? firstDataTable : firstTable );
    }

    /**
     * Creates a dataReader from the client data.
     */
    private void createFromClientData(MTable tableEl, int rowsPerPage) throws BackEndException {

    	String tableName = tableEl.getName();
    	if (log.isDebugEnabled())
    		log.debug("[" + tableName + "] createFromClientData called.");

    	try {
    		// Rows come from buffered ClientData through a reader built over this table.
    		createFromDataReader(tableEl, new ClientDataReader(context, tableEl), rowsPerPage);
    	} catch (BackEndException e) {
    		log.error(e.toString());
    		throw e;
    	}
    }

    /**
     * Creates a dataReader from a server resource and displays its contents.
     */
    private void createFromServerDataReader(MTable tableEl, MRecordset recordEl, int rowsPerPage)
    			throws BackEndException {

    	String tableName = tableEl.getName();

    	int newPageNumber = 0;

    	int fromRow = 0;
    	// newPageNumber is fixed at 0 and every caller passes -1, so fromRow stays 0 and retrieval
    	// starts at the first row.
    	if (newPageNumber > -1 && rowsPerPage > 0)
    		fromRow = (newPageNumber - 1) * rowsPerPage;

    	// The table's client data is reset and its page number set before a reader is obtained, so
    	// both happen even when nothing is read.
    	clientData.resetTable(tableName);
    	clientData.setPageNumber(tableName, newPageNumber);

    	if (log.isDebugEnabled())
    		log.debug("[" + tableName + "] createFromServerDataReader called.");

    	ServerDataReader reader = null;
		try {
			reader = context.initServerDataReader(tableEl, recordEl);
			// A missing reader, or one that cannot retrieve, leaves the table ungenerated without
			// error; the finally block still closes a non-null reader.
			if (reader == null)
				return;
			if (!reader.canRetrieve())
				return;
			reader.retrieve(fromRow, rowsPerPage);
			createFromDataReader(tableEl, reader, rowsPerPage);
		} catch (BackEndException e) {
			log.error("createFromServerDataReader: " + e.toString());
			throw e;
		} finally {
			if (reader != null) {
				try {
					// Close errors are logged and swallowed, so they never replace the outcome of
					// the read.
					reader.close();
				} catch (BackEndException e) {
					log.error("on reader.close(): " + e.toString());
				}
			}
		}
    }

    // Whether we have found rows in this form.
    private  boolean foundRows = false;

    private void createFromDataReader(
    		MTable tableEl,
    		DataReader reader,
    		int rowsPerPage) throws BackEndException {

    	if (log.isDebugEnabled())
    		log.debug("[" + tableEl.getName() + "] createFromDataReader called.");

		TableFunction originalFunction = tableEl.getFunction();
		// Chart tables skip normal rendering; report-chart tables render their rows first and then
		// reset the reader so the chart pass reads the same rows again.
		if (TableFunction.CHART != originalFunction) {
			// foundRows becomes true only when a data table with visible controls yields at least
			// one row; nothing here clears it.
			if (displayTableFromDataReader(tableEl, reader, rowsPerPage) > 0
					&& tableEl.isDataTable()
					&& tableEl.getVisibleControlCount() > 0)
					foundRows = true;
			reader.reset();
		}

		// Create chart using the report data
		if (TableFunction.CHART == originalFunction || TableFunction.REPORT_CHART == originalFunction) {
			try {
				if (log.isDebugEnabled())
					log.debug("[" + tableEl.getName() + "] is a CHART.");
				if (log.isDebugEnabled())
					log.debug("[" + tableEl.getName() + "] Saving chart file under " + Util.getRootPath());
				// The PNG goes into a tmp folder under the application root path;
				// File.createTempFile throws IOException if that folder does not exist.
				File chartFile = File.createTempFile("chart", ".png", new File(Util.getRootPath()+"/tmp"));
				OutputStream stream = new FileOutputStream(chartFile);
				try {
					// A chart generator for this table draws into the file through the same row
					// walk; the stream is closed in finally even if drawing fails.
					AbstractGenerator chartGenerator = AbstractChartGenerator.getGenerator(context, tableEl, stream);
					chartGenerator.displayTableFromDataReader(tableEl, reader, rowsPerPage);
				} finally {
					stream.close();
				}

				// Now display the chart in the form
				MTable t = new MTable(dictionary);
				t.setName("chart");
				t.setTabName(tableEl.getTabName());

				// Create a charts table and a control to display the chart file
				t.setColumns(1);
				t.setColumnHeaders(false);
				t.setTitleKey(tableEl.getTitleKey());
				t.setFormat(MTable.Format.GRID);
				t.setPrint(true);
				t.setVirtual(false);
				t.setFunction(TableFunction.REPORT);
				t.setExpandable(true);
				t.setDefaultRecords(1);
				t.setPrintOnNewPage(false);
				t.setStartNewForm("NEVER");

				MControl c = new MControl(dictionary);
				c.setControlType(ControlType.image);
				c.setName("chart");
				c.setLabelKey("chart");
				c.setSize(800);
				// The image path is relative, tmp/ plus the generated file name, matching where
				// the file was written under the root path.
				c.setDefaultValue("tmp/" + chartFile.getName());

				t.addControl(c);
				// DefaultDataReader feeds the synthetic table, and -1 means no paging.
				createFromDataReader(t, new DefaultDataReader(context, t), -1);
			} catch (IOException e) {
				log.error(e.toString());
				// File errors are wrapped so that callers only handle BackEndException.
				throw new BackEndException(e);
			}
		}
    }
}
