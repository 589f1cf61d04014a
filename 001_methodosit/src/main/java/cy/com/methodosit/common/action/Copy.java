package cy.com.methodosit.common.action;

import cy.com.methodosit.common.BackEndException;
import cy.com.methodosit.common.Meta.ControlType;
import cy.com.methodosit.common.Meta.MControl;
import cy.com.methodosit.common.Meta.MFilter;
import cy.com.methodosit.common.Meta.MFilterMatch;
import cy.com.methodosit.common.Meta.MRecordset;
import cy.com.methodosit.common.Meta.MTable;
import cy.com.methodosit.common.Meta.MUpdate;
import cy.com.methodosit.common.Meta.MUpdateColumn;

import org.apache.log4j.Logger;

/** implements the copy action  */
class Copy extends Update {
	
	private static final Logger log = Logger.getLogger(Copy.class.getName());

	/**
	 * Initial process for copy
	 * 
	 * @throws BackEndException
	 */
	@Override
	public void initialProcess() throws BackEndException {

		// buffer all rows of paged child tables
		for (MTable tableEl : mform.getTables()) {
			
			MRecordset recordEl = tableEl.getRecordset();
			// find out if this is a child with not all rows
			if ( recordEl == null 
					|| tableEl.getFilter() == null 
					|| tableEl.getRowsPerPage() <= 0) {
				continue;
			}
			if ( log.isDebugEnabled() ) log.debug("[" + tableEl.getName()
					+ "] buffering for copy because it is child with not all data");

			bufferDataFromServer(tableEl, recordEl, -1);
							
		} // for mform tables

		// this modifies only links of children with parents
		// prior to this clientData contains SQL data + unsaved client data
		for (MTable tableEl : mform.getTables()) {
			linkDetailRowsToMasterRows(tableEl);
		}
		// Here clientData is transformed to an insert mode
		for (MTable tableEl : mform.getTables()) {
			markRowsNewWithNewKeys(tableEl);
		}

		update();
	}

	@Override
	protected int getPageNumber(MTable tableEl) {
		return 1;
	}

	/**
	 * fixes fields which have links to other fields
	 * 
	 * @param tableEl
	 */
	private void linkDetailRowsToMasterRows(MTable tableEl) {
		String tableName = tableEl.getName();
		MRecordset recordEl = tableEl.getRecordset();
		MFilter filterEl = tableEl.getFilter();
		
		if (recordEl == null ) {
			return;
		}
		if (log.isDebugEnabled())
			log.debug("[" + tableName + "] linkDetailRowsToMasterRows called");
		// basically see if a detail field has a link to a new parent
		// and change the linked field
		if (filterEl == null)
			return;

		String masterTable = filterEl.getMaster();
		// An empty master name means the table is not linked.
		if ("".equals(masterTable))
			return;
		int filterMatchCount = filterEl.getMatchCount();
		String detailTable = tableName;
		for (int j = 0; j < filterMatchCount; j++) {
			MFilterMatch match = filterEl.getMatch(j);
			String detailColumn = match.getDetail();
			String masterColumn = match.getMaster();
			int rowCount = clientData.getRowCount(detailTable);
			for (int rowNum = 0; rowNum < rowCount; rowNum++) {

				String foreignKeyValue = clientData.getParameter(
						detailTable, detailColumn, rowNum);
				// The master row is looked up by the old key value, which is why this runs for all
				// tables before markRowsNewWithNewKeys.
				int masterRowNum = clientData
						.find(masterTable, masterColumn, foreignKeyValue);
				// if we have a link to a modified key
				if (masterRowNum >= 0) {
					// The link becomes -(master row + 1): master row 0 gives "-1", row 4 gives
					// "-5". These are the values the master's AUTO column gets in
					// markRowsNewWithNewKeys.
					clientData.setParameter(detailTable, detailColumn, rowNum,
							-(masterRowNum + 1) + "");
				}
			}
		}
	}

	/**
	 * marks all rows as new and modified and replaces unique and auto columns
	 * 
	 * @param tableEl
	 */
	private void markRowsNewWithNewKeys(MTable tableEl) {
		String tableName = tableEl.getName();
		MRecordset recordEl = tableEl.getRecordset();

		if (recordEl == null ) {
			return;
		}

		if (log.isDebugEnabled())
			log.debug("[" + tableName + "] markRowsNewWithNewKeys called");

		int rowCount = clientData.getRowCount(tableName);
		for (int rowNum = 0; rowNum < rowCount; rowNum++) {
			// Every row is flagged new and modified, so update() inserts copies instead of
			// changing the originals.
			clientData.setRowNew(tableName, rowNum, true);
			clientData.setRowModified(tableName, rowNum, true);
		}

		// auto columns get -(rowNo+1), unique input columns get a random value
		int updateCount = tableEl.getUpdateCount();
		boolean uniqueCol = false;
		boolean autoCol = false;

		for (int u = 0; u < updateCount; u++) {
			MUpdate update = tableEl.getUpdate(u);
			int columnCount = update.getColumnCount();
			for (int j = 0; j < columnCount; j++) {
				MUpdateColumn updateColumn = update.getColumn(j);
				// Both flags are reset for each column so one column's kind does not carry over to
				// the next.
				uniqueCol = false;
				autoCol = false;
				String controlName = updateColumn.getParameter();

				if (updateColumn.isUnique()) {
					MControl controlEl = tableEl.getControl(controlName,
							0);
					// A unique column is replaced only when its control in row 0 is an input.
					if (ControlType.input == controlEl.getControlType()) {
						uniqueCol = true;
					}
				}
				if ("AUTO".equals(updateColumn.getAuto())) {
					autoCol = true;
				}
				if (!(uniqueCol || autoCol)) {
					continue;
				}

				String paramName = updateColumn.getParameter();
				for (int rowNum = 0; rowNum < rowCount; rowNum++) {
					// AUTO columns get placeholders by row: row 0 is "-1", row 2 is "-3".
					if (autoCol) {
						clientData.setParameter(tableName, paramName,
								rowNum, -(rowNum + 1) + "");
					}
					if (uniqueCol) {
						// random value between 0 and 999 millions
						String value = (Math.round(Math.random()
								* 999999999.0))
								+ "";
						clientData.setParameter(tableName, paramName,
								rowNum, value);
					}
				} // row

			} // param
		} // update
	}

}
