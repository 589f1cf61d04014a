package cy.com.methodosit.common.action;

import cy.com.methodosit.common.BackEndException;
import cy.com.methodosit.common.Message;
import cy.com.methodosit.common.Meta.MRecordset;
import cy.com.methodosit.common.Meta.MTable;
import cy.com.methodosit.common.Meta.TableFunction;

import org.apache.log4j.Logger;

/**
 * "Next" action. Validates the tables that have a "Search" function and then buffers
 * the next page of data for every buffered table that has a server reader class.
 * Tables missing required arguments are hidden.
 */
class Next extends AbstractAction {
	private static final Logger log = Logger.getLogger(Next.class);
	/**
	 * Empty means no button was pressed, so bufferTables skips no master table and buffers every
	 * table that has a reader.
	 */
	protected String tableWithButton = "";
	
	/**
	 * Default constructor
	 */
	public Next() {
		
	}
	
	/**
	 * @param tableWithButton required for complex button scenarios in master-detail forms.
	 */
	public Next(String tableWithButton) {
		if (log.isDebugEnabled())
			log.debug("Next on table :" + tableWithButton);
		this.tableWithButton = tableWithButton;
	}

	@Override
	public void initialProcess() throws BackEndException {
		log.debug("initialProcess");
		// Only Search tables are validated. Any error stops the action before buffering, so no
		// page moves on invalid input.
		for (MTable tableEl : mform.getTables()) {
			if (TableFunction.SEARCH == tableEl.getFunction()) {
				clientData.validateTableData(tableEl, true);
			}
		}

		if (context.getMessages().hasErrors()) {
			log.debug("Stopped after validateControls.");
			return;
		}

		bufferTables();
	}

	/**
	 * Buffers data for 1-n tables (master+details).
	 */
	private void bufferTables() throws BackEndException {
		int totalRows = 0;
		for (final MTable tableEl : mform.getTables()) {
			String tableName = tableEl.getName();
			if (skipTable(tableEl)) {
				// Hiding the table keeps the client from showing stale rows for a table whose
				// required arguments are missing.
				clientData.setShowTable(tableName, false);
				continue; // make sure we don't display the table.
			}
			
			if ((tableEl.getServerReaderClass() != null) && tableEl.isBuffered()) {
				// When a button pages a detail table, its master is left alone so it keeps its
				// current page and selected row.
				if (tableWithButton != null && !"".equals(tableWithButton) // button has been pressed
					&& !tableWithButton.equals(tableName) // the table is not the one on which the button was pressed
					&& tableEl.getFilterChildCount()>0 ) { // the table is master to filtered detail tables
					if (log.isDebugEnabled()) {
						log.debug("[" + tableName + "] is the master-table of table " + tableWithButton + ". Will not buffer.");
					}
					continue;
				}
				
				if (log.isDebugEnabled()) {
					log.debug("[" + tableName + "] " + "BUFFERING, function:" + tableEl.getFunction() + " tableWithButton:" + tableWithButton);
				}

				int rows = bufferDataFromServer(tableEl, tableEl.getRecordset(), getRowsPerPage(tableEl));
				
				// Only data tables count towards the NORECORDS check. Rows read for other tables
				// are ignored.
				if (tableEl.isDataTable()) {
					totalRows += rows;
				}
			}
		}
		// NORECORDS is added only when no other message is present, so it never hides a validation
		// or save message.
		if (totalRows == 0) {
			Message messages = context.getMessages();
			if (!messages.hasMessages()) {
				// On forms with a table named "s", the message is attached to that table.
				if (context.getMForm().getTableByName("s")!=null) {
					messages.addMessage("NORECORDS", "s", null, 0, Message.Level.OK);
				} else {
					messages.addMessage("NORECORDS", Message.Level.OK);
				}
			}
		}

	}

	@Override
	protected int getPageNumber(MTable tableEl)
	{
		String tableName = tableEl.getName();
		// This is the page the client is on now, before the move. A negative value means no page
		// yet and counts as 0.
		int pageNo = clientData.getPageNumber(tableName); // that number has not been updated

		if (pageNo<0) {
			pageNo = 0;
		}
		
		// Only the table whose button was pressed moves on, for example 0 to 1 or 2 to 3. Other
		// unfiltered tables reload their current page.
		if (tableName.equals(tableWithButton)) {
			pageNo++;
		} else {

			// if table has a filter, it refers to another table that has the pageNo
			if (tableEl.getFilter()!=null) {
				pageNo = 1;
			}
		}

		if (log.isDebugEnabled()) {
			log.debug("[" + tableName + "] getPageNumber returning:" + pageNo);
		}
		return pageNo;
	}

	protected int getRowsPerPage(MTable tableEl)
	{
		MRecordset recordEl = tableEl.getRecordset();
		if ( recordEl != null ) {
			// -1 is passed on when the table has no recordset.
			return tableEl.getRecordset().getRowsPerPage();
		}
		else {
			return -1; // use system default
		}
	}

	/**
	 * @return true if table should not be created.
	 */
	@Override
	protected boolean skipTable(MTable tableEl)
	{
		String tableName = tableEl.getName();
		MRecordset recordEl = tableEl.getRecordset();
		if (recordEl != null) {
			// -1 means a required argument has no value.
			int argsWhichHaveValues = getArgsWhichHaveValues(tableName, recordEl);
			// this table has arguments, which are required.
			// if no values specified, do not create
			if (argsWhichHaveValues == -1) {
				if (log.isDebugEnabled()) {
					log.debug("[" + tableName + "] Missing required Argument; will not create.");
				}
				return true;
			}
		}
		return false;
	}

	
}
