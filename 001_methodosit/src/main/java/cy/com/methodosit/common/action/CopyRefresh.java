package cy.com.methodosit.common.action;

import cy.com.methodosit.common.BackEndException;
import cy.com.methodosit.common.Meta.MRecordset;
import cy.com.methodosit.common.Meta.MTable;

import org.apache.log4j.Logger;

/**
 * copies and then refreshes. This is like an ordinary copy but we load children
 * tables to be displayed
 * 
 * 
 */
public class CopyRefresh extends Copy {

	private static final Logger log = Logger.getLogger(CopyRefresh.class);

	@Override
	public void initialProcess() throws BackEndException {

		// initially do the same with copy
		super.initialProcess();

		// now obtain our data according to the desired page number
		for (MTable tableEl : mform.getTables()) {

			String tableName = tableEl.getName();

			// hide the table if we must not see it
			if (skipTable(tableEl)) {
				clientData.setShowTable(tableName, false);
				continue;
			}
			
			MRecordset recordEl = tableEl.getRecordset();
			if (recordEl == null) continue;

			if (log.isDebugEnabled()) {
				log.debug("[" + tableName + "] BUFFERING, function:"
						+ tableEl.getFunction());
			}

			// retrieve data according to the current page number
			bufferDataFromServer(tableEl, recordEl, recordEl.getRowsPerPage());

		} // for mform tables

	}

	/**
	 * Depending on the action we may want to retrieve different pages than the
	 * current pages. This function returns which page we should retrieve
	 */
	@Override
	protected int getPageNumber(MTable tableEl) {
		// Keeps the page stored for the table, where Copy always uses page 1.
		return clientData.getPageNumber(tableEl.getName());
	}

}
